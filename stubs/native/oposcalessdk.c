/*
 * Stand-in for the scale vendor's native library liboposcalessdk.so, which ValneVex.ScalesOS.ScalesSDK
 * loads. Only the natives the OPO scale path calls: Open opens the device (raw mode when it is a
 * terminal), ReadThread runs a reader that hands every line the device sends ("status,net,gross")
 * to ScalesSDK.OPO_OnOPOModule, Tare/Zero send "T"/"Z" lines and report 1 when written, Close
 * stops the reader and closes the device.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static JavaVM *vm;
static jclass module;
static jmethodID onModule;
static int fd = -1;
static volatile int running;
static pthread_t reader;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_SetModuleCallBack(JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jclass c = (*env)->FindClass(env, n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    onModule = (*env)->GetStaticMethodID(env, c, "OPO_OnOPOModule", "(Ljava/lang/String;)V");
    if (onModule == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    module = (*env)->NewGlobalRef(env, c);
    return 1;
}

static void report(JNIEnv *env, const char *line) {
    if (module == NULL) return;
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, module, onModule, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, s);
}

static void *readLoop(void *arg) {
    JNIEnv *env;
    char line[256], buf[64];
    int len = 0;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    while (running) {
        struct pollfd p = {fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(fd, buf, sizeof buf);
        if (n <= 0) break;
        for (ssize_t i = 0; i < n; i++) {
            if (buf[i] == '\n' || buf[i] == '\r') {
                line[len] = 0;
                if (len > 0) report(env, line);
                len = 0;
            } else if (len < (int) sizeof line - 1) {
                line[len++] = buf[i];
            }
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stopReader(void) {
    if (running) {
        running = 0;
        pthread_join(reader, NULL);
    }
}

JNIEXPORT void JNICALL Java_ValneVex_ScalesOS_ScalesSDK_ReadThread(JNIEnv *env, jclass cls, jboolean enable) {
    pthread_mutex_lock(&lock);
    if (enable && !running && fd >= 0) {
        running = 1;
        if (pthread_create(&reader, NULL, readLoop, NULL) != 0) running = 0;
    } else if (!enable) {
        stopReader();
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Open(JNIEnv *env, jclass cls, jstring devName) {
    const char *path = (*env)->GetStringUTFChars(env, devName, NULL);
    pthread_mutex_lock(&lock);
    stopReader();
    if (fd >= 0) close(fd);
    fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, devName, path);
    struct termios t;
    if (fd >= 0 && tcgetattr(fd, &t) == 0) {
        cfmakeraw(&t);
        tcsetattr(fd, TCSANOW, &t);
    }
    pthread_mutex_unlock(&lock);
    return fd >= 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_SetAutoMode(JNIEnv *env, jclass cls) {
    return fd >= 0 ? 1 : 0;
}

static jint sendLine(const char *cmd) {
    if (fd < 0) return 0;
    return write(fd, cmd, strlen(cmd)) == (ssize_t) strlen(cmd) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Tare(JNIEnv *env, jobject self) {
    return sendLine("T\n");
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Zero(JNIEnv *env, jobject self) {
    return sendLine("Z\n");
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Close(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stopReader();
    int wasOpen = fd >= 0;
    if (wasOpen) close(fd);
    fd = -1;
    pthread_mutex_unlock(&lock);
    return wasOpen;
}
