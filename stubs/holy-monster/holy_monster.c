/*
 * Stands in for libholy-monster.so, the card-reader maker's native library, which can't be had here.
 *
 * Each reader call drives the controller it is handed (SppController / UsbController: open, write, read,
 * close; NfcController: open, transceive, close) and reports through OnGetDataListener.onGetData:
 * 0 and the device's answer, or a negative HolyReader.RESULT_* code. Both ways a message is a frame:
 * a 2-byte big-endian length, then that many bytes. A command frame holds an operation byte and the
 * command text; the answer frame holds what the device read (a card record, its ID, an APDU answer,
 * a SIM's SN and ICCID).
 * GetSerAppVer sends the request JSON as one line to the version server at (appName, appVersion) =
 * (address, port) over TCP and reports what the server sends back before it closes.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include "com_drarito_IdReader_utils_ReadCardUtils.h" /* written by javac -h */

#define RESULT_CARD_DISCONNECT (-1)
#define RESULT_NETWORK_TIMEOUT (-2)
#define RESULT_DEVICE_NOFIND (-3)

enum { OP_READ_CARD = 1, OP_DEVICE_ID, OP_APDU, OP_ICCID_SN, OP_WRITE_SIM };

static void report(JNIEnv *env, jobject callback, jint state, const char *data, jsize len)
{
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (bytes == NULL) return;
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
    jmethodID onGetData = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onGetData", "(I[B)V");
    if (onGetData != NULL) (*env)->CallVoidMethod(env, callback, onGetData, state, bytes);
}

/* a Java exception from a controller counts as a failed step */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* fills dst with n bytes from a stream controller's read([B)I; 0 when all came */
static int read_full(JNIEnv *env, jobject ctl, char *dst, int n)
{
    jmethodID read = method(env, ctl, "read", "([B)I");
    for (int got = 0; got < n;) {
        jbyteArray buf = (*env)->NewByteArray(env, n - got);
        jint r = (*env)->CallIntMethod(env, ctl, read, buf);
        if (failed(env) || r <= 0 || r > n - got) return -1;
        (*env)->GetByteArrayRegion(env, buf, 0, r, (jbyte *) dst + got);
        (*env)->DeleteLocalRef(env, buf);
        got += r;
    }
    return 0;
}

static int frame_len(const char *header)
{
    return ((unsigned char) header[0] << 8) | (unsigned char) header[1];
}

/* one command to the device and its answer, reported to callback */
static void exchange(JNIEnv *env, jobject ctl, int nfc, int op, jstring arg, jobject callback)
{
    const char *text = arg != NULL ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
    int cmd_len = 1 + (int) strlen(text), n = -1;
    char *cmd = malloc(cmd_len + 2), *answer = NULL;
    cmd[0] = (char) (cmd_len >> 8);
    cmd[1] = (char) cmd_len;
    cmd[2] = (char) op;
    memcpy(cmd + 3, text, cmd_len - 1);
    if (arg != NULL) (*env)->ReleaseStringUTFChars(env, arg, text);
    jbyteArray command = (*env)->NewByteArray(env, cmd_len + 2);
    (*env)->SetByteArrayRegion(env, command, 0, cmd_len + 2, (jbyte *) cmd);
    free(cmd);

    jboolean opened = (*env)->CallBooleanMethod(env, ctl, method(env, ctl, "open", "()Z"));
    if (failed(env) || !opened) {
        report(env, callback, RESULT_DEVICE_NOFIND, NULL, 0);
        return;
    }
    if (nfc) {
        jbyteArray reply = (*env)->CallObjectMethod(env, ctl, method(env, ctl, "transceive", "([B)[B"), command);
        jsize got = failed(env) || reply == NULL ? 0 : (*env)->GetArrayLength(env, reply);
        if (got >= 2) {
            answer = malloc(got);
            (*env)->GetByteArrayRegion(env, reply, 0, got, (jbyte *) answer);
            n = frame_len(answer);
            if (n > got - 2) n = -1;
            else memmove(answer, answer + 2, n);
        }
    } else {
        jint sent = (*env)->CallIntMethod(env, ctl, method(env, ctl, "write", "([B)I"), command);
        char header[2];
        if (!failed(env) && sent == cmd_len + 2 && read_full(env, ctl, header, 2) == 0) {
            n = frame_len(header);
            answer = malloc(n + 1);
            if (read_full(env, ctl, answer, n) != 0) n = -1;
        }
    }
    (*env)->CallBooleanMethod(env, ctl, method(env, ctl, "close", "()Z"));
    failed(env);
    if (n < 0) report(env, callback, RESULT_CARD_DISCONNECT, NULL, 0);
    else report(env, callback, 0, answer, n);
    free(answer);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_startReading__Ljava_lang_String_2ILjava_lang_String_2Lcom_drarito_IdReader_controller_SppController_2ILcom_drarito_IdReader_OnGetDataListener_2
  (JNIEnv *env, jobject self, jstring appName, jint appVersion, jstring appJson, jobject ctl, jint deviceType, jobject callback)
{
    exchange(env, ctl, 0, OP_READ_CARD, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_startReading__Ljava_lang_String_2ILjava_lang_String_2Lcom_drarito_IdReader_controller_NfcController_2Lcom_drarito_IdReader_OnGetDataListener_2
  (JNIEnv *env, jobject self, jstring appName, jint appVersion, jstring appJson, jobject ctl, jobject callback)
{
    exchange(env, ctl, 1, OP_READ_CARD, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_startReading__Ljava_lang_String_2ILjava_lang_String_2Lcom_drarito_IdReader_controller_UsbController_2Lcom_drarito_IdReader_OnGetDataListener_2
  (JNIEnv *env, jobject self, jstring appName, jint appVersion, jstring appJson, jobject ctl, jobject callback)
{
    exchange(env, ctl, 0, OP_READ_CARD, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_getDeviceId
  (JNIEnv *env, jobject self, jobject ctl, jobject callback)
{
    exchange(env, ctl, 0, OP_DEVICE_ID, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_ExecuteAPDU
  (JNIEnv *env, jobject self, jstring command, jobject ctl, jobject callback)
{
    exchange(env, ctl, 0, OP_APDU, command, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_GetSimIccidSn
  (JNIEnv *env, jobject self, jobject ctl, jobject callback)
{
    exchange(env, ctl, 0, OP_ICCID_SN, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_WriteSimCard
  (JNIEnv *env, jobject self, jstring command, jobject ctl, jobject callback)
{
    exchange(env, ctl, 0, OP_WRITE_SIM, command, callback);
}

JNIEXPORT void JNICALL Java_com_drarito_IdReader_utils_ReadCardUtils_GetSerAppVer
  (JNIEnv *env, jobject self, jstring appName, jint appVersion, jstring appJson, jobject callback)
{
    char port[16], answer[256];
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *addr = NULL;
    struct timeval timeout = { 5, 0 };
    int fd = -1, n = 0, r;
    snprintf(port, sizeof port, "%d", (int) appVersion);
    const char *host = (*env)->GetStringUTFChars(env, appName, NULL);
    if (getaddrinfo(host, port, &hints, &addr) == 0) {
        fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(addr);
    }
    (*env)->ReleaseStringUTFChars(env, appName, host);
    if (fd >= 0) {
        const char *json = (*env)->GetStringUTFChars(env, appJson, NULL);
        int ok = write(fd, json, strlen(json)) == (ssize_t) strlen(json) && write(fd, "\n", 1) == 1;
        (*env)->ReleaseStringUTFChars(env, appJson, json);
        while (ok && n < (int) sizeof answer && (r = read(fd, answer + n, sizeof answer - n)) > 0) n += r;
        close(fd);
        if (ok && n > 0) {
            report(env, callback, 0, answer, n);
            return;
        }
    }
    report(env, callback, RESULT_NETWORK_TIMEOUT, NULL, 0);
}
