/*
 * Stand-in for libmosh, the native mosh client (mosh's own C++ network and terminal code built with the NDK) that
 * com.valmenex.terminal.transport.mosh.MoshClient loads with System.loadLibrary("mosh"); no registry serves it.
 * It speaks no mosh protocol: init() keeps the server's address, UDP port and session key that the app got from
 * mosh-server over SSH, start() writes one line to the terminal naming the server and port it was handed, typed
 * input and resizes are dropped, stop() and dispose() end it. The build compiles it into target/libmosh.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct client {
    char host[256];
    int port;
    char key[64];
};

static jfieldID client_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mClient", "J");
}

static struct client *get_client(JNIEnv *env, jobject self)
{
    return (struct client *) (intptr_t) (*env)->GetLongField(env, self, client_field(env, self));
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_init(
        JNIEnv *env, jobject self, jstring host, jint port, jstring key, jint width, jint height)
{
    struct client *client = calloc(1, sizeof(struct client));
    const char *chars = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(client->host, sizeof(client->host), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, host, chars);
    chars = (*env)->GetStringUTFChars(env, key, NULL);
    snprintf(client->key, sizeof(client->key), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, key, chars);
    client->port = port;
    (*env)->SetLongField(env, self, client_field(env, self), (jlong) (intptr_t) client);
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_start(JNIEnv *env, jobject self)
{
    struct client *client = get_client(env, self);
    if (client == NULL) return;
    char line[400];
    int length = snprintf(line, sizeof(line),
            "mosh stand-in: %s port %d\r\n", client->host, client->port);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) line);
    jmethodID onReceived = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onReceived", "([B)V");
    (*env)->CallVoidMethod(env, self, onReceived, bytes);
    (*env)->DeleteLocalRef(env, bytes);
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_stop(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_dispose(JNIEnv *env, jobject self)
{
    free(get_client(env, self));
    (*env)->SetLongField(env, self, client_field(env, self), 0);
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_resize(JNIEnv *env, jobject self, jint width, jint height)
{
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_mosh_MoshClient_send(JNIEnv *env, jobject self, jbyteArray bytes)
{
}
