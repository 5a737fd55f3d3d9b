/*
 * Stand-in for the game engine's native library. The real engine can't be had here; this one
 * implements each NativeCallback_* that the Java side calls, logs the call through
 * android.util.Log (tag "UnrealEngine3") as "NativeCallback_Name arg arg ...", and answers as an
 * engine that accepts everything would. An answer can be changed for a run by the system property
 * "UnrealEngine3.<Name>" (for example UnrealEngine3.Initialize=false).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    JNIEnv *env;
    jobject builder;
} Line;

static void append(Line *line, const char *signature, jvalue value)
{
    JNIEnv *env = line->env;
    jclass cls = (*env)->GetObjectClass(env, line->builder);
    jmethodID method = (*env)->GetMethodID(env, cls, "append", signature);
    jobject self = (*env)->CallObjectMethodA(env, line->builder, method, &value);
    (*env)->DeleteLocalRef(env, self);
    (*env)->DeleteLocalRef(env, cls);
}

static Line begin(JNIEnv *env, const char *name)
{
    Line line = { env, NULL };
    jclass cls = (*env)->FindClass(env, "java/lang/StringBuilder");
    jstring text = (*env)->NewStringUTF(env, "NativeCallback_");
    line.builder = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), text);
    jvalue value;
    value.l = (*env)->NewStringUTF(env, name);
    append(&line, "(Ljava/lang/String;)Ljava/lang/StringBuilder;", value);
    return line;
}

/* A space, then one value appended by the StringBuilder.append of that signature. */
static void add_value(Line *line, const char *signature, jvalue value)
{
    jvalue blank;
    blank.c = ' ';
    append(line, "(C)Ljava/lang/StringBuilder;", blank);
    append(line, signature, value);
}

static void add_string(Line *line, jstring text)
{
    jvalue value;
    value.l = text;
    add_value(line, "(Ljava/lang/String;)Ljava/lang/StringBuilder;", value);
}

static void add_int(Line *line, jint number)
{
    jvalue value;
    value.i = number;
    add_value(line, "(I)Ljava/lang/StringBuilder;", value);
}

static void add_long(Line *line, jlong number)
{
    jvalue value;
    value.j = number;
    add_value(line, "(J)Ljava/lang/StringBuilder;", value);
}

static void add_float(Line *line, jfloat number)
{
    jvalue value;
    value.f = number;
    add_value(line, "(F)Ljava/lang/StringBuilder;", value);
}

static void add_bool(Line *line, jboolean flag)
{
    jvalue value;
    value.z = flag;
    add_value(line, "(Z)Ljava/lang/StringBuilder;", value);
}

/* A string array as [a, b], through java.util.Arrays.toString. */
static void add_strings(Line *line, jobjectArray strings)
{
    JNIEnv *env = line->env;
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
    add_string(line, (jstring)(*env)->CallStaticObjectMethod(env, arrays, toString, strings));
}

