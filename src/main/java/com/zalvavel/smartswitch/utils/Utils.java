/*
 * Holds static helpers that the rest of the app calls without an instance: connectivity and Wi-Fi
 * queries, hashing and AES encoding, a device identifier, string and duration formatting, schedule
 * display text, and two background jobs. Both jobs send messages to one Handler, set through
 * setMainActivityHandler. The one-second tick timer counts mTimeInSec up and posts UPDATE_TIME,
 * and the ten-second reachability check posts PING_RESULT with a Boolean. Each job needs its
 * executor created first, by initTimerExcutor or initPingCheckScheduler. A started flag stops each
 * job from being scheduled twice, and each is torn down by a cancel call followed by an executor
 * shutdown. All state is static, so every caller in the process shares it.
 */
package com.zalvavel.smartswitch.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.animation.AlphaAnimation;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CustomDate;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.ScheduleUiData;
import com.zalvavel.smartswitch.main.MainActivity;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static final long EPOCH_1900_TO_1970_MILLIS = 2208988800000L;
    public static final long MILLISECONDS_01_01_2000_IN_MILLISECONDS = 3155673600000L;
    /**
     * Single-thread scheduler for the tick timer. It is null until initTimerExcutor runs and again
     * after stopTimerExecutor, and startTimer uses it without a null check.
     */
    private static ScheduledExecutorService mScheduledExcutor;
    /**
     * Handle of the scheduled tick task, kept so cancelTimer can stop it; null while no timer
     * runs.
     */
    private static ScheduledFuture<?> mFuture;
    private static boolean mTimerStarted = false;
    /**
     * Seconds counter seeded by startTimer and incremented once per tick on the scheduler thread;
     * getTimeInSec reads it back.
     */
    private static long mTimeInSec;
    /**
     * Receives both UPDATE_TIME and PING_RESULT messages. While it is null the timer still counts,
     * but the ping task skips its probes.
     */
    private static Handler mMainActivityHandler = null;
    /**
     * Hosts the reachability check tries in order; the first one that accepts a connection ends
     * the round.
     */
    private static String[] mPingCheckAddress = {"208.67.222.222", "8.8.8.8", "54.239.26.209", "14.215.177.39"};
    static {
        // A run on a machine of its own points the reachability check at its own addresses.
        String pingCheckAddress = System.getProperty("smartswitch.ping.address");
        if (pingCheckAddress != null) {
            // The list is comma-separated and the entries are not trimmed, so a space after a
            // comma stays part of the next address.
            mPingCheckAddress = pingCheckAddress.split(",");
        }
    }
    private static ScheduledFuture<?> mPingCheckFuture;
    private static ScheduledExecutorService mPingCheckExecutor;
    private static boolean mPingCheckStarted = false;

    /**
     * True only when an active network exists and reports connected. When logging is on, the
     * result is logged under level 4096.
     */
    public static boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (SmartSwitchApplication.LOG)
            printLog(4096, "SmartSwitch", "DefaultNetwork: " + info);
        return info != null && info.isConnected();
    }

    /**
     * Makes the whole process route its sockets over the current default network. On M and later
     * it binds to getActiveNetwork when one exists. On Lollipop it scans all networks for the
     * first whose type and subtype equal the active one's. Older releases do nothing.
     */
    public static void setProcessToDefaultNetwork(ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager.getActiveNetwork() != null)
                connectivityManager.bindProcessToNetwork(connectivityManager.getActiveNetwork());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null)
                return;
            for (Network network : connectivityManager.getAllNetworks()) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && activeNetwork.getType() == networkInfo.getType() && activeNetwork.getSubtype() == networkInfo.getSubtype()) {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    printLog(4096, "SmartSwitch", "Set process to default network: "+networkInfo.getTypeName());
                    return;
                }
            }
        }
    }

    /**
     * Returns the first Wi-Fi network that is connected or still connecting. Returns null when
     * none is found or the release is older than Lollipop.
     */
    public static Network getConnectedWifiNetwork(ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connectivityManager.getAllNetworks()) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting())
                    return network;
            }
        }
        return null;
    }

    /**
     * On M and later only the first Wi-Fi entry from getAllNetworks is checked; older releases ask
     * for the legacy TYPE_WIFI info. Either way the network must be connected-or-connecting and
     * also available. A null manager gives false.
     */
    public static boolean isConnectToWifi(ConnectivityManager connectivityManager) {
        NetworkInfo wifiNetwork = null;
        if (connectivityManager == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (Network network : connectivityManager.getAllNetworks()) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiNetwork = networkInfo;
                    break;
                }
            }
        } else {
            wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return wifiNetwork != null && wifiNetwork.isConnectedOrConnecting() && wifiNetwork.isAvailable();
    }

    /**
     * Same test as isNetworkAvailable, without the log line.
     */
    public static boolean isInternetConnected(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    public static String getWifiName(WifiManager wifiManager) {
        String name = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
            name = wifiInfo.getSSID().replace("\"", "");
        return name;
    }

    public static String getWifiBssid(WifiManager wifiManager) {
        String bssid = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
            bssid = wifiInfo.getBSSID();
        return bssid;
    }

    public static int getWifiRssi(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns -1 when the manager gives no connection info.
        return wifiInfo != null ? wifiInfo.getRssi() : -1;
    }

    public static int getWifiNetworkId(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getNetworkId();
    }

    /**
     * Searches the last cached scan results and does not start a new scan. True only when one
     * entry matches both SSID and BSSID exactly, including case.
     */
    public static boolean isWifiAvailable(WifiManager wifiManager, String ssid, String bssid) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        boolean found = false;
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult result = scanResults.get(i);
            if (result.SSID.equals(ssid) && result.BSSID.equals(bssid)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static String getNetworkGateway(WifiManager wifiManager) {
        // Setup a dhcpinfo variable to store gateway information
        DhcpInfo dhcpInfo;
        // Reads the DHCP lease of the current Wi-Fi link. For example, a gateway int of 0x04030201
        // formats as 1.2.3.4.
        dhcpInfo=wifiManager.getDhcpInfo();
        String name = null;
        // The gateway int holds the first address byte in its lowest bits
        name = String.format(
                "%d.%d.%d.%d",
                (dhcpInfo.gateway & 0xff),
                (dhcpInfo.gateway >> 8 & 0xff),
                (dhcpInfo.gateway >> 16 & 0xff),
                (dhcpInfo.gateway >> 24 & 0xff));
        return name;
    }

    /**
     * Returns the 16-byte MD5 digest of the message's bytes in the platform default charset. If no
     * MD5 provider exists, the error is rethrown unchecked rather than returned as null.
     */
    public static byte[] getMD5Hash(String message) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new UndeclaredThrowableException(e);
        }
        byte[] byteHash = messageDigest.digest(message.getBytes());
        return byteHash;
    }

    /**
     * Converts a Wi-Fi frequency in MHz to a channel number. 2484 maps straight to 14. Lower
     * values count 5 MHz steps above 2407, so 2412 gives 1 and 2437 gives 6. Higher values use
     * frequency/5 - 1000, so 5180 gives 36.
     */
    public static int getWifiChannelNumber(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency < 2484) {
            return (frequency - 2407) / 5;
        } else {
            return frequency / 5 - 1000;
        }
    }

    /**
     * True only when both the GPS and the network providers are enabled. Any exception while
     * asking, including a null location service, leaves that provider counted as disabled.
     */
    public static boolean canGetLocation(Context context) {
        boolean result = true;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gpsEnabled || !networkEnabled)
            result = false;

        return result;
    }

    /**
     * Encrypts the value's bytes with AES in ECB mode with PKCS5 padding, then encodes the
     * ciphertext in the URL-safe Base64 alphabet. The key must be 16, 24 or 32 bytes or init
     * throws. On any failure the exception is printed and an empty string is returned. Because
     * NO_WRAP is not set, the encoder adds line breaks and a trailing newline.
     */
    public static String getBase64SHA128(byte[] key, String value) {
        String result = "";
        try {
            Cipher aescipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec seckey = new SecretKeySpec(key, "AES");

            aescipher.init(Cipher.ENCRYPT_MODE, seckey);
            byte[] byteres = aescipher.doFinal(value.getBytes());

            result = Base64.encodeToString(byteres, Base64.URL_SAFE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the hardware address as upper-case hex pairs joined by colons. It uses the named
     * interface (case-insensitive match), or the first interface when the name is null. If the
     * matched interface has no hardware address, the search stops and returns "". No match, or an
     * exception, also yields "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                // %02X on a byte formats a negative value in its unsigned form, so -1 becomes FF.
                // The trailing colon is removed on the next line.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { } // ignore exceptions
        return "";
    }

    /**
     * AES/ECB/PKCS5 encryption keyed with keyStr's default-charset bytes, which must come to 16,
     * 24 or 32 bytes. Returns the raw ciphertext, or null after printing the exception when
     * anything fails.
     */
    public static byte[] encodeStr(String plainStr, String keyStr){
        byte[] plainByte = null;

        try{
            Cipher aescipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec seckey = new SecretKeySpec(keyStr.getBytes(), "AES");

            aescipher.init(Cipher.ENCRYPT_MODE, seckey);
            plainByte = aescipher.doFinal(plainStr.getBytes());
        }catch(Exception e) {
            e.printStackTrace();
        }

        return plainByte;
    }

    /**
     * Pads single-digit values with a leading zero, so 7 gives "07" while 42 stays "42".
     */
    public static String IntegerTo2DigitString(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    /**
     * Scales by the screen's horizontal dpi over the 160-dpi baseline and rounds. With an xdpi of
     * 320, 10 dp gives 20 px; pxToDp applies the inverse factor.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getSmallestScreenWidthDP(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static String getRandomUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Builds a device identifier by joining the Wi-Fi MAC, the Bluetooth MAC and, when non-empty,
     * the serial number, then hashing the result with MD5. The 16 digest bytes become 32
     * upper-case hex characters. Each byte is padded to two digits, so 0x0A contributes "0A".
     */
    public static String generateUniqueIdFromUUID(Context context, WifiManager wifiManager, String serialNo) {
        String wifiMacAddr = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later the MAC is read from the wlan0 interface rather than from WifiInfo.
            // If that read fails, getWifiMacAddr's fallback string goes into the hash unchanged.
            wifiMacAddr = getWifiMacAddr();
        } else {
            wifiMacAddr = wifiManager.getConnectionInfo().getMacAddress();
        }

        String bluetoothMacAddr = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothMacAddr = getBTMacAddr(context);
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                bluetoothMacAddr = mBluetoothAdapter.getAddress();
            } else {
                // Fixed placeholder used when there is no Bluetooth adapter, so the hash input
                // still has a Bluetooth part.
                bluetoothMacAddr = "00:00:00:00:00";
            }
        }

        String macAddr = wifiMacAddr+bluetoothMacAddr;
        if (!TextUtils.isEmpty(serialNo)) {
            macAddr += serialNo;
        }

        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mdEnc.update(macAddr.getBytes(), 0, macAddr.length());
        byte[] md5 = mdEnc.digest();
        String md5Str = "";
        for (int i = 0; i < md5.length; i++) {
            int a=md5[i]&0xff;
            if(a<=15) {
                md5Str = md5Str + "0";
            }
            md5Str = md5Str + Integer.toHexString(a);
        }

        return md5Str.toUpperCase();
    }

    /**
     * Checks only the interface named wlan0 and returns its MAC as colon-joined upper-case hex.
     * Returns "" when wlan0 has no hardware address. Returns "02:00:00:00:00:00" when wlan0 is
     * absent or the interface list throws.
     */
    public static String getWifiMacAddr() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { } // ignore exceptions
        return "02:00:00:00:00:00";
    }

    /**
     * Returns whatever the secure setting bluetooth_address holds, which is null when the key is
     * absent.
     */
    public static String getBTMacAddr(Context context) {
        String bluetoothMacAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        return bluetoothMacAddress;
    }

    /**
     * Always returns a positive int. On Lollipop and later ThreadLocalRandom gives 1 to
     * Integer.MAX_VALUE - 1; otherwise a new Random gives 1 to Integer.MAX_VALUE - 10.
     */
    public static int generateRandomInteger() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        } else {
            return new Random().nextInt(Integer.MAX_VALUE - 10) + 1;
        }
    }

    /**
     * Returns the package's versionName, falling back to "unknown" when the package lookup throws.
     */
    public static String getSoftwareVersion(Context context) {
        String version = "unknown";
        try {
            version =  context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) { }

        return version;
    }

    /**
     * Splits a duration in seconds into days, hours, minutes and seconds; the first two CustomDate
     * fields are always 0. For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
     */
    public static CustomDate getRunTimeDate(long time) {
        long delta = time;
        int day = (int) (delta / (24 * 3600));
        delta = delta % (24 * 3600);
        int hour = (int) (delta / 3600);
        delta = delta % (3600);
        int min = (int) (delta / 60);
        delta = delta % 60;
        int sec = (int) delta;
        return new CustomDate(0,0,day,hour,min,sec);
    }

    /**
     * Adds the day, hour and minute parts only when they are non-zero, singular for exactly 1 and
     * plural otherwise, then always adds seconds. The 90061-second example yields "1 day 1 hour 1
     * min 1 sec", and a zero duration yields "0 secs".
     */
    public static String parseCustomDateToString(CustomDate customDate) {
        StringBuilder sb = new StringBuilder();
        if (customDate.getDay() != 0) {
            if (customDate.getDay() == 1) {
                sb.append(customDate.getDay()+" day ");
            } else {
                sb.append(customDate.getDay()+" days ");
            }
        }
        if (customDate.getHour() != 0) {
            if (customDate.getHour() == 1) {
                sb.append(customDate.getHour() + " hour ");
            } else {
                sb.append(customDate.getHour() + " hours ");
            }
        }
        if (customDate.getMin() != 0) {
            if (customDate.getMin() == 1) {
                sb.append(customDate.getMin() + " min ");
            } else {
                sb.append(customDate.getMin() + " mins ");
            }
        }
        if (customDate.getSec() == 1) {
            sb.append(customDate.getSec() + " sec");
        } else {
            sb.append(customDate.getSec() + " secs");
        }
        return sb.toString();
    }

    /**
     * Creates the tick scheduler once; later calls keep the existing one. Must run before
     * startTimer.
     */
    public static void initTimerExcutor() {
        if (mScheduledExcutor == null) {
            mScheduledExcutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Starts the one-second tick from the given seconds value and sends UPDATE_TIME at once. While
     * a timer is running, further calls are ignored, so a new start value has no effect until
     * cancelTimer. The task runs with no initial delay.
     */
    public static void startTimer(long timeInSec) {
        if (mTimerStarted) {
            return;
        }
        if (SmartSwitchApplication.LOG)
            printLog(4096, "SmartSwitch", "Server time received. Start tick timer start from received time.");
        mTimeInSec = timeInSec;
        if (mMainActivityHandler != null) {
            mMainActivityHandler.obtainMessage(MainActivity.UPDATE_TIME).sendToTarget();
        }
        mTimerStarted = true;
        mFuture = mScheduledExcutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Posts only on multiples of five, before incrementing. Starting at 100 gives the
                // immediate message plus ticks at 100, 105, 110 and so on.
                if (mMainActivityHandler != null) {
                    if ((mTimeInSec%5) == 0) {
                        mMainActivityHandler.obtainMessage(MainActivity.UPDATE_TIME).sendToTarget();
                    }
                }
                mTimeInSec++;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Interrupts the tick task if there is one and clears the flag so startTimer can be seeded
     * again. mTimeInSec keeps its last value.
     */
    public static void cancelTimer() {
        if (mFuture != null) {
            if (SmartSwitchApplication.LOG)
                printLog(4096, "SmartSwitch", "Stop tick timer");
            mFuture.cancel(true);
            mFuture = null;
        }
        mTimerStarted = false;
    }

    /**
     * The scheduler is gone after this, so initTimerExcutor must be called again before the next
     * startTimer.
     */
    public static void stopTimerExecutor() {
        cancelTimer();
        if (mScheduledExcutor != null) {
            mScheduledExcutor.shutdown();
            mScheduledExcutor = null;
        }
    }

    public static long getTimeInSec() {
        return mTimeInSec;
    }

    public static void setMainActivityHandler(Handler handler) {
        mMainActivityHandler = handler;
    }

    public static boolean isValidEmailAddress(String email) {
        // Null and empty strings are rejected before the platform email pattern is applied.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Upper-cases the first character of each space-separated word and keeps the rest. Repeated
     * spaces produce empty pieces that are written back as a space, so "hello  world" becomes
     * "Hello  World". The final trim drops leading and trailing spaces.
     */
    public static String toCapEveryFirstCharOfWord(String str) {
        String[] words = str.split(" ");
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                ret.append(" ");
                continue;
            }
            String first = word.substring(0, 1);
            String afterFirst = word.substring(1);
            ret.append(first.toUpperCase() + afterFirst + " ");
        }

        return ret.toString().trim();
    }

    /**
     * Turns a stored schedule entry into display values. Time is seconds within a day, and day is
     * 0 for every day or 1 to 7 for one weekday. A negative time gets one day added and the
     * weekday moves back, wrapping 1 to 7. A time of a full day or more loses one day and the
     * weekday moves forward, wrapping 7 to 1.
     */
    public static ScheduleUiData getScheduleInfo(Context context, ScheduleTimeData scheduleTimeData, String[] daysOfWeekList) {
        long time = scheduleTimeData.getTime();
        int day = scheduleTimeData.getDay();

        if (time < 0) {
            time += ScheduleData.TOTAL_SECONDS_IN_DAY;
            if (day != 0) {
                if (day == 1) {
                    day = 7;
                } else {
                    day -= 1;
                }
            }
        } else if (time >= ScheduleData.TOTAL_SECONDS_IN_DAY) {
            time -= ScheduleData.TOTAL_SECONDS_IN_DAY;
            if (day != 0) {
                if (day == 7) {
                    day = 1;
                } else {
                    day += 1;
                }
            }
        }

        // Converts to a 12-hour clock: hour 0 shows as 12 with AM, hour 12 as 12 with PM, and hour
        // 13 as 1 with PM. For example, time 49500 gives hour 13, min 45, hour12 1 and PM.
        int hour = (int) (time / 3600);
        int min = (int) ((time % 3600) / 60);
        String amPm = "";
        int hour12 = 0;
        if (hour > 12) {
            hour12 = hour % 12;
        } else {
            hour12 = hour;
        }
        if (hour12 == 0) {
            hour12 = 12;
        }
        if (hour < 12) {
            amPm = context.getString(R.string.am);
        } else {
            amPm = context.getString(R.string.pm);
        }

        String command = "";
        // Command 1 shows the on string in blue font markup; any other value shows the off string
        // in red. The result is then placed into the schedule_command_indicator format.
        if (scheduleTimeData.getCommand() == 1) {
            command = String.format("<font color='#0090FF'>%s</font>", context.getString(R.string.on));
        } else {
            command = String.format("<font color='#FF0000'>%s</font>", context.getString(R.string.off));
        }
        command = String.format(context.getString(R.string.schedule_command_indicator), command);

        String daysOfWeek = null;
        // daysOfWeekList is read with day 1 at index 0, so it needs seven entries for day 7. Days
        // above 7 show "UKN".
        if (day == 0) {
            daysOfWeek = context.getString(R.string.everyday);
        } else if ((day-1) < 7) {
            daysOfWeek =  daysOfWeekList[(day-1)];
        } else {
            daysOfWeek = "UKN";
        }
        daysOfWeek = String.format(context.getString(R.string.schedule_time_indicator), (day == 0) ? context.getString(R.string.everyday):daysOfWeek, hour12, min, amPm);

        // The returned data keeps the wrapped time and day and the 24-hour hour, alongside the
        // formatted strings.
        return new ScheduleUiData(time, day, hour,  min, amPm, command, daysOfWeek);
    }

    /**
     * level is a bit mask tested against LOG_VALUE. The message is written at debug priority when
     * any of its bits is set there, so level 4096 prints only when that bit is enabled.
     */
    public static void printLog(int level, String tag, String log) {
        if ((level & SmartSwitchApplication.LOG_VALUE) > 0) {
            Log.d(tag, log);
        }
    }

    /**
     * True when any space-separated word contains a digit, or, once its first letter is
     * lower-cased, has lower-case letters, then upper-case letters, then at least one more word
     * character. "helloWorld" and "McDonald" qualify. "Hello" does not, and neither does "abC",
     * because nothing follows the capital.
     */
    public static boolean isStringCamelCase(String str) {
        boolean ret = false;
        String[] words = str.split(" ");
        for(int i = 0; i < words.length; i++) {
            String word = new String(words[i]);
            if (word.length() > 0 && Character.isUpperCase(word.charAt(0))) {

                char[] chars = word.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                String lowerWord = new String(chars);
                if (lowerWord.matches("([a-z]+[A-Z]+\\w+)+")) {
                 ret = true;
                 break;
                } else if (lowerWord.matches(".*\\d+.*")) {
                    ret = true;
                    break;
                }
            } else {
                if (word.matches("([a-z]+[A-Z]+\\w+)+")) {
                    ret = true;
                    break;
                } else if (word.matches(".*\\d+.*")) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Plain TCP connect that counts as reachable when the handshake completes within timeout
     * milliseconds. Any IOException, including a timeout, counts as unreachable.
     */
    private static boolean ping(String ip, int port, int timeout) {
        SocketAddress sockaddr = new InetSocketAddress(ip, port);
        Socket sock = new Socket();

        try {
            sock.connect(sockaddr, timeout);
            sock.close();
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    public static void initPingCheckScheduler() {
        if (mPingCheckExecutor == null) {
            mPingCheckExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Requires initPingCheckScheduler first. The first round runs after 10 seconds, then one runs
     * every 10 seconds. Each round tries every address on port 53 with a one-second timeout and
     * stops at the first success, so four unreachable hosts take about four seconds. The result is
     * posted as a Boolean in PING_RESULT.
     */
    public static void startPingCheck() {
        if (mPingCheckStarted) {
            return;
        }
        mPingCheckStarted = true;
        mPingCheckFuture = mPingCheckExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // With no handler registered, the round does no network work at all.
                if (mMainActivityHandler != null) {
                    boolean success = false;
                    for (int i = 0; i < mPingCheckAddress.length; i++) {
                        success =  ping(mPingCheckAddress[i], 53, 1000);
                        if (success) {
                            break;
                        }
                    }
                    mMainActivityHandler.obtainMessage(MainActivity.PING_RESULT, success).sendToTarget();
                }
            }
        },10, 10, TimeUnit.SECONDS);
    }

    /**
     * Interrupts a pending or running round and clears the flag so startPingCheck can schedule
     * again.
     */
    public static void stopPingCheck() {
        if (mPingCheckFuture != null) {
            if (SmartSwitchApplication.LOG)
                printLog(4096, "SmartSwitch", "Stop ping check");
            mPingCheckFuture.cancel(true);
            mPingCheckFuture = null;
        }
        mPingCheckStarted = false;
    }

    /**
     * Shuts down and clears the executor, so initPingCheckScheduler must be called before the next
     * startPingCheck.
     */
    public static void stopPingCheckExecutor() {
        stopPingCheck();
        if (mPingCheckExecutor != null) {
            mPingCheckExecutor.shutdown();
            mPingCheckExecutor = null;
        }
    }

    /**
     * Runs the same probe sequence as one scheduled round, but on the caller's thread, blocking up
     * to one second per address.
     */
    public static  boolean tryPingCheck() {
        boolean success = false;
        for (int i=0;i<mPingCheckAddress.length;i++) {
            success = ping(mPingCheckAddress[i], 53, 1000);
            if (success) {
                break;
            }
        }
        return success;
    }

    /**
     * Fades from 30 percent to full opacity after the given offset. Fill-after is off, so the view
     * returns to its own alpha when the animation ends.
     */
    public static AlphaAnimation getIconButtonEnableAlphaAnimation(long animationDurationInMiliSec, long animationStartOffsetInMiliSec) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(animationDurationInMiliSec);
        alphaAnimation.setStartOffset(animationStartOffsetInMiliSec);
        alphaAnimation.setFillAfter(false);

        return alphaAnimation;
    }

    /**
     * Mirror of the enable animation, fading from full opacity to 30 percent; the end value is
     * likewise not kept.
     */
    public static AlphaAnimation getIconButtonDisableAlphaAnimation(long animationDurationInMiliSec, long animationStartOffsetInMiliSec) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setDuration(animationDurationInMiliSec);
        alphaAnimation.setStartOffset(animationStartOffsetInMiliSec);
        alphaAnimation.setFillAfter(false);

        return alphaAnimation;
    }
}
