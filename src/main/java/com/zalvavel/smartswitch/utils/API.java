/*
 * Builds and sends the app's requests to a remote HTTPS service for account, device, notification
 * and profile operations, and turns each reply into a JSONObject. Nearly every method follows one
 * shape: it collects name/value pairs starting with a short command code under the key "c", fills
 * the caller's host into an endpoint template, posts the pairs through HttpMgr.post, and parses
 * the reply text. A null or empty reply, or text that is not a JSON object, yields null, so
 * callers must null-check before reading any field. The class holds no mutable state and every
 * method is static, so from this class's side the calls can be made in any order. The public int
 * constants are not read inside this class; the methods hand back the raw JSON and leave
 * interpreting it to the caller.
 */
package com.zalvavel.smartswitch.utils;

import android.net.Network;
import android.text.TextUtils;

import com.zalvavel.smartswitch.data.NameValuePair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * Form key for the default-profile flag. addProfile and setDefaultProfile send it as "1" or
     * "0", unlike the "true"/"false" text used for force_login and pushNotification.
     */
    private static final String DEFAULT = "default";
    private static final String TIMEZONE_ID = "timezoneId";
    private static final String PROFILE_NAME = "profileName";
    private static final String PROFILE_ID = "profileId";
    private static final String SSID = "ssid";
    private static final String BSSID = "bssid";
    private static final String NICKNAME = "ncn";
    /**
     * Only registerUser and requestChangeEmailVerificationMail send this key; the password-change
     * and password-reset mail requests put their address under the token key instead.
     */
    private static final String EMAIL = "toEmail";
    private static final String SERIAL = "serial";
    private static final String MAC = "mac";
    private static final String DEVICE_NAME = "deviceName";
    private static final String DEVICE_REMOTE_CONTROL = "remoteControl";
    private static final String OLD_PASSWORD = "oldPass";
    private static final String PASSWORD = "pass";
    private static final String USER_NAME = "user";
    private static final String TOKEN = "token";
    private static final String SOFTWARE_VERSION = "softwareVersion";
    private static final String TYPE = "type";
    private static final String EXPIRE_TOKEN = "expireToken";
    private static final String SWITCH_STATUS = "switchStatus";
    private static final String SWITCH_STATUS_UPDATE_TIME = "statusUpdatedTime";
    private static final String DEVICE_PUSH_NOTIFICATION = "pushNotification";
    private static final String DEVICE_ORDER = "deviceOrder";
    private static final String DEVICE_ORDER_LIST = "deviceOrderList";

    private static final String FORCE_SIGNIN = "force_login";


    /**
     * Command codes are only unique within one endpoint: "r" is device registration here, user
     * sign-in on the auth endpoint, and also the value of the notification-unregister constant, so
     * the URL a method posts to is part of what selects the operation.
     */
    private static final String CMD_DEVICE_REGISTER = "r";

    /**
     * "a" is shared with CMD_NOTIFICATION_REGISTER, and "v" is shared by the user-name and device
     * verify codes below, so a command constant must always be paired with the endpoint template
     * it belongs to.
     */
    private static final String CMD_AUTH_REGISTER = "a";
    private static final String CMD_AUTH_USER_NAME_VERIFY = "v";
    private static final String CMD_AUTH_REQUEST_RESEND_EMAIL_VERIFICATION = "get";
    private static final String CMD_AUTH_PASSWORD_CHANGE = "pwc";
    private static final String CMD_AUTH_PASSWORD_CHANGE_EMAIL_VERIFICATION = "pwcem";
    private static final String CMD_AUTH_EMAIL_CHANGE = "emc";
    private static final String CMD_AUTH_EMAIL_CHANGE_EMAIL_VERIFICATION = "emcem";
    private static final String CMD_AUTH_RESET_PASSWORD = "rpwem";
    private static final String CMD_AUTH_USER_SIGNIN = "r";
    private static final String CMD_AUTH_USER_SIGNOUT = "ro";
    private static final String CMD_AUTH_QUERY_USER_INFO = "qu";
    private static final String CMD_AUTH_UPDATE_USER_STATUS = "ua";
    private static final String CMD_AUTH_VERIFY_USER_SIGNIN_TOKEN = "lv";
    private static final String CMD_AUTH_EXISTING_USER_SIGNIN = "reus";

    private static final String CMD_DEVICE_VERITY = "v";
    private static final String CMD_DEVICE_UPDATE_NAME = "un";
    private static final String CMD_DEVICE_UNREGISTER = "unr";
    private static final String CMD_DEVICE_UPDATE_PUSH_NOTIFICATION = "uppn";
    private static final String CMD_DEVICE_SET_VERIFICATION_CONFIRMED = "sdvc";
    private static final String CMD_DEVICE_CHECK_VERIFICATION = "cdv";
    private static final String CMD_DEVICE_GET_USER_DEVICES = "gud";
    private static final String CMD_DEVICE_CHECK_SERIAL_NUMBER = "csn";
    private static final String CMD_DEVICE_UPDATE_SWITCH_STATUS_FOR_OFFLINE = "usso";
    private static final String CMD_DEVICE_UPDATE_ORDERS = "upod";

    private static final String CMD_NOTIFICATION_REGISTER = "a";
    private static final String CMD_NOTIFICATION_UNREGISTER = "r";

    private static final String CMD_ADD_NEW_PROFILE = "ap";
    private static final String CMD_CHECK_PROFILE_UUID = "cu";
    private static final String CMD_REMOVE_PROFILE = "rp";
    private static final String CMD_SET_DEFAULT_PROFILE = "dp";

    /**
     * Key under which every form-encoded request carries its command code; each such method adds
     * this pair first.
     */
    private static final String CMD = "c";

    private static final String AUTH_API = "https://%s/api/auth";
    private static final String DEVICE_API = "https://%s/api/device";
    private static final String NOTIFICATION_API = "https://%s/api/notification";
    private static final String PROFILE_API = "https://%s/api/profile";

    /**
     * Fixed URLs with no host placeholder. Only DEVICE_CONTROL_API is used in this class, by
     * sendDeviceSwitchCommandUsingHttp; EVENTSOURCE_API is public but not read here.
     */
    public static final String EVENTSOURCE_API = "https://devices.switchvendor.example/event";
    public static final String DEVICE_CONTROL_API = "https://devices.switchvendor.example/api/control";

    /**
     * Unlike the two fixed URLs above, this one still contains %s, so code using it must format it
     * with a host first, the same way the private templates are.
     */
    public static final String USER_DEVICE_DATA_QUERY_API = "https://%s/api/wearable";


    /**
     * Result values overlap across groups: SUCCESS, USER_NAME_EXIST,
     * RESEND_EMAIL_VERIFICATION_SUCCESS and USER_ACTIVATED all equal 1, so a value only has
     * meaning together with the call whose reply it came from.
     */
    public static final int SUCCESS = 1;

    public static final int USER_NAME_NOT_EXIST = 0;
    public static final int USER_NAME_EXIST = 1;

    public static final int RESEND_EMAIL_VERIFICATION_FAILED = 0;
    public static final int RESEND_EMAIL_VERIFICATION_SUCCESS = 1;


    /**
     * Account-status codes are not contiguous: 1 through 6 are defined, 7 through 9 are unused,
     * and USER_EMAIL_VERIFICATION_SENT_LIMIT_REACHED sits at 10.
     */
    public static final int USER_ACTIVATED = 1;
    public static final int USER_SUSPENDED = 2;
    public static final int USER_ALREADY_LOGGED_IN = 3;
    public static final int USER_NOT_ACTIVATED = 4;
    public static final int USER_PASSWORD_MISMATCH = 5;
    public static final int USER_SUBSCRIPTION_EXPIRED = 6;
    public static final int USER_EMAIL_VERIFICATION_SENT_LIMIT_REACHED = 10;

    /**
     * Creates an account with command "a" on the auth endpoint, sending user name, password,
     * token, nickname, email address and software version, and returns the parsed reply or null.
     */
    public static JSONObject registerUser(String host, String user, String pass, String token, String nickname, String toEmail, String softwareVersion) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_REGISTER));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(NICKNAME, nickname));
        params.add(new NameValuePair(EMAIL, toEmail));
        params.add(new NameValuePair(SOFTWARE_VERSION, softwareVersion));

        // Fills the host into the auth template; see AUTH_API for the form the host must take.
        String api = String.format(AUTH_API, host);

        // The network argument is passed as null and the third argument is also null; the form
        // pairs go in the fourth argument. Every form-encoded method below repeats this call
        // shape.
        String result = HttpMgr.post(null, api, null, params);
        // No reply and an empty body both return null without attempting to parse.
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        // resultJson stays null when the text is not a JSON object, for example an HTML error page
        // or a bare JSON array. The exception is only printed, so callers get null for parse
        // failures and for missing replies alike.
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Asks the auth endpoint, with command "v", about a user name; only the name is sent, with no
     * password or token.
     */
    public static JSONObject verifyUserName(String host, String user) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_USER_NAME_VERIFY));
        params.add(new NameValuePair(USER_NAME, user));

        String api = String.format(AUTH_API, host);
        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /****Device APIs**************************************************************************/

    // Device verification calls may be routed over a specific network (null uses the default one)
    public static JSONObject verifyDevice(Network network, String host, String mac, String serial) {
        // Sends only the device MAC and serial to the device endpoint with command "v"; no user
        // credentials are included.
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_VERITY));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(SERIAL, serial));

        String api = String.format(DEVICE_API, host);

        // Here the caller's Network is forwarded to HttpMgr.post. Only this method and the next
        // four device-setup methods take a Network; every other method in the class passes null.
        String result = HttpMgr.post(network, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Posts exactly the same MAC and serial pairs as verifyDevice and checkDeviceVerification; the
     * three differ only in the command code ("v", "sdvc", "cdv").
     */
    public static JSONObject setDeviceVerificationConfirmed(Network network, String host, String mac, String serial) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_SET_VERIFICATION_CONFIRMED));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(SERIAL, serial));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(network, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Third of the verification methods, with command "cdv". Like the other two, it returns null
     * on an empty or non-JSON reply.
     */
    public static JSONObject checkDeviceVerification(Network network, String host, String mac, String serial) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_CHECK_VERIFICATION));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(SERIAL, serial));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(network, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Binds a device to an account with command "r" on the device endpoint, sending credentials,
     * MAC, serial, display name, profile id, timezone id and order position over the given
     * Network.
     */
    public static JSONObject registerDevice(Network network, String host, String user, String pass, String mac, String serial, String deviceName, int profileId, String timezoneId, int deviceOrder) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_REGISTER));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(SERIAL, serial));
        params.add(new NameValuePair(DEVICE_NAME, deviceName));
        // Numeric arguments become decimal strings, so profileId 3 is sent as "3" and -1 as "-1".
        // No range check is applied before sending.
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));
        params.add(new NameValuePair(TIMEZONE_ID, timezoneId));
        params.add(new NameValuePair(DEVICE_ORDER, Integer.toString(deviceOrder)));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(network, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Removes a device by MAC with command "unr". The serial and token are not sent, only the user
     * name and password alongside the MAC.
     */
    public static JSONObject unregisterDevice(Network network, String host, String user, String pass, String mac) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_UNREGISTER));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(MAC, mac));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(network, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Name and remote-control flag travel together in one "un" request, so every rename also
     * resends whatever remote-control value the caller passes. The flag is an int sent as decimal
     * text, so 1 becomes "1".
     */
    public static JSONObject updateDeivceNameAndRemoteControlStatus(String host, String user, String pass, String token, String mac, String deviceName, int remoteControl) {

        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_UPDATE_NAME));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(DEVICE_NAME, deviceName));
        params.add(new NameValuePair(DEVICE_REMOTE_CONTROL, Integer.toString(remoteControl)));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Signs in with command "r" on the auth endpoint. force_login is always included, so false is
     * sent explicitly as "false" rather than left out.
     */
    public static JSONObject signinUser(String host, String user, String pass, String token, String softwareVersion, boolean forceLogin) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_USER_SIGNIN));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(SOFTWARE_VERSION, softwareVersion));
        params.add(new NameValuePair(FORCE_SIGNIN, forceLogin ? "true" : "false"));

        String api = String.format(AUTH_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Ends a session with command "ro", sending the same user, password and token triple that the
     * other signed-in calls use.
     */
    public static JSONObject signoutUser(String host, String user, String pass, String token) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_USER_SIGNOUT));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));

        String api = String.format(AUTH_API, host);
        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Checks a sign-in token with command "lv", sending user, password, token and software
     * version, plus a type only when one is given.
     */
    public static JSONObject verityUserSigninToken(String host, String user, String pass, String token, String softwareVersion, String type) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_VERIFY_USER_SIGNIN_TOKEN));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(SOFTWARE_VERSION, softwareVersion));
        // A null type omits the key entirely; any non-null value is sent as given.
        if (type != null)
            params.add(new NameValuePair(TYPE, type));

        String api = String.format(AUTH_API, host);
        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Fetches account details with command "qu"; the reply JSON is returned unchanged for the
     * caller to read.
     */
    public static JSONObject queryUserInfo(String host, String user, String pass, String token) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_QUERY_USER_INFO));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));

        String api = String.format(AUTH_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }


    /**
     * Uses the notification endpoint with command "a", the same code that means user registration
     * on the auth endpoint; only the URL separates the two.
     */
    public static JSONObject registerFCMToken(String host, String user, String pass, String token) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_NOTIFICATION_REGISTER));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));

        String api = String.format(NOTIFICATION_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * Posts command "cu" with the credentials and the profile id, as decimal text, to the auth
     * endpoint.
     */
    public static JSONObject checkProfileUUID(String host, String user, String pass, int profileId) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_CHECK_PROFILE_UUID));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));

        String api = String.format(AUTH_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Creates a profile with command "ap" on the profile endpoint, tying a Wi-Fi ssid and bssid to
     * a numeric id, name, timezone id and default flag.
     */
    public static JSONObject addProfile(String host, String user, String pass, String ssid, String bssid, int profileId, String profileName, String timezoneId, boolean defaultProfile) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_ADD_NEW_PROFILE));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(SSID, ssid));
        params.add(new NameValuePair(BSSID, bssid));
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));
        params.add(new NameValuePair(PROFILE_NAME, profileName));
        params.add(new NameValuePair(TIMEZONE_ID, timezoneId));
        // The boolean is encoded as "1"/"0" for this key, so true is sent as default=1. Keys that
        // use "true"/"false" need a different encoding, so the two styles must not be swapped
        // between keys.
        params.add(new NameValuePair(DEFAULT, defaultProfile ? "1" : "0"));

        String api = String.format(PROFILE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Sends both the profile id and the name with command "rp"; both come from the caller and are
     * not checked against each other here.
     */
    public static JSONObject removeProfile(String host, String user, String pass, int profileId, String profileName) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_REMOVE_PROFILE));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));
        params.add(new NameValuePair(PROFILE_NAME, profileName));

        String api = String.format(PROFILE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Command "dp" with id, name and the "1"/"0" default flag. Passing false sends default=0
     * rather than leaving the key out.
     */
    public static JSONObject setDefaultProfile(String host, String user, String pass, int profileId, String profileName, boolean defaultProfile) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_SET_DEFAULT_PROFILE));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));
        params.add(new NameValuePair(PROFILE_NAME, profileName));
        params.add(new NameValuePair(DEFAULT, defaultProfile ? "1" : "0"));

        String api = String.format(PROFILE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Sends the profile id and name with the new ssid and bssid to the profile endpoint; no
     * default flag is included in this request.
     */
    public static JSONObject updateProfileWifi(String host, String user, String pass, int profileId, String profileName, String ssid, String bssid) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_SET_DEFAULT_PROFILE));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(PROFILE_ID, Integer.toString(profileId)));
        params.add(new NameValuePair(PROFILE_NAME, profileName));
        params.add(new NameValuePair(SSID, ssid));
        params.add(new NameValuePair(BSSID, bssid));

        String api = String.format(PROFILE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Needs no password: only the user name and nickname are sent, with command "get".
     */
    public static JSONObject requestResendEmailVerification(String host, String user, String nickname) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_REQUEST_RESEND_EMAIL_VERIFICATION));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(NICKNAME, nickname));

        String api = String.format(AUTH_API, host);
        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Authenticates with the current password under the ordinary password key and sends command
     * "pwcem". No new password is part of this request.
     */
    public static JSONObject requestChangePasswordVerificationMail(String host, String user, String oldPass, String toEmail, String nickname) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_PASSWORD_CHANGE_EMAIL_VERIFICATION));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, oldPass));
        // The target address goes under the token key, not toEmail;
        // requestResetPasswordVerificationMail places its address the same way.
        params.add(new NameValuePair(TOKEN, toEmail));
        params.add(new NameValuePair(NICKNAME, nickname));

        String api = String.format(AUTH_API, host);
        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Carries both addresses, the current one under the token key and the new one under toEmail,
     * together with the current password and command "emcem".
     */
    public static JSONObject requestChangeEmailVerificationMail(String host, String user, String oldPass, String oldEmail, String newEmail, String nickname) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_EMAIL_CHANGE_EMAIL_VERIFICATION));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, oldPass));
        params.add(new NameValuePair(TOKEN, oldEmail));
        params.add(new NameValuePair(EMAIL, newEmail));
        params.add(new NameValuePair(NICKNAME, nickname));

        String api = String.format(AUTH_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Sends no password at all: only the user name, the address (under the token key) and the
     * nickname, with command "rpwem".
     */
    public static JSONObject requestResetPasswordVerificationMail(String host, String user, String toEmail, String nickname) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_AUTH_RESET_PASSWORD));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(TOKEN, toEmail));
        params.add(new NameValuePair(NICKNAME, nickname));

        String api = String.format(AUTH_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Updates the order of devices in one request. deviceOrderList is passed through as an
     * already-built string, so its format is set by the caller, not here.
     */
    public static JSONObject updateDeviceOrders(String host, String user, String pass, String token, String deviceOrderList) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_UPDATE_ORDERS));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(DEVICE_ORDER_LIST, deviceOrderList));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Turns a device's push notifications on or off by MAC, with command "uppn". The flag is sent
     * as "true" or "false".
     */
    public static JSONObject updateDevicePushNotification(String host, String user, String pass, String token, String mac, boolean pushNotification) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_UPDATE_PUSH_NOTIFICATION));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(DEVICE_PUSH_NOTIFICATION, pushNotification ? "true" : "false"));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Reports a switch state with command "usso", sending switchStatus and updateDate as decimal
     * text, so an updateDate of 1234567890123 is sent as "1234567890123". No unit conversion is
     * applied to updateDate here.
     */
    public static JSONObject updateDeviceSwitchStatus(String host, String user, String pass, String token, String mac, int switchStatus, long updateDate) {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair(CMD, CMD_DEVICE_UPDATE_SWITCH_STATUS_FOR_OFFLINE));
        params.add(new NameValuePair(USER_NAME, user));
        params.add(new NameValuePair(PASSWORD, pass));
        params.add(new NameValuePair(TOKEN, token));
        params.add(new NameValuePair(MAC, mac));
        params.add(new NameValuePair(SWITCH_STATUS, Integer.toString(switchStatus)));
        params.add(new NameValuePair(SWITCH_STATUS_UPDATE_TIME, Long.toString(updateDate)));

        String api = String.format(DEVICE_API, host);

        String result = HttpMgr.post(null, api, null, params);
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /*
        Posts to DEVICE_CONTROL_API.
        'Header': 'X-HEADER-PLATFORM': 'Android'
                  'X-HEADER-USER': 'username:password'
        'Body':
                {
                'deviceHashedMac': device hashed MAC,
                'command': switch command to send to the device
                }
     */
    public static JSONObject sendDeviceSwitchCommandUsingHttp(String user, String pass, String deviceHashedMac, String command) {
        // Unlike every other method, params here holds request header names rather than form
        // fields, and the payload is a separate JSON string; there is no command code and no host
        // formatting.
        ArrayList<NameValuePair> params = new ArrayList<>();
        JSONObject body = new JSONObject();

        // JSONObject.put throws only for a null key or a non-finite number, which cannot occur
        // with these fixed keys and string values. A null deviceHashedMac or command removes that
        // key instead of storing a null.
        try {
            body.put("deviceHashedMac", deviceHashedMac);
            body.put("command", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.add(new NameValuePair("Content-type", "application/x-www-form-urlencoded"));
        params.add(new NameValuePair("X-HEADER-PLATFORM", "Android"));
        // Joins user and password with a colon, so user "u" and pass "p" give the header value
        // "u:p".
        params.add(new NameValuePair("X-HEADER-USER", String.format("%s:%s", user, pass)));

        // body.toString() produces compact JSON text holding the two keys. The header pairs go in
        // the third argument and that text in the fourth, and the network is null.
        String result = HttpMgr.post(null, DEVICE_CONTROL_API, params, body.toString());
        if (result == null || TextUtils.isEmpty(result)) {
            return null;
        }
        // The reply goes through the same null, empty and parse-failure handling as the form-based
        // methods, so a failed command also shows up as null.
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

}
