// Stand-in for the native library libSmartSwitch: stubs/native/SmartSwitch.c hands every native method
// of com.zalvavel.smartswitch.lib.SmartSwitchLib to the static method of the same name here, with the
// SmartSwitchLib object first. The library's own setting the app reads back (offline mode) lives here;
// the devices and the user session live in DeviceSimulator. State is per JVM, like a library loaded
// once per process; a new SmartSwitchLib object (a new app start) ends the previous app's session.
package standin.device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeBridge {
    private static Object sLib;
    private static volatile int sOfflineMode;

    private NativeBridge() {
    }

    /**
     * Notes the library object. A different one belongs to a new app start: the previous app's
     * session ends (no callback), so its reports stop; the setting below stays, as in one process.
     */
    private static void bind(Object lib) {
        synchronized (NativeBridge.class) {
            if (lib == sLib) return;
            sLib = lib;
        }
        DeviceSimulator.get().endSession();
    }

    /** Back to the setting of a freshly loaded library (DeviceSimulator.reset). */
    static void resetSettings() {
        sOfflineMode = 0;
    }

    /** Lower-case hex SHA-1 of the text (40 digits). */
    static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- session ----

    public static void createUserSession(Object lib, boolean enableMDNSScan, boolean requestEmailList) {
        bind(lib);
        DeviceSimulator.call(lib, "callback", new Class<?>[] { int.class, String.class, int.class },
                DeviceSimulator.STATUS_CREATE_USER_SESSION_DONE, null, 0);
    }

    public static void startUserSession(Object lib, int count, byte[] deviceInfo) {
        bind(lib);
        DeviceSimulator.get().startSession(lib, count, deviceInfo);
    }

    public static void stopUserSession(Object lib) {
        bind(lib);
        DeviceSimulator.get().stopSession(lib, DeviceSimulator.STATUS_STOP_DONE);
    }

    public static void destroyUserSession(Object lib) {
        bind(lib);
        DeviceSimulator.get().stopSession(lib, DeviceSimulator.STATUS_DESTROY_DONE);
    }

    public static void closeServerSocket(Object lib) {
        bind(lib);
    }

    // ---- settings ----

    public static void setUserInfo(Object lib, String username, String password, int serviceType) {
        bind(lib);
    }

    public static void activateMDNS(Object lib, boolean onOff) {
        bind(lib);
    }

    public static void setIsVerify(Object lib, int isVerify) {
        bind(lib);
    }

    public static void setIsWifi(Object lib, int isWifi) {
        bind(lib);
    }

    public static void setProfileId(Object lib, int profileId) {
        bind(lib);
    }

    public static int enableJNILog(Object lib, int onOff) {
        bind(lib);
        return onOff;
    }

    /** 1 offline, -1 online, 0 never set. */
    public static int isOfflineMode(Object lib) {
        bind(lib);
        return sOfflineMode;
    }

    public static void setOfflineMode(Object lib, int onOff) {
        bind(lib);
        sOfflineMode = onOff;
    }

    public static void setFromSuccessDeviceSetup(Object lib, int onOff) {
        bind(lib);
    }

    // ---- plain queries ----

    public static String getServerUrl(Object lib, int region) {
        bind(lib);
        return System.getProperty("smartswitch.server.host");
    }

    public static String hashString(Object lib, String text) {
        bind(lib);
        return sha1Hex(text);
    }

    public static int getConnectionType(Object lib, String hashedMac) {
        bind(lib);
        return DeviceSimulator.get().getConnectionType(hashedMac);
    }

    // ---- device commands ----

    public static void sendSwitchCommand(Object lib, String hashedMac, int command) {
        bind(lib);
        DeviceSimulator.get().sendSwitchCommand(lib, hashedMac, command);
    }

    public static void sendSchedule(Object lib, String hashedMac, int[] schedule, int count) {
        bind(lib);
        DeviceSimulator.get().sendSchedule(hashedMac, schedule, count);
    }

    public static void getScheduleList(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().getScheduleList(lib, hashedMac);
    }

    public static void sendSensorData(Object lib, String hashedMac, byte[] sensor, int count) {
        bind(lib);
        DeviceSimulator.get().sendSensorData(hashedMac, sensor, count);
    }

    public static void sendCurrentLimit(Object lib, String hashedMac, int currentLimit) {
        bind(lib);
        DeviceSimulator.get().sendCurrentLimit(hashedMac, currentLimit);
    }

    public static void sendDeviceButtonBrightnessLevel(Object lib, String hashedMac, int brightnessLevel) {
        bind(lib);
        DeviceSimulator.get().sendBrightness(hashedMac, brightnessLevel);
    }

    public static void sendLogLevel(Object lib, String hashedMac, int logLevel) {
        bind(lib);
    }

    public static void sendCriticalEventClear(Object lib, String hashedMac, int events) {
        bind(lib);
        DeviceSimulator.get().sendCriticalEventClear(hashedMac, events);
    }

    public static void getPowerUsageDataCount(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().getPowerUsageDataCount(lib, hashedMac);
    }

    public static void getPowerUsageData(Object lib, String hashedMac, int index) {
        bind(lib);
        DeviceSimulator.get().getPowerUsageData(lib, hashedMac, index);
    }

    public static void stopDeviceConnection(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().stopDeviceConnection(lib, hashedMac);
    }

    public static void removeDevice(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().removeDevice(hashedMac);
    }

    public static void sendSetDeviceSetupMode(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().setDeviceSetupMode(hashedMac);
    }

    public static void updateDeviceFirmware(Object lib, String hashedMac) {
        bind(lib);
        DeviceSimulator.get().updateDeviceFirmware(hashedMac);
    }
}
