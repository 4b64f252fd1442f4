/*
 * Stand-in for the native library libSmartSwitch (the devices). Each native method of
 * com.zalvavel.smartswitch.lib.SmartSwitchLib hands the call on to the static method of the same
 * name in the Java class standin.device.NativeBridge, passing the SmartSwitchLib object first and
 * then the arguments; the Java side simulates the devices and calls SmartSwitchLib's callbacks.
 * FindClass inside a native method resolves through the class loader of SmartSwitchLib.
 *
 * Built by gcc -shared -fPIC (JNI include dirs) from this folder's C files into
 * target/native/libSmartSwitch.so.
 */
#include <jni.h>

#define BRIDGE "standin/device/NativeBridge"

/* The bridge's static method, or NULL with a Java exception pending. */
static jmethodID bridge(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, BRIDGE);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL_VOID(name, sig, ...)                                            \
    jclass cls;                                                              \
    jmethodID m = bridge(env, &cls, name, sig);                              \
    if (m == NULL)                                                           \
        return;                                                              \
    (*env)->CallStaticVoidMethod(env, cls, m, thiz, ##__VA_ARGS__)

#define CALL_RETURN(type, fn, name, sig, ...)                                \
    jclass cls;                                                              \
    jmethodID m = bridge(env, &cls, name, sig);                              \
    if (m == NULL)                                                           \
        return (type)0;                                                      \
    return (*env)->fn(env, cls, m, thiz, ##__VA_ARGS__)

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_zalvavel_smartswitch_lib_SmartSwitchLib_##name

#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

NATIVE(void, startUserSession)(JNIEnv *env, jobject thiz, jint verifyMode, jbyteArray deviceInfo)
{
    CALL_VOID("startUserSession", "(" OBJ "I[B)V", verifyMode, deviceInfo);
}

NATIVE(void, stopUserSession)(JNIEnv *env, jobject thiz)
{
    CALL_VOID("stopUserSession", "(" OBJ ")V");
}

NATIVE(void, destroyUserSession)(JNIEnv *env, jobject thiz)
{
    CALL_VOID("destroyUserSession", "(" OBJ ")V");
}

NATIVE(void, createUserSession)(JNIEnv *env, jobject thiz, jboolean enableMDNSScan, jboolean requestEmailList)
{
    CALL_VOID("createUserSession", "(" OBJ "ZZ)V", enableMDNSScan, requestEmailList);
}

NATIVE(void, setUserInfo)(JNIEnv *env, jobject thiz, jstring username, jstring password, jint serviceType)
{
    CALL_VOID("setUserInfo", "(" OBJ STR STR "I)V", username, password, serviceType);
}

NATIVE(void, activateMDNS)(JNIEnv *env, jobject thiz, jboolean onOff)
{
    CALL_VOID("activateMDNS", "(" OBJ "Z)V", onOff);
}

NATIVE(void, setIsVerify)(JNIEnv *env, jobject thiz, jint isVerify)
{
    CALL_VOID("setIsVerify", "(" OBJ "I)V", isVerify);
}

NATIVE(void, setIsWifi)(JNIEnv *env, jobject thiz, jint isWifi)
{
    CALL_VOID("setIsWifi", "(" OBJ "I)V", isWifi);
}

NATIVE(void, setProfileId)(JNIEnv *env, jobject thiz, jint profileId)
{
    CALL_VOID("setProfileId", "(" OBJ "I)V", profileId);
}

NATIVE(void, getScheduleList)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("getScheduleList", "(" OBJ STR ")V", deviceID);
}

NATIVE(void, closeServerSocket)(JNIEnv *env, jobject thiz)
{
    CALL_VOID("closeServerSocket", "(" OBJ ")V");
}

NATIVE(jstring, getServerUrl)(JNIEnv *env, jobject thiz, jint region)
{
    CALL_RETURN(jstring, CallStaticObjectMethod, "getServerUrl", "(" OBJ "I)" STR, region);
}

NATIVE(jstring, hashString)(JNIEnv *env, jobject thiz, jstring text)
{
    CALL_RETURN(jstring, CallStaticObjectMethod, "hashString", "(" OBJ STR ")" STR, text);
}

NATIVE(jint, enableJNILog)(JNIEnv *env, jobject thiz, jint onOff)
{
    CALL_RETURN(jint, CallStaticIntMethod, "enableJNILog", "(" OBJ "I)I", onOff);
}

NATIVE(jint, isOfflineMode)(JNIEnv *env, jobject thiz)
{
    CALL_RETURN(jint, CallStaticIntMethod, "isOfflineMode", "(" OBJ ")I");
}

NATIVE(void, setOfflineMode)(JNIEnv *env, jobject thiz, jint onOff)
{
    CALL_VOID("setOfflineMode", "(" OBJ "I)V", onOff);
}

NATIVE(void, removeDevice)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("removeDevice", "(" OBJ STR ")V", deviceID);
}

