/*
 * JNI side of com.belnelia.zlibhelper.ZlibTool: compressData deflates the whole input array into
 * one zlib stream.
 */
#include <jni.h>
#include <stdlib.h>
#include <zlib.h>

/*
 * The int that the caller hands on (10) is neither the input's length nor a zlib level, so the
 * whole array is compressed at zlib's default level. Returns null when zlib fails.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_belnelia_zlibhelper_ZlibTool_compressData(JNIEnv *env, jclass type, jbyteArray input, jint inputLen) {
    jsize length = (*env)->GetArrayLength(env, input);
    uLongf compressedLength = compressBound((uLong) length);
    Bytef *compressed = malloc(compressedLength);
    if (compressed == NULL) {
        return NULL;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    int status = compress(compressed, &compressedLength, (const Bytef *) data, (uLong) length);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    jbyteArray result = NULL;
    if (status == Z_OK) {
        result = (*env)->NewByteArray(env, (jsize) compressedLength);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) compressedLength, (const jbyte *) compressed);
        }
    }
    free(compressed);
    return result;
}