/* A byte array as its UTF-8 text. */
static void add_bytes(Line *line, jbyteArray bytes)
{
    JNIEnv *env = line->env;
    if (bytes == NULL) {
        add_string(line, NULL);
        return;
    }
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    add_string(line, (jstring)(*env)->NewObject(env, cls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8")));
}

static void finish(Line *line)
{
    JNIEnv *env = line->env;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jclass cls = (*env)->GetObjectClass(env, line->builder);
    jstring text = (jstring)(*env)->CallObjectMethod(env, line->builder, (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;"));
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "UnrealEngine3"), text);
}

/* The system property UnrealEngine3.<name>, or fallback when it is not set. */
static const char *answer(JNIEnv *env, const char *name, const char *fallback, char *buffer, size_t size)
{
    char key[128] = "UnrealEngine3.";
    strncat(key, name, sizeof(key) - strlen(key) - 1);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
    if (value == NULL) {
        return fallback;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(buffer, chars, size - 1);
    buffer[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

static jboolean answer_bool(JNIEnv *env, const char *name)
{
    char buffer[16];
    return strcmp(answer(env, name, "true", buffer, sizeof(buffer)), "false") != 0;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_syrario_wds_MainGameActivity_NativeCallback_1##name

NATIVE(jboolean, IsShippingBuild)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "IsShippingBuild");
    finish(&line);
    return answer_bool(env, "IsShippingBuild");
}

NATIVE(jstring, GetGameName)(JNIEnv *env, jobject thiz)
{
    char buffer[64];
    Line line = begin(env, "GetGameName");
    finish(&line);
    return (*env)->NewStringUTF(env, answer(env, "GetGameName", "Game", buffer, sizeof(buffer)));
}

NATIVE(jint, GetPerformanceLevel)(JNIEnv *env, jobject thiz)
{
    char buffer[16];
    Line line = begin(env, "GetPerformanceLevel");
    finish(&line);
    return atoi(answer(env, "GetPerformanceLevel", "1", buffer, sizeof(buffer)));
}

NATIVE(jfloat, GetResolutionScale)(JNIEnv *env, jobject thiz)
{
    char buffer[16];
    Line line = begin(env, "GetResolutionScale");
    finish(&line);
    return (jfloat)atof(answer(env, "GetResolutionScale", "1.0", buffer, sizeof(buffer)));
}

NATIVE(jboolean, Initialize)(JNIEnv *env, jobject thiz, jint surfaceWidth, jint surfaceHeight, jfloat screenDiagonal, jboolean bTrueMultiTouch)
{
    Line line = begin(env, "Initialize");
    add_int(&line, surfaceWidth);
    add_int(&line, surfaceHeight);
    add_float(&line, screenDiagonal);
    add_bool(&line, bTrueMultiTouch);
    finish(&line);
    return answer_bool(env, "Initialize");
}

NATIVE(void, LanguageSet)(JNIEnv *env, jobject thiz, jstring Language)
{
    Line line = begin(env, "LanguageSet");
    add_string(&line, Language);
    finish(&line);
}

NATIVE(jboolean, InterruptionChanged)(JNIEnv *env, jobject thiz, jboolean bPause)
{
    Line line = begin(env, "InterruptionChanged");
    add_bool(&line, bPause);
    finish(&line);
    return answer_bool(env, "InterruptionChanged");
}

NATIVE(void, SetSystemInfo)(JNIEnv *env, jobject thiz, jint Brightness, jint MemAvail, jint MemTotal)
{
    Line line = begin(env, "SetSystemInfo");
    add_int(&line, Brightness);
    add_int(&line, MemAvail);
    add_int(&line, MemTotal);
    finish(&line);
}

NATIVE(jboolean, SystemStats)(JNIEnv *env, jobject thiz, jlong MemAvail, jfloat DPIScale)
{
    Line line = begin(env, "SystemStats");
    add_long(&line, MemAvail);
    add_float(&line, DPIScale);
    finish(&line);
    return answer_bool(env, "SystemStats");
}

NATIVE(void, Cleanup)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "Cleanup");
    finish(&line);
}

NATIVE(void, PostInitUpdate)(JNIEnv *env, jobject thiz, jint surfaceWidth, jint surfaceHeight)
{
    Line line = begin(env, "PostInitUpdate");
    add_int(&line, surfaceWidth);
    add_int(&line, surfaceHeight);
    finish(&line);
}

NATIVE(void, KeyPadChange)(JNIEnv *env, jobject thiz, jboolean bKeyboardHidden)
{
    Line line = begin(env, "KeyPadChange");
    add_bool(&line, bKeyboardHidden);
    finish(&line);
}

NATIVE(void, NetworkUpdate)(JNIEnv *env, jobject thiz, jboolean OnWifi, jboolean FullConnectivity)
{
    Line line = begin(env, "NetworkUpdate");
    add_bool(&line, OnWifi);
    add_bool(&line, FullConnectivity);
    finish(&line);
}

NATIVE(jboolean, JoystickButtonEvent)(JNIEnv *env, jobject thiz, jint DeviceId, jint Action, jint KeyCode, jlong Timestamp)
{
    Line line = begin(env, "JoystickButtonEvent");
    add_int(&line, DeviceId);
    add_int(&line, Action);
    add_int(&line, KeyCode);
    add_long(&line, Timestamp);
    finish(&line);
    return answer_bool(env, "JoystickButtonEvent");
}

NATIVE(jboolean, JoystickAxisEvent)(JNIEnv *env, jobject thiz, jint DeviceId, jint Action, jint KeyCode, jfloat Value, jlong Timestamp)
{
    Line line = begin(env, "JoystickAxisEvent");
    add_int(&line, DeviceId);
    add_int(&line, Action);
    add_int(&line, KeyCode);
    add_float(&line, Value);
    add_long(&line, Timestamp);
    finish(&line);
    return answer_bool(env, "JoystickAxisEvent");
}

NATIVE(jboolean, KeyboardEvent)(JNIEnv *env, jobject thiz, jint DeviceId, jint Action, jint KeyCode, jint UnicodeChar)
{
    Line line = begin(env, "KeyboardEvent");
    add_int(&line, DeviceId);
    add_int(&line, Action);
    add_int(&line, KeyCode);
    add_int(&line, UnicodeChar);
    finish(&line);
    return answer_bool(env, "KeyboardEvent");
}

NATIVE(jboolean, InputEvent)(JNIEnv *env, jobject thiz, jint ActionCode, jint X, jint Y, jint PointerId, jlong Timestamp)
{
    Line line = begin(env, "InputEvent");
    add_int(&line, ActionCode);
    add_int(&line, X);
    add_int(&line, Y);
    add_int(&line, PointerId);
    add_long(&line, Timestamp);
    finish(&line);
    return answer_bool(env, "InputEvent");
}

NATIVE(void, KeyboardFinished)(JNIEnv *env, jobject thiz, jstring Text)
{
    Line line = begin(env, "KeyboardFinished");
    add_string(&line, Text);
    finish(&line);
}

/* As an engine does: asks the activity to set EGL up with the engine's default config wishes. */
NATIVE(jboolean, InitEGLCallback)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "InitEGLCallback");
    finish(&line);
    if (!answer_bool(env, "InitEGLCallback")) {
        return JNI_FALSE;
    }
    jclass parmsClass = (*env)->FindClass(env, "com/syrario/wds/MainGameActivity$EGLConfigParms");
    jmethodID ctor = (*env)->GetMethodID(env, parmsClass, "<init>", "(Lcom/syrario/wds/MainGameActivity;)V");
    jobject parms = (*env)->NewObject(env, parmsClass, ctor, thiz);
    jclass activity = (*env)->GetObjectClass(env, thiz);
    jmethodID initEGL = (*env)->GetMethodID(env, activity, "JavaCallback_initEGL", "(Lcom/syrario/wds/MainGameActivity$EGLConfigParms;)Z");
    return (*env)->CallBooleanMethod(env, thiz, initEGL, parms);
}