NATIVE(void, setFromSuccessDeviceSetup)(JNIEnv *env, jobject thiz, jint onOff)
{
    CALL_VOID("setFromSuccessDeviceSetup", "(" OBJ "I)V", onOff);
}

NATIVE(void, sendSetDeviceSetupMode)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("sendSetDeviceSetupMode", "(" OBJ STR ")V", deviceID);
}

NATIVE(jint, getConnectionType)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_RETURN(jint, CallStaticIntMethod, "getConnectionType", "(" OBJ STR ")I", deviceID);
}

NATIVE(void, sendSwitchCommand)(JNIEnv *env, jobject thiz, jstring deviceID, jint command)
{
    CALL_VOID("sendSwitchCommand", "(" OBJ STR "I)V", deviceID, command);
}

NATIVE(void, sendCurrentLimit)(JNIEnv *env, jobject thiz, jstring deviceID, jint currentLimit)
{
    CALL_VOID("sendCurrentLimit", "(" OBJ STR "I)V", deviceID, currentLimit);
}

NATIVE(void, sendDeviceButtonBrightnessLevel)(JNIEnv *env, jobject thiz, jstring deviceID, jint brightnessLevel)
{
    CALL_VOID("sendDeviceButtonBrightnessLevel", "(" OBJ STR "I)V", deviceID, brightnessLevel);
}

NATIVE(void, sendLogLevel)(JNIEnv *env, jobject thiz, jstring deviceID, jint logLevel)
{
    CALL_VOID("sendLogLevel", "(" OBJ STR "I)V", deviceID, logLevel);
}

NATIVE(void, sendCriticalEventClear)(JNIEnv *env, jobject thiz, jstring deviceID, jint events)
{
    CALL_VOID("sendCriticalEventClear", "(" OBJ STR "I)V", deviceID, events);
}

NATIVE(void, getPowerUsageDataCount)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("getPowerUsageDataCount", "(" OBJ STR ")V", deviceID);
}

NATIVE(void, getPowerUsageData)(JNIEnv *env, jobject thiz, jstring deviceID, jint index)
{
    CALL_VOID("getPowerUsageData", "(" OBJ STR "I)V", deviceID, index);
}

NATIVE(void, stopDeviceConnection)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("stopDeviceConnection", "(" OBJ STR ")V", deviceID);
}

NATIVE(void, updateDeviceFirmware)(JNIEnv *env, jobject thiz, jstring deviceID)
{
    CALL_VOID("updateDeviceFirmware", "(" OBJ STR ")V", deviceID);
}

NATIVE(void, sendSchedule)(JNIEnv *env, jobject thiz, jstring deviceID, jintArray schedule, jint count)
{
    CALL_VOID("sendSchedule", "(" OBJ STR "[II)V", deviceID, schedule, count);
}

NATIVE(void, sendSensorData)(JNIEnv *env, jobject thiz, jstring deviceID, jbyteArray sensor, jint count)
{
    CALL_VOID("sendSensorData", "(" OBJ STR "[BI)V", deviceID, sensor, count);
}
