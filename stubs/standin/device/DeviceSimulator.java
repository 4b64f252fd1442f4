// Stand-in for the devices behind the native library libSmartSwitch: the switches and motion sensors of
// the shared data file (system property smartswitch.stub.data, default stubs/data/world.json), the
// user session the library keeps with them, and their periodic reports (to the app, and their status
// to the cloud stand-in, standin.cloud.CloudServer). Callbacks go to the
// SmartSwitchLib object through its public callback methods (found by reflection, so this class does
// not depend on the class loader the app's classes come from).
package standin.device;

import standin.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceSimulator {
    // SmartSwitchLib callback status codes and errors.
    static final int STATUS_CREATE_USER_SESSION_DONE = 0;
    static final int STATUS_NO_DEVICE_LOGGED_IN = 1;
    static final int STATUS_STOP_DONE = 2;
    static final int STATUS_STOP_DEVICE_DONE = 3;
    static final int STATUS_UPDATE_DEVICE_STATE = 4;
    static final int STATUS_UPDATE_SWITCH_STATE = 5;
    static final int STATUS_UPDATE_SENSOR_STATE = 6;
    static final int STATUS_SCHEDULE_LIST = 7;
    static final int STATUS_ERROR = 8;
    static final int STATUS_DESTROY_DONE = 9;
    static final int STATUS_POWER_USAGE_HISTORY_COUNT = 10;
    static final int STATUS_POWER_USAGE_HISTORY = 11;
    static final int STATUS_MASTER_DEVICE_LIST_RECEIVED = 12;
    static final int ERROR_REMOTE_DEVICE_DISCONNECTED = 105;
    static final int ERROR_NOT_REGISTERED_DEVICE_SD = 106;

    /** Reports repeat well inside the app's 15 s disconnect timeout. */
    private static final long REPORT_PERIOD_MILLIS = 3000;
    private static final int USAGE_RECORDS_PER_REPLY = 50;

    private static DeviceSimulator sInstance;

    private final LinkedHashMap<String, SimulatedDevice> mDevices = new LinkedHashMap<String, SimulatedDevice>();
    private String mNewestFirmware;

    // The user session: the library object the reports go to, and the devices in it.
    private Object mLib;
    private final ArrayList<SimulatedDevice> mSession = new ArrayList<SimulatedDevice>();
    private ScheduledExecutorService mReporter;
    private int mSessionId;

    private DeviceSimulator() {
        load();
    }

    /** The simulator of this JVM; loads the data file on first use. */
    public static synchronized DeviceSimulator get() {
        if (sInstance == null) sInstance = new DeviceSimulator();
        return sInstance;
    }

    /**
     * Ends any session (no callback), reloads every device from the data file and clears the
     * library's setting (offline mode).
     */
    public synchronized void reset() {
        endSession();
        NativeBridge.resetSettings();
        load();
    }

    /** A parsed JSON value as plain maps (in file order), lists, numbers, strings, booleans and null. */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    private void load() {
        String path = System.getProperty("smartswitch.stub.data", "stubs/data/world.json");
        Map<String, Object> world;
        try {
            world = (Map<String, Object>) plain(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException("cannot read device data file " + path, e);
        }

        // A device's clock runs in the time zone of the profile it is in.
        Map<Integer, String> profileZones = new HashMap<Integer, String>();
        for (Object a : (List<Object>) world.get("accounts")) {
            Object profiles = ((Map<String, Object>) a).get("profiles");
            if (profiles == null) continue;
            for (Object p : (List<Object>) profiles) {
                Map<String, Object> profile = (Map<String, Object>) p;
                profileZones.put(SimulatedDevice.intOf(profile.get("uuid")), (String) profile.get("timezone"));
            }
        }

        mDevices.clear();
        for (Object d : (List<Object>) world.get("devices")) {
            Map<String, Object> entry = (Map<String, Object>) d;
            String zone = entry.get("profile") != null ? profileZones.get(SimulatedDevice.intOf(entry.get("profile"))) : null;
            SimulatedDevice device = new SimulatedDevice(entry, zone != null ? zone : "UTC");
            mDevices.put(device.getHashedMac(), device);
        }

        mNewestFirmware = null;
        if (world.get("firmware") != null) {
            for (Object f : (List<Object>) world.get("firmware")) {
                String version = (String) ((Map<String, Object>) f).get("version");
                if (mNewestFirmware == null || compareVersions(version, mNewestFirmware) > 0) mNewestFirmware = version;
            }
        }
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    // ---- API for tests and the cloud stand-in ----

    /** The device with this hashed MAC (hashString of the MAC), or null. */
    public synchronized SimulatedDevice getDevice(String hashedMac) {
        return mDevices.get(hashedMac);
    }

    /** Whether the device is in the running user session (reported to the app). */
    public synchronized boolean isInSession(String hashedMac) {
        return mSession.contains(mDevices.get(hashedMac));
    }

    /** The cloud's control call: bit i = switch i. Later reports carry the new state. */
    public void switchFromServer(String hashedMac, int switchStatus) {
        SimulatedDevice device = getDevice(hashedMac);
        if (device != null) device.setSwitchesFromServer(switchStatus);
    }

    /**
     * Takes a device off the phone's network (false) or back (true). Off it, it stops reporting and
     * answering (the cloud's control still reaches it); if it is in the session the app is told once
     * (error 105 with its MAC).
     */
    public synchronized void setReachable(String hashedMac, boolean reachable) {
        SimulatedDevice device = mDevices.get(hashedMac);
        if (device == null || device.isReachable() == reachable) return;
        device.setReachable(reachable);
        if (!reachable && mSession.contains(device)) {
            call(mLib, "callback", new Class<?>[] { int.class, String.class, int.class },
                    STATUS_ERROR, hashedMac, ERROR_REMOTE_DEVICE_DISCONNECTED);
        }
    }

    /** The motion sensor's reading (0 no motion, 1 motion), carried by its next reports. */
    public void setMotion(String hashedMac, int value) {
        SimulatedDevice device = getDevice(hashedMac);
        if (device != null) device.setMotion(value);
    }

    // ---- the session, driven by NativeBridge ----

    /** Connects each 40-byte hashed MAC, sends the master list and starts the reports. */
    synchronized void startSession(Object lib, int count, byte[] macs) {
        endSession();
        mLib = lib;
        final int sessionId = ++mSessionId;

        ArrayList<String> unknown = new ArrayList<String>();
        ArrayList<String> unreachable = new ArrayList<String>();
        ByteBuffer connected = ByteBuffer.allocate(count * 40);
        for (int i = 0; i < count && macs != null && (i + 1) * 40 <= macs.length; i++) {
            String hashedMac = new String(macs, i * 40, 40, StandardCharsets.US_ASCII);
            SimulatedDevice device = mDevices.get(hashedMac);
            if (device == null) {
                unknown.add(hashedMac);
                continue;
            }
            mSession.add(device);
            if (device.isReachable()) connected.put(hashedMac.getBytes(StandardCharsets.US_ASCII));
            else unreachable.add(hashedMac);
        }

        int connectedCount = connected.position() / 40;
        if (connectedCount > 0) {
            byte[] ids = new byte[connected.position()];
            System.arraycopy(connected.array(), 0, ids, 0, ids.length);
            call(lib, "masterDeviceListReceived",
                    new Class<?>[] { int.class, byte[].class, int.class, byte[].class, int.class },
                    STATUS_MASTER_DEVICE_LIST_RECEIVED, ids, connectedCount, null, 0);
        }
        for (String hashedMac : unknown) {
            call(lib, "callback", new Class<?>[] { int.class, String.class, int.class },
                    STATUS_ERROR, hashedMac, ERROR_NOT_REGISTERED_DEVICE_SD);
        }
        for (String hashedMac : unreachable) {
            call(lib, "callback", new Class<?>[] { int.class, String.class, int.class },
                    STATUS_ERROR, hashedMac, ERROR_REMOTE_DEVICE_DISCONNECTED);
        }
        if (connectedCount == 0) {
            call(lib, "callback", new Class<?>[] { int.class, String.class, int.class },
                    STATUS_NO_DEVICE_LOGGED_IN, null, 0);
        }

        mReporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SmartSwitch-device-reports");
            t.setDaemon(true);
            return t;
        });
        mReporter.scheduleAtFixedRate(() -> reportAll(sessionId), 0, REPORT_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Stops the reports and forgets the session's devices; answers with status 2 or 9. */
    synchronized void stopSession(Object lib, int doneStatus) {
        endSession();
        call(lib, "callback", new Class<?>[] { int.class, String.class, int.class }, doneStatus, null, 0);
    }

    /** Ends the session without any callback (a new app start, or reset). */
    synchronized void endSession() {
        mSessionId++;
        if (mReporter != null) {
            mReporter.shutdownNow();
            mReporter = null;
        }
        mSession.clear();
        mLib = null;
    }

    private synchronized void reportAll(int sessionId) {
        if (sessionId != mSessionId) return;
        // A failing report is printed, not thrown: a thrown exception would end the periodic task.
        try {
            for (SimulatedDevice device : mSession) {
                if (device.isReachable()) report(device);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * One report: deviceQueryCallback (4) for a switch, sensorCallback (6) for a motion sensor; a
     * switch sends the cloud its status as well.
     */
    private void report(SimulatedDevice d) {
        String mac = d.getHashedMac();
        if (d.isSensor()) {
            call(mLib, "sensorCallback", new Class<?>[] { String.class, int.class, int.class, byte[].class,
                    int.class, byte[].class, int.class, String.class, String.class },
                    mac, STATUS_UPDATE_SENSOR_STATE, 1, d.sensorReadBytes(), d.sensorActionCount(),
                    d.sensorActionBytes(), (int) d.getRunningTimeSeconds(), d.getFirmware(), mac);
            return;
        }
        d.checkCurrentLimit();
        // Argument positions (DeviceReport slots): rms current mA, peak current mA, rms voltage
        // 0.1 V, active power 0.1 W, -, -, -, line frequency 0.1 Hz, -, critical event flag, -,
        // total usage kWh, switch state, last manipulated time, running time s, shut-off time,
        // current limit mA, button brightness; times are seconds since 1900 on the device's clock.
        call(mLib, "deviceQueryCallback", new Class<?>[] { String.class, int.class, int.class, int.class,
                int.class, short.class, int.class, int.class, int.class, short.class, short.class, short.class,
                short.class, short.class, float.class, int.class, int.class, int.class, int.class, int.class,
                int.class, String.class, String.class },
                mac, STATUS_UPDATE_DEVICE_STATE, 1,
                d.getCurrentMilliAmps(),
                d.getPeakMilliAmps(),
                (short) (d.getVolts() * 10),
                (int) Math.round(d.getPowerWatts() * 10),
                -1,
                -1,
                (short) -1,
                (short) (d.getHertz() * 10),
                (short) -1,
                (short) d.getCriticalEvent(),
                (short) -1,
                d.getTotalKiloWattHours(),
                d.getSwitches(),
                (int) d.getLastManipulatedTime(),
                (int) d.getRunningTimeSeconds(),
                (int) d.getShutOffTime(),
                d.getCurrentLimit(),
                d.getBrightness(),
                d.getFirmware(),
                mac);
        CloudServer.reportDeviceStatus(mac, d.getFirmware(), d.getCurrentMilliAmps(), d.getVolts() * 10,
                d.getHertz() * 10, (int) Math.round(d.getPowerWatts() * 10), d.getTotalKiloWattHours());
    }

    /** A device of the session that is on the network, or null (it does not answer). */
    private SimulatedDevice answering(String hashedMac) {
        SimulatedDevice device = mDevices.get(hashedMac);
        return device != null && mSession.contains(device) && device.isReachable() ? device : null;
    }

    synchronized void sendSwitchCommand(Object lib, String hashedMac, int command) {
        SimulatedDevice device = answering(hashedMac);
        if (device == null) return;
        int state = device.applySwitchCommand(command);
        call(lib, "powerSwitchCallback", new Class<?>[] { String.class, int.class, int.class },
                hashedMac, STATUS_UPDATE_SWITCH_STATE, state);
    }

    synchronized void sendSchedule(String hashedMac, int[] schedule, int count) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null) device.applySchedules(schedule, count);
    }

    synchronized void getScheduleList(Object lib, String hashedMac) {
        SimulatedDevice device = answering(hashedMac);
        if (device == null) return;
        call(lib, "scheduleListCallback", new Class<?>[] { String.class, int.class, int.class, byte[].class },
                hashedMac, STATUS_SCHEDULE_LIST, device.scheduleCount(), device.scheduleBytes());
    }

    synchronized void sendSensorData(String hashedMac, byte[] actions, int count) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null) device.setSensorActions(actions, count);
    }

    synchronized void sendCurrentLimit(String hashedMac, int value) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null) device.setCurrentLimitCommand(value);
    }

    synchronized void sendBrightness(String hashedMac, int level) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null) device.setBrightness(level);
    }

    synchronized void sendCriticalEventClear(String hashedMac, int events) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null) device.clearCriticalEvent(events);
    }

    synchronized void getPowerUsageDataCount(Object lib, String hashedMac) {
        SimulatedDevice device = answering(hashedMac);
        if (device == null) return;
        call(lib, "powerUsageHistoryCountCallback", new Class<?>[] { String.class, int.class, int.class },
                hashedMac, STATUS_POWER_USAGE_HISTORY_COUNT, device.usageCount());
    }

    synchronized void getPowerUsageData(Object lib, String hashedMac, int index) {
        SimulatedDevice device = answering(hashedMac);
        if (device == null) return;
        byte[] records = device.usageBytes(index, USAGE_RECORDS_PER_REPLY);
        call(lib, "powerUsageHistoryCallback", new Class<?>[] { String.class, int.class, int.class, byte[].class },
                hashedMac, STATUS_POWER_USAGE_HISTORY, records.length / 12, records);
    }

    /** The device leaves the session (until the next start); status 3 with its MAC. */
    synchronized void stopDeviceConnection(Object lib, String hashedMac) {
        SimulatedDevice device = mDevices.get(hashedMac);
        if (device != null) mSession.remove(device);
        call(lib, "callback", new Class<?>[] { int.class, String.class, int.class },
                STATUS_STOP_DEVICE_DONE, hashedMac, 0);
    }

    /** The session forgets the device: no more reports or answers from it. */
    synchronized void removeDevice(String hashedMac) {
        mSession.remove(mDevices.get(hashedMac));
    }

    /** Setup mode: the device leaves the network it was set up on, so it drops out of the session. */
    synchronized void setDeviceSetupMode(String hashedMac) {
        mSession.remove(mDevices.get(hashedMac));
    }

    /** The device installs the catalogue's newest version and restarts; its reports carry it. */
    synchronized void updateDeviceFirmware(String hashedMac) {
        SimulatedDevice device = answering(hashedMac);
        if (device != null && mNewestFirmware != null) device.updateFirmware(mNewestFirmware);
    }

    synchronized int getConnectionType(String hashedMac) {
        SimulatedDevice device = answering(hashedMac);
        return device != null ? device.getLink() : -1;
    }

    /** Calls a public SmartSwitchLib callback; a missing library object means nobody listens. */
    static void call(Object lib, String name, Class<?>[] types, Object... args) {
        if (lib == null) return;
        try {
            Method method = lib.getClass().getMethod(name, types);
            method.invoke(lib, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SmartSwitchLib." + name, e);
        }
    }
}