NATIVE(void, EGLContextRecreated)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "EGLContextRecreated");
    finish(&line);
}

NATIVE(void, HandleBackButtonPressed)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "HandleBackButtonPressed");
    finish(&line);
}

NATIVE(void, AppNonNotificationLaunch)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "AppNonNotificationLaunch");
    finish(&line);
}

NATIVE(void, NotificationLaunchInfo)(JNIEnv *env, jobject thiz, jstring Message, jobjectArray Keys, jobjectArray Params, jboolean bLocalLaunch)
{
    Line line = begin(env, "NotificationLaunchInfo");
    add_string(&line, Message);
    add_strings(&line, Keys);
    add_strings(&line, Params);
    add_bool(&line, bLocalLaunch);
    finish(&line);
}

NATIVE(void, ProcessProductList)(JNIEnv *env, jobject thiz, jint Count, jobjectArray ProductIDs, jobjectArray Titles, jobjectArray Descriptions, jobjectArray Prices)
{
    Line line = begin(env, "ProcessProductList");
    add_int(&line, Count);
    add_strings(&line, ProductIDs);
    add_strings(&line, Titles);
    add_strings(&line, Descriptions);
    add_strings(&line, Prices);
    finish(&line);
}

NATIVE(void, PurchaseComplete)(JNIEnv *env, jobject thiz, jboolean bSuccess, jstring ProductID, jstring OrderID)
{
    Line line = begin(env, "PurchaseComplete");
    add_bool(&line, bSuccess);
    add_string(&line, ProductID);
    add_string(&line, OrderID);
    finish(&line);
}

NATIVE(void, SpecifyExternalZ)(JNIEnv *env, jobject thiz, jstring Options)
{
    Line line = begin(env, "SpecifyExternalZ");
    add_string(&line, Options);
    finish(&line);
}

NATIVE(void, UserLoggedIn)(JNIEnv *env, jobject thiz, jstring UserID, jstring Token)
{
    Line line = begin(env, "UserLoggedIn");
    add_string(&line, UserID);
    add_string(&line, Token);
    finish(&line);
}

NATIVE(void, UserInputDone)(JNIEnv *env, jobject thiz, jstring Value, jstring ExecFunc)
{
    Line line = begin(env, "UserInputDone");
    add_string(&line, Value);
    add_string(&line, ExecFunc);
    finish(&line);
}

NATIVE(void, MovieFinished)(JNIEnv *env, jobject thiz)
{
    Line line = begin(env, "MovieFinished");
    finish(&line);
}

NATIVE(void, UpdatePerformanceSettings)(JNIEnv *env, jclass cls, jint performance, jfloat scale)
{
    Line line = begin(env, "UpdatePerformanceSettings");
    add_int(&line, performance);
    add_float(&line, scale);
    finish(&line);
}

NATIVE(void, ProcessReveiveResponse)(JNIEnv *env, jclass cls, jint HTTPResponseCode, jint RequestSerial, jint Timeout)
{
    Line line = begin(env, "ProcessReveiveResponse");
    add_int(&line, HTTPResponseCode);
    add_int(&line, RequestSerial);
    add_int(&line, Timeout);
    finish(&line);
}

NATIVE(void, ProcessHttpResponse)(JNIEnv *env, jclass cls, jint RequestSerial, jobjectArray Names, jobjectArray Values, jbyteArray Content, jint ResponseCode)
{
    Line line = begin(env, "ProcessHttpResponse");
    add_int(&line, RequestSerial);
    add_strings(&line, Names);
    add_strings(&line, Values);
    add_bytes(&line, Content);
    add_int(&line, ResponseCode);
    finish(&line);
}
