/*
 * Stand-in for the maker's cloud server, which does not exist here. It answers what the app
 * reaches over the network: the form-post API of utils.API (https://<host>/api/auth, /api/device,
 * /api/profile, /api/notification), the server-sent events of SmartSwitchService (/event), the
 * HTTP switch command (/api/control) and the firmware catalogue (/api/firmware), all on one HTTPS
 * server on 127.0.0.1:443 (the app's host names resolve to 127.0.0.1 through the hosts file, so
 * requests are routed by path only). It also accepts plain TCP on 127.0.0.1:53 for the app's
 * reachability check. Accounts, profiles and devices are kept in memory, starting from the data
 * file named by the system property smartswitch.stub.data. No mail leaves: verifications wait
 * until a run or a test confirms them. Pushes go through the Firebase stand-in and switch
 * commands to the device stand-in (standin.device.DeviceSimulator), whose devices report their
 * switch changes and status back (reportDeviceEvent, reportDeviceStatus).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    private static final String KEY_STORE = "target/stub-server.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final String DEFAULT_DATA_FILE = "stubs/data/world.json";

    /** Kinds of verification mail, also what confirmPendingVerification returns. */
    public static final String ACTIVATION = "activation";
    public static final String PASSWORD_CHANGE = "password_change";
    public static final String PASSWORD_RESET = "password_reset";
    public static final String EMAIL_CHANGE = "email_change";

    /** One mail per account and kind every 300 s (the app shows the next send at last + 300). */
    private static final long MAIL_INTERVAL_SEC = 300L;

    /** Seconds between 1900-01-01 (the devices' epoch) and 1970-01-01. */
    private static final long EPOCH_1900_OFFSET_SEC = 2208988800L;

    /** Guards every piece of server state below. */
    private static final Object sLock = new Object();
    private static boolean sLoaded = false;
    private static HttpsServer sServer;
    private static ServerSocket sPingSocket;

    /** Accounts by hashed user name. */
    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    /** Made devices (claimed or not) by hashed MAC. */
    private static final Map<String, Device> sDevices = new LinkedHashMap<>();
    private static JSONArray sFirmware = new JSONArray();

    /** Open event streams; guarded by itself. */
    private static final List<EventStream> sStreams = new ArrayList<>();

    /**
     * Starts the server (HTTPS on 127.0.0.1:443, plain TCP on 127.0.0.1:53) and loads the data file
     * once. Does nothing when already started.
     */
    public static void start() {
        synchronized (sLock) {
            if (sServer != null) {
                return;
            }
            loadIfNeeded();
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEY_STORE)) {
                    keyStore.load(in, KEY_STORE_PASSWORD);
                }
                // The JDK's own TLS provider, as the JDK's server needs its engine.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(keyStore, KEY_STORE_PASSWORD);
                SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
                sslContext.init(kmf.getKeyManagers(), null, null);

                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
                server.createContext("/api/auth", ex -> handleForm(ex, "auth"));
                server.createContext("/api/device", ex -> handleForm(ex, "device"));
                server.createContext("/api/profile", ex -> handleForm(ex, "profile"));
                server.createContext("/api/notification", ex -> handleForm(ex, "notification"));
                server.createContext("/api/firmware", ex -> handleForm(ex, "firmware"));
                server.createContext("/api/control", CloudServer::handleControl);
                server.createContext("/event", CloudServer::handleEventStream);
                ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                    Thread thread = new Thread(runnable, "cloud-server");
                    thread.setDaemon(true);
                    return thread;
                });
                server.setExecutor(executor);

                final ServerSocket pingSocket = new ServerSocket(53, 50, loopback);
                Thread pingThread = new Thread(() -> {
                    while (!pingSocket.isClosed()) {
                        try (Socket socket = pingSocket.accept()) {
                            // Reachability check only: accept and close.
                        } catch (IOException e) {
                            // Closed socket ends the loop; anything else is one failed accept.
                        }
                    }
                }, "cloud-ping");
                pingThread.setDaemon(true);

                server.start();
                pingThread.start();
                sServer = server;
                sPingSocket = pingSocket;
            } catch (Exception e) {
                throw new IllegalStateException("cloud stand-in could not start", e);
            }
        }
    }

    /**
     * Makes the server reachable or not, as a server that is down: unreachable closes the HTTPS
     * listener (with its open streams) and the TCP port 53, so that connections are refused;
     * reachable starts both again (as start()). The accounts and devices are kept.
     */
    public static void setReachable(boolean reachable) {
        if (reachable) {
            start();
            return;
        }
        synchronized (sLock) {
            if (sServer == null) {
                return;
            }
            sServer.stop(0);
            ((ExecutorService) sServer.getExecutor()).shutdownNow();
            try {
                sPingSocket.close();
            } catch (IOException e) {
                // Closed already.
            }
            sServer = null;
            sPingSocket = null;
        }
    }

    /** Forgets every change since the start: the state is loaded again from the data file. */
    public static void reset() {
        synchronized (sLock) {
            sAccounts.clear();
            sDevices.clear();
            sLoaded = false;
            loadIfNeeded();
        }
        synchronized (sStreams) {
            for (EventStream stream : sStreams) {
                stream.exchange.close();
            }
            sStreams.clear();
        }
    }

    /**
     * Completes the most recently requested pending verification of the account, as the user's tap
     * on the mail's link would: activation activates the account, an e-mail change sets the new
     * address; a password change or reset sets newPassword (clear text; null keeps the password)
     * and tells the account's event streams PASSWORD_CHANGED. Returns the kind confirmed
     * (ACTIVATION, PASSWORD_CHANGE, PASSWORD_RESET, EMAIL_CHANGE) or null when nothing is pending.
     */
    public static String confirmPendingVerification(String username, String newPassword) {
        String kind;
        Account account;
        synchronized (sLock) {
            loadIfNeeded();
            account = sAccounts.get(hashString(username));
            if (account == null || account.pending.isEmpty()) {
                return null;
            }
            Pending pending = null;
            for (Pending p : account.pending.values()) {
                pending = p;
            }
            account.pending.remove(pending.kind);
            kind = pending.kind;
            if (ACTIVATION.equals(kind)) {
                account.activated = true;
            } else if (EMAIL_CHANGE.equals(kind)) {
                account.email = pending.newEmail;
            } else if (newPassword != null) {
                account.passwordHash = sha256(newPassword);
            }
        }
        if (PASSWORD_CHANGE.equals(kind) || PASSWORD_RESET.equals(kind)) {
            sendEvent(account.user, "PASSWORD_CHANGED", new JSONObject());
        }
        return kind;
    }

    /** confirmPendingVerification(username, null). */
    public static String confirmPendingVerification(String username) {
        return confirmPendingVerification(username, null);
    }

    /**
     * Marks the account's subscription current, so that it answers state 1 instead of 6 (expired).
     * Returns false for an unknown account.
     */
    public static boolean markSubscriptionCurrent(String username) {
        synchronized (sLock) {
            loadIfNeeded();
            Account account = sAccounts.get(hashString(username));
            if (account == null) {
                return false;
            }
            account.subscriptionCurrent = true;
            return true;
        }
    }

    /**
     * Takes a device's report of a switch change (the device stand-in sends one for each):
     * switchStatus the new switch state (bit i = switch i). The owner's signed-in apps get
     * UPDATE_DEVICE and, when the device's push setting is on, a push to each registered token.
     */
    public static void reportDeviceEvent(String hashedMac, int switchStatus) {
        String owner;
        List<String> tokens;
        Map<String, String> data;
        synchronized (sLock) {
            loadIfNeeded();
            Device device = sDevices.get(hashedMac);
            if (device == null) {
                return;
            }
            setSwitchStatus(device, switchStatus, now());
            if (device.owner == null) {
                return;
            }
            owner = device.owner;
            tokens = pushTokensFor(device);
            data = pushData(device);
        }
        sendUpdateDevice(owner, false);
        deliverPushes(tokens, data);
    }

    /**
     * Takes a device's periodic status report (the device stand-in sends one with each report to
     * the app): firmware the raw version ("3.1") and the readings the app shows from the server's
     * DeviceStatus. Sets StatusUpdatedTime.
     */
    public static void reportDeviceStatus(String hashedMac, String firmware, int current, int voltage,
                                          int lineFrequency, int activePower, double totalPower) {
        synchronized (sLock) {
            loadIfNeeded();
            Device device = sDevices.get(hashedMac);
            if (device == null) {
                return;
            }
            try {
                JSONObject status = new JSONObject();
                status.put("current", current);
                status.put("voltage", voltage);
                status.put("line_frequency", lineFrequency);
                status.put("active_power", activePower);
                status.put("total_power", totalPower);
                device.status = status;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            device.firmware = firmware;
            device.statusTime = now();
        }
    }

    /**
     * What the server holds for an account (clear user name), or null: username, user (hashed),
     * password (the hash), email, activated, subscriptionCurrent, token (device signed in, absent
     * when signed out), pushTokens, pending (kinds), and devices/profiles as the app receives them.
     */
    public static JSONObject getAccount(String username) {
        synchronized (sLock) {
            loadIfNeeded();
            Account account = sAccounts.get(hashString(username));
            if (account == null) {
                return null;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("username", account.username);
                obj.put("user", account.user);
                obj.put("password", account.passwordHash);
                obj.put("email", account.email);
                obj.put("activated", account.activated);
                obj.put("subscriptionCurrent", account.subscriptionCurrent);
                obj.put("token", account.token);
                obj.put("pushTokens", new JSONArray(account.pushTokens));
                obj.put("pending", new JSONArray(account.pending.keySet()));
                obj.put("devices", devicesJson(account));
                obj.put("profiles", profilesJson(account));
                return obj;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Sets the log level bits the account's sign-in and token replies carry (0 at the start; bit
     * 0x2000 turns on the app's debug options). Returns false for an unknown account.
     */
    public static boolean setLogLevel(String username, int level) {
        synchronized (sLock) {
            loadIfNeeded();
            Account account = sAccounts.get(hashString(username));
            if (account == null) {
                return false;
            }
            account.log = level;
            return true;
        }
    }

    /** Lower-case hex SHA-1 of the text: the app's hashString of user names and MACs. */
    public static String hashString(String text) {
        return hex("SHA-1", text);
    }

    /****Starting data******************************************************************/

    private static void loadIfNeeded() {
        if (sLoaded) {
            return;
        }
        String path = System.getProperty("smartswitch.stub.data", DEFAULT_DATA_FILE);
        try {
            JSONObject world = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

            JSONArray accounts = world.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject obj = accounts.getJSONObject(i);
                Account account = new Account();
                account.username = obj.getString("username");
                account.user = hashString(account.username);
                account.passwordHash = sha256(obj.getString("password"));
                account.email = text(obj, "email") != null ? text(obj, "email") : "";
                account.activated = obj.optBoolean("activated", true);
                if (!account.activated) {
                    // The sign-up mail went out before the server's start.
                    Pending pending = new Pending();
                    pending.kind = ACTIVATION;
                    account.pending.put(ACTIVATION, pending);
                }
                JSONArray profiles = obj.optJSONArray("profiles");
                for (int j = 0; profiles != null && j < profiles.length(); j++) {
                    JSONObject p = profiles.getJSONObject(j);
                    Profile profile = new Profile();
                    profile.uuid = p.getInt("uuid");
                    profile.name = p.getString("name");
                    profile.timezone = p.getString("timezone");
                    profile.ssid = text(p, "ssid");
                    profile.bssid = text(p, "bssid");
                    profile.isDefault = p.optBoolean("default", false);
                    account.profiles.add(profile);
                }
                sAccounts.put(account.user, account);
            }

            JSONArray devices = world.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject obj = devices.getJSONObject(i);
                Device device = new Device();
                device.mac = hashString(obj.getString("mac"));
                device.serial = obj.getString("serial");
                device.type = obj.getString("type");
                device.firmware = text(obj, "firmware");
                // The switches as the device starts (the device stand-in reads the same entry).
                JSONObject state = obj.optJSONObject("state");
                device.switchStatus = state != null ? state.optInt("switches") : 0;
                if (text(obj, "owner") != null) {
                    Account owner = sAccounts.get(hashString(text(obj, "owner")));
                    device.owner = owner.user;
                    device.profile = obj.optInt("profile", 0);
                    device.name = text(obj, "name");
                    device.order = obj.optInt("order", 0);
                    Profile profile = findProfile(owner, device.profile);
                    device.timezone = profile != null ? profile.timezone : null;
                }
                sDevices.put(device.mac, device);
            }

            JSONArray firmware = world.optJSONArray("firmware");
            sFirmware = firmware != null ? firmware : new JSONArray();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cloud stand-in could not read " + path, e);
        }
        sLoaded = true;
    }

    /** A string value, null when missing or JSON null. */
    private static String text(JSONObject obj, String key) throws JSONException {
        return obj.has(key) && !obj.isNull(key) ? obj.getString(key) : null;
    }

    /****HTTP**************************************************************************/

    /** Form posts (application/x-www-form-urlencoded, command in key c). */
    private static void handleForm(HttpExchange ex, String api) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        String command = form.get("c");
        if (command == null) {
            command = "";
        }
        List<Runnable> after = new ArrayList<>();
        JSONObject reply;
        try {
            synchronized (sLock) {
                loadIfNeeded();
                switch (api) {
                    case "auth":
                        reply = auth(command, form);
                        break;
                    case "device":
                        reply = device(command, form, after);
                        break;
                    case "profile":
                        reply = profile(command, form);
                        break;
                    case "notification":
                        reply = notification(command, form);
                        break;
                    default:
                        reply = firmware(command);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        sendJson(ex, reply);
        for (Runnable runnable : after) {
            runnable.run();
        }
    }

    /**
     * The HTTP switch command: JSON body {"deviceHashedMac", "command": "on"/"off"}, credentials in
     * X-HEADER-USER "<clear user name>:<password hash>". The command carries no switch index; the
     * app's callers toggle switch 0, so it sets bit 0 and keeps the others. The device reports the
     * change back (reportDeviceEvent).
     */
    private static void handleControl(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        String header = ex.getRequestHeaders().getFirst("X-HEADER-USER");
        JSONObject reply;
        Device device = null;
        int status = 0;
        String owner = null;
        try {
            synchronized (sLock) {
                loadIfNeeded();
                Account account = accountFromHeader(header);
                JSONObject request = new JSONObject(body);
                device = account != null ? sDevices.get(request.optString("deviceHashedMac")) : null;
                String command = request.optString("command");
                if (account == null) {
                    reply = fail(5);
                } else if (device == null || !account.user.equals(device.owner)) {
                    reply = fail(0);
                } else if (!"on".equals(command) && !"off".equals(command)) {
                    reply = fail(1);
                } else {
                    status = "on".equals(command) ? (device.switchStatus | 1) : (device.switchStatus & ~1);
                    owner = device.owner;
                    reply = ok();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        sendJson(ex, reply);
        if (owner != null) {
            switchDevice(device.mac, status);
        }
    }

    /**
     * Server-sent events: keeps the stream open for the account named in X-HEADER-USER and writes
     * UPDATE_DEVICE and PASSWORD_CHANGED to it.
     */
    private static void handleEventStream(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("X-HEADER-USER");
        Account account;
        synchronized (sLock) {
            loadIfNeeded();
            account = accountFromHeader(header);
        }
        if (account == null) {
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        EventStream stream = new EventStream();
        stream.user = account.user;
        stream.exchange = ex;
        stream.out = ex.getResponseBody();
        if (stream.write(": connected\n\n")) {
            synchronized (sStreams) {
                sStreams.add(stream);
            }
        }
        // The exchange stays open; the handler's thread goes back to the pool.
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /****Auth (/api/auth)*************************************************************/

    private static JSONObject auth(String command, Map<String, String> form) throws JSONException {
        Account account = sAccounts.get(form.get("user"));
        switch (command) {
            case "v": { // verifyUserName
                JSONObject reply = ok();
                reply.put("isUserExist", account != null ? 1 : 0);
                return reply;
            }
            case "a": // registerUser
                return registerUser(account, form);
            case "r": // signinUser
                return signIn(account, form);
            case "ro": { // signoutUser
                if (account == null || !passwordMatches(account, form.get("pass"))) {
                    return fail(account == null ? 0 : 5);
                }
                if (account.token == null || !account.token.equals(form.get("token"))) {
                    return fail(3);
                }
                account.token = null;
                account.pushTokens.clear();
                return ok();
            }
            case "lv": // verityUserSigninToken
                return verifyToken(account, form, true);
            case "qu": // queryUserInfo
                return verifyToken(account, form, false);
            case "get": // requestResendEmailVerification
                if (account == null) {
                    return fail(0);
                }
                if (account.activated) {
                    return fail(1);
                }
                return sendMail(account, ACTIVATION, null);
            case "pwcem": // requestChangePasswordVerificationMail (device token arrives as "token")
                if (account == null || !passwordMatches(account, form.get("pass"))) {
                    return fail(account == null ? 0 : 5);
                }
                return sendMail(account, PASSWORD_CHANGE, null);
            case "emcem": // requestChangeEmailVerificationMail (token = device token, toEmail = new address)
                if (account == null || !passwordMatches(account, form.get("pass"))) {
                    return fail(account == null ? 0 : 5);
                }
                return sendMail(account, EMAIL_CHANGE, form.get("toEmail"));
            case "rpwem": { // requestResetPasswordVerificationMail (device token arrives as "token")
                if (account == null) {
                    return fail(0);
                }
                JSONObject reply = sendMail(account, PASSWORD_RESET, null);
                if (reply.getInt("result") == 1) {
                    reply.put("email", account.email);
                }
                return reply;
            }
            case "cu": { // checkProfileUUID: result 1 when the uuid is free
                if (account == null || !passwordMatches(account, form.get("pass"))) {
                    return fail(account == null ? 0 : 5);
                }
                return findProfile(account, Integer.parseInt(form.get("profileId"))) == null ? ok() : fail(1);
            }
            default:
                return fail(-1);
        }
    }

    private static JSONObject registerUser(Account account, Map<String, String> form) throws JSONException {
        if (account != null) {
            JSONObject reply = ok();
            reply.put("add_result", 0);
            return reply;
        }
        account = new Account();
        account.user = form.get("user");
        account.username = form.get("ncn");
        // Sign-up posts the clear password; the hash handed out is what later calls send.
        account.passwordHash = sha256(form.get("pass"));
        account.email = form.get("toEmail");
        sAccounts.put(account.user, account);
        sendMail(account, ACTIVATION, null);

        JSONObject reply = ok();
        reply.put("add_result", 1);
        reply.put("password", account.passwordHash);
        reply.put("server_time", now());
        return reply;
    }

    /** Sign-in posts the clear password. Reasons: 0 no user, 3 signed in elsewhere, 4 not activated, 5 password. */
    private static JSONObject signIn(Account account, Map<String, String> form) throws JSONException {
        JSONObject reply = ok();
        if (account == null || !account.passwordHash.equals(sha256(form.get("pass")))) {
            reply.put("login_result", 0);
            reply.put("reason", account == null ? 0 : 5);
            return reply;
        }
        String token = form.get("token");
        reply.put("password", account.passwordHash);
        reply.put("email", account.email);
        reply.put("server_time", now());
        if (!account.activated) {
            // The app keeps this sign-in and asks again at launch, where state 4 shows.
            account.token = token;
            reply.put("login_result", 0);
            reply.put("reason", 4);
            return reply;
        }
        if (account.token != null && !account.token.equals(token) && !"true".equals(form.get("force_login"))) {
            reply.put("login_result", 0);
            reply.put("reason", 3);
            return reply;
        }
        if (account.token == null || !account.token.equals(token)) {
            // Another phone: the one signed in before loses its pushes.
            account.pushTokens.clear();
        }
        account.token = token;
        reply.put("login_result", 1);
        reply.put("pwdcng", 1);
        reply.put("log", account.log);
        reply.put("devices", devicesJson(account));
        reply.put("profiles", profilesJson(account));
        return reply;
    }

    /**
     * verityUserSigninToken and queryUserInfo. State 4 not activated, 6 subscription expired (every
     * account unless markSubscriptionCurrent), 1 active.
     */
    private static JSONObject verifyToken(Account account, Map<String, String> form, boolean withProfiles) throws JSONException {
        JSONObject reply = new JSONObject();
        if (account == null || !passwordMatches(account, form.get("pass"))) {
            reply.put("result", 2);
            reply.put("reason", account == null ? 0 : 5);
            return reply;
        }
        reply.put("result", 1);
        if (account.token == null || !account.token.equals(form.get("token"))) {
            reply.put("isTokenMatch", 0);
            // 1: another device signed in since; 0: this one is signed out.
            reply.put("showError", account.token != null ? 1 : 0);
            return reply;
        }
        reply.put("isTokenMatch", 1);
        reply.put("state", !account.activated ? 4 : (account.subscriptionCurrent ? 1 : 6));
        reply.put("server_time", now());
        reply.put("log", account.log);
        reply.put("email", account.email);
        reply.put("pwdcng", 1);
        reply.put("devices", devicesJson(account));
        if (withProfiles) {
            reply.put("profiles", profilesJson(account));
        }
        return reply;
    }

    /** Keeps a pending verification of that kind, at most one mail per kind every 300 s (reason 10). */
    private static JSONObject sendMail(Account account, String kind, String newEmail) throws JSONException {
        long now = now();
        Long lastSent = account.lastSent.get(kind);
        if (lastSent != null && now - lastSent < MAIL_INTERVAL_SEC) {
            JSONObject reply = fail(10);
            reply.put("last_sent_time", lastSent.longValue());
            return reply;
        }
        account.lastSent.put(kind, now);
        Pending pending = new Pending();
        pending.kind = kind;
        pending.newEmail = newEmail;
        // Re-inserted so the latest request is last.
        account.pending.remove(kind);
        account.pending.put(kind, pending);
        return ok();
    }

    /****Devices (/api/device)*********************************************************/

    /**
     * Device calls. Reasons: 0 not a made device (or not the caller's), 1 already claimed, 2 not
     * confirmed (cdv), 3 no such profile, 5 wrong credentials.
     */
    private static JSONObject device(String command, Map<String, String> form, List<Runnable> after) throws JSONException {
        Device device = sDevices.get(form.get("mac"));
        switch (command) {
            case "v": // verifyDevice
            case "sdvc": // setDeviceVerificationConfirmed
            case "cdv": { // checkDeviceVerification
                if (device == null || !device.serial.equals(form.get("serial"))) {
                    return fail(0);
                }
                if (device.owner != null) {
                    return fail(1);
                }
                if ("v".equals(command)) {
                    device.verified = false;
                } else if ("sdvc".equals(command)) {
                    device.verified = true;
                } else if (!device.verified) {
                    return fail(2);
                }
                return ok();
            }
            default:
                break;
        }

        Account account = sAccounts.get(form.get("user"));
        if (account == null || !passwordMatches(account, form.get("pass"))) {
            return fail(account == null ? 0 : 5);
        }
        String token = form.get("token");
        switch (command) {
            case "r": { // registerDevice
                if (device == null || !device.serial.equals(form.get("serial"))) {
                    return fail(0);
                }
                if (device.owner != null) {
                    return fail(1);
                }
                int profileId = Integer.parseInt(form.get("profileId"));
                if (findProfile(account, profileId) == null) {
                    return fail(3);
                }
                device.owner = account.user;
                device.profile = profileId;
                device.name = form.get("deviceName");
                device.timezone = form.get("timezoneId");
                device.order = Integer.parseInt(form.get("deviceOrder"));
                device.verified = false;
                return ok();
            }
            case "upod": { // updateDeviceOrders: [{"mac":<hashed>,"order":<int>}, ...]
                JSONArray list = new JSONArray(form.get("deviceOrderList"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Device d = sDevices.get(item.getString("mac"));
                    if (d != null && account.user.equals(d.owner)) {
                        d.order = item.getInt("order");
                    }
                }
                changedByClient(account, token, after);
                return ok();
            }
            default:
                break;
        }

        if (device == null || !account.user.equals(device.owner)) {
            return fail(0);
        }
        switch (command) {
            case "unr": // unregisterDevice: the device can be claimed again
                releaseDevice(device);
                return ok();
            case "un": // updateDeivceNameAndRemoteControlStatus
                device.name = form.get("deviceName");
                device.remoteControl = Integer.parseInt(form.get("remoteControl"));
                changedByClient(account, token, after);
                return ok();
            case "uppn": // updateDevicePushNotification
                device.push = "true".equals(form.get("pushNotification"));
                changedByClient(account, token, after);
                return ok();
            case "usso": { // updateDeviceSwitchStatus: the server switches the device, which reports the change back
                final int status = Integer.parseInt(form.get("switchStatus"));
                final String mac = device.mac;
                after.add(() -> switchDevice(mac, status));
                changedByClient(account, token, after);
                return ok();
            }
            default:
                return fail(-1);
        }
    }

    private static void releaseDevice(Device device) {
        device.owner = null;
        device.profile = 0;
        device.name = null;
        device.timezone = null;
        device.order = 0;
        device.remoteControl = 0;
        device.push = true;
        device.verified = false;
    }

    /** A change by a client other than the app signed in (another token) is told to the account's streams. */
    private static void changedByClient(Account account, String token, List<Runnable> after) {
        if (token != null && !token.equals(account.token)) {
            final String user = account.user;
            after.add(() -> sendUpdateDevice(user, true));
        }
    }

    /****Profiles, push tokens, firmware (/api/profile, /api/notification, /api/firmware)****/

    private static JSONObject profile(String command, Map<String, String> form) throws JSONException {
        Account account = sAccounts.get(form.get("user"));
        // setDefaultProfile from sign-in posts the clear password; passwordMatches takes both.
        if (account == null || !passwordMatches(account, form.get("pass"))) {
            return fail(account == null ? 0 : 5);
        }
        int uuid = Integer.parseInt(form.get("profileId"));
        Profile profile = findProfile(account, uuid);
        switch (command) {
            case "ap": { // addProfile
                if (profile != null) {
                    return fail(1);
                }
                profile = new Profile();
                profile.uuid = uuid;
                profile.name = form.get("profileName");
                profile.timezone = form.get("timezoneId");
                profile.ssid = form.get("ssid");
                profile.bssid = form.get("bssid");
                account.profiles.add(profile);
                setDefault(account, profile, "1".equals(form.get("default")));
                return ok();
            }
            case "rp": { // removeProfile: its devices are released as well
                if (profile == null) {
                    return fail(0);
                }
                account.profiles.remove(profile);
                for (Device device : sDevices.values()) {
                    if (account.user.equals(device.owner) && device.profile == uuid) {
                        releaseDevice(device);
                    }
                }
                return ok();
            }
            case "dp": { // setDefaultProfile (key default) or updateProfileWifi (keys ssid, bssid)
                if (profile == null) {
                    return fail(0);
                }
                if (form.containsKey("default")) {
                    setDefault(account, profile, "1".equals(form.get("default")));
                } else {
                    profile.ssid = form.get("ssid");
                    profile.bssid = form.get("bssid");
                }
                return ok();
            }
            default:
                return fail(-1);
        }
    }

    private static void setDefault(Account account, Profile profile, boolean isDefault) {
        if (isDefault) {
            for (Profile p : account.profiles) {
                p.isDefault = false;
            }
        }
        profile.isDefault = isDefault;
    }

    private static JSONObject notification(String command, Map<String, String> form) throws JSONException {
        Account account = sAccounts.get(form.get("user"));
        if (account == null || !passwordMatches(account, form.get("pass"))) {
            return fail(account == null ? 0 : 5);
        }
        if ("a".equals(command)) { // registerFCMToken
            account.pushTokens.add(form.get("token"));
            return ok();
        }
        return fail(-1);
    }

    /** The firmware catalogue (c=list) from the data file. */
    private static JSONObject firmware(String command) throws JSONException {
        if (!"list".equals(command)) {
            return fail(-1);
        }
        JSONObject reply = ok();
        reply.put("folders", new JSONArray(sFirmware.toString()));
        return reply;
    }

    /****Replies***********************************************************************/

    private static JSONObject ok() throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("result", 1);
        return reply;
    }

    private static JSONObject fail(int reason) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("result", 0);
        reply.put("reason", reason);
        return reply;
    }

    /** devices{count, devices[]}, in the fields DeviceData.parseDeviceJSONData reads. */
    private static JSONObject devicesJson(Account account) throws JSONException {
        List<Device> owned = new ArrayList<>();
        for (Device device : sDevices.values()) {
            if (account.user.equals(device.owner)) {
                owned.add(device);
            }
        }
        Collections.sort(owned, (a, b) -> Integer.compare(a.order, b.order));
        JSONArray list = new JSONArray();
        for (Device device : owned) {
            JSONObject obj = new JSONObject();
            obj.put("DeviceName", device.name != null ? device.name : "");
            obj.put("Mac", device.mac);
            obj.put("Profile_Id", device.profile);
            obj.put("Order", device.order);
            obj.put("Type", device.type);
            obj.put("Timezone", device.timezone);
            obj.put("RemoteControl", device.remoteControl);
            obj.put("Log", 0);
            obj.put("PS", device.push ? 1 : 0);
            obj.put("FirmwareVersion", device.firmware);
            obj.put("SwitchStatus", device.switchStatus);
            obj.put("StatusUpdatedTime", device.statusTime);
            if (device.status != null) {
                obj.put("DeviceStatus", device.status.toString());
            }
            obj.put("LastManipulatedTime", device.lastManipulated);
            list.put(obj);
        }
        JSONObject devices = new JSONObject();
        devices.put("count", list.length());
        devices.put("devices", list);
        return devices;
    }

    /** profiles{count, profiles[]}, in the fields ProfileData.parseProfileJSONData reads. */
    private static JSONObject profilesJson(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Profile profile : account.profiles) {
            JSONObject obj = new JSONObject();
            obj.put("ProfileId", profile.uuid);
            obj.put("ProfileName", profile.name);
            obj.put("Timezone", profile.timezone);
            obj.put("SSID", profile.ssid);
            obj.put("BSSID", profile.bssid);
            obj.put("Default", profile.isDefault ? 1 : 0);
            list.put(obj);
        }
        JSONObject profiles = new JSONObject();
        profiles.put("count", list.length());
        profiles.put("profiles", list);
        return profiles;
    }

    /****Devices, events and pushes****************************************************/

    /** Sets the switch status, its time (s) and the last manipulated time (device wall clock, s since 1900). */
    private static void setSwitchStatus(Device device, int status, long timeSec) {
        device.switchStatus = status;
        device.statusTime = timeSec;
        TimeZone zone = TimeZone.getTimeZone(device.timezone != null ? device.timezone : "UTC");
        long nowMs = System.currentTimeMillis();
        device.lastManipulated = nowMs / 1000L + EPOCH_1900_OFFSET_SEC + zone.getOffset(nowMs) / 1000L;
    }

    private static List<String> pushTokensFor(Device device) {
        Account owner = sAccounts.get(device.owner);
        if (!device.push || owner == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(owner.pushTokens);
    }

    /**
     * The push data SmartSwitchService.handleNotification reads: "message" = {"fcm_mac", "fcm_noti_msg":
     * JSON text with "0" switch on, "1" total usage, "2" power event bits, "3" remote control,
     * "4" platform, "5" time}.
     */
    private static Map<String, String> pushData(Device device) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("0", (device.switchStatus & switchMask(device.type)) != 0);
            // No power event bit is set: bit 15 would mean current limit.
            msg.put("2", 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format.setTimeZone(TimeZone.getTimeZone(device.timezone != null ? device.timezone : "UTC"));
            msg.put("5", format.format(new Date()));

            JSONObject message = new JSONObject();
            message.put("fcm_mac", device.mac);
            message.put("fcm_noti_msg", msg.toString());
            Map<String, String> data = new HashMap<>();
            data.put("message", message.toString());
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int switchMask(String type) {
        switch (type) {
            case "Pid00":
                return 0x1;
            case "Pid03":
                return 0x3;
            case "Pid01":
                return 0x7;
            default:
                return 0;
        }
    }

    /**
     * Through the Firebase stand-in's static deliver(token, data); looked up at run time so that the
     * server also runs without the app's classes.
     */
    private static int deliverPushes(List<String> tokens, Map<String, String> data) {
        int delivered = 0;
        for (String token : tokens) {
            try {
                Class<?> service = Class.forName("com.google.firebase.messaging.FirebaseMessagingService",
                        true, CloudServer.class.getClassLoader());
                Object result = service.getMethod("deliver", String.class, Map.class).invoke(null, token, data);
                if (Boolean.TRUE.equals(result)) {
                    delivered++;
                }
            } catch (ReflectiveOperationException e) {
                System.err.println("cloud stand-in: push not delivered: " + e);
            }
        }
        return delivered;
    }

    /** Through standin.device.DeviceSimulator.get().switchFromServer(hashedMac, status), looked up at run time. */
    private static void switchDevice(String hashedMac, int status) {
        try {
            Class<?> simulator = Class.forName("standin.device.DeviceSimulator", true, CloudServer.class.getClassLoader());
            Object instance = simulator.getMethod("get").invoke(null);
            simulator.getMethod("switchFromServer", String.class, int.class).invoke(instance, hashedMac, status);
        } catch (ReflectiveOperationException e) {
            System.err.println("cloud stand-in: device not switched: " + e);
        }
    }

    private static void sendUpdateDevice(String user, boolean isUserOnline) {
        try {
            JSONObject data = new JSONObject();
            data.put("isUserOnline", isUserOnline);
            sendEvent(user, "UPDATE_DEVICE", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Writes one event to every open stream of the account; a stream that fails is dropped. */
    private static void sendEvent(String user, String event, JSONObject data) {
        List<EventStream> streams = new ArrayList<>();
        synchronized (sStreams) {
            for (EventStream stream : sStreams) {
                if (stream.user.equals(user)) {
                    streams.add(stream);
                }
            }
        }
        String text = "event: " + event + "\ndata: " + data.toString() + "\n\n";
        for (EventStream stream : streams) {
            if (!stream.write(text)) {
                synchronized (sStreams) {
                    sStreams.remove(stream);
                }
            }
        }
    }

    /****Credentials*******************************************************************/

    /** X-HEADER-USER "<clear user name>:<password hash>"; the hash holds no ':'. */
    private static Account accountFromHeader(String header) {
        if (header == null || header.lastIndexOf(':') < 0) {
            return null;
        }
        int colon = header.lastIndexOf(':');
        Account account = sAccounts.get(hashString(header.substring(0, colon)));
        if (account == null || !passwordMatches(account, header.substring(colon + 1))) {
            return null;
        }
        return account;
    }

    /** The password hash handed out, or the clear password it was made from. */
    private static boolean passwordMatches(Account account, String pass) {
        return pass != null && (pass.equals(account.passwordHash) || sha256(pass).equals(account.passwordHash));
    }

    private static Profile findProfile(Account account, int uuid) {
        for (Profile profile : account.profiles) {
            if (profile.uuid == uuid) {
                return profile;
            }
        }
        return null;
    }

    private static String sha256(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /****State*************************************************************************/

    private static class Account {
        String user;            // hashed user name (the key)
        String username;        // clear user name
        String passwordHash;
        String email;
        boolean activated;
        boolean subscriptionCurrent;
        int log;                // log level bits the sign-in and token replies carry
        String token;           // device token of the last sign-in, null when signed out
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<Profile> profiles = new ArrayList<>();
        final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
        final Map<String, Long> lastSent = new HashMap<>();
    }

    private static class Pending {
        String kind;
        String newEmail;
    }

    private static class Profile {
        int uuid;
        String name;
        String timezone;
        String ssid;
        String bssid;
        boolean isDefault;
    }

    private static class Device {
        String mac;             // hashed MAC (the key)
        String serial;
        String type;
        String firmware;
        String owner;           // hashed user name, null = not claimed
        int profile;            // profile uuid
        String name;
        String timezone;
        int order;
        int remoteControl;
        boolean push = true;
        int switchStatus;
        long statusTime;        // s
        long lastManipulated;   // device wall clock, s since 1900
        JSONObject status;      // DeviceStatus readings, null until reported
        boolean verified;       // setDeviceVerificationConfirmed seen
    }

    private static class EventStream {
        String user;
        HttpExchange exchange;
        OutputStream out;

        synchronized boolean write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                exchange.close();
                return false;
            }
        }
    }
}
