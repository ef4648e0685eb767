/*
 * Stand-in for the vendor's native mesh network layer (the library behind
 * com.telvevel.moble.mobleNative), built for the host by the build (pom.xml) as libmoble.
 * It does no network-layer crypto (no encryption, obfuscation or NID checks): a received PDU
 * goes as it is to the network layer's client, an outgoing PDU as it is to the proxy link.
 */
#include <jni.h>

static jobject status(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, "com/telvevel/moble/mobleStatus");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "Lcom/telvevel/moble/mobleStatus;");
    return (*env)->GetStaticObjectField(env, cls, field);
}

/* a(network, device, packet): a received network PDU -> network.mClient.newPacket(packet). */
JNIEXPORT jobject JNICALL
Java_com_telvevel_moble_mobleNative_a(JNIEnv *env, jclass cls, jobject network, jobject device, jobject packet)
{
    jclass layer = (*env)->GetObjectClass(env, network);
    jfieldID field = (*env)->GetFieldID(env, layer, "mClient", "Lcom/telvevel/moble/mobleLayerNetwork$callback;");
    jobject client = (*env)->GetObjectField(env, network, field);
    if (client == NULL) return status(env, "FAIL");
    jclass callback = (*env)->FindClass(env, "com/telvevel/moble/mobleLayerNetwork$callback");
    jmethodID newPacket = (*env)->GetMethodID(env, callback, "newPacket", "(Lcom/telvevel/moble/moblePacket;)V");
    (*env)->CallVoidMethod(env, client, newPacket, packet);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return status(env, "SUCCESS");
}

/* b(network, packet): a PDU to send -> moblePal.getInstance().sendPacket(packet). */
JNIEXPORT void JNICALL
Java_com_telvevel_moble_mobleNative_b(JNIEnv *env, jclass cls, jobject network, jobject packet)
{
    jclass pal = (*env)->FindClass(env, "com/telvevel/moble/moblePal");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, pal, "getInstance", "()Lcom/telvevel/moble/moblePal;");
    jobject instance = (*env)->CallStaticObjectMethod(env, pal, getInstance);
    jmethodID sendPacket = (*env)->GetMethodID(env, pal, "sendPacket",
            "(Lcom/telvevel/moble/moblePacket;)Lcom/telvevel/moble/mobleStatus;");
    (*env)->CallObjectMethod(env, instance, sendPacket, packet);
}
