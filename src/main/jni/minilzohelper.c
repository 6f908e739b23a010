/*
 * JNI side of com.obraren.minilzohelper.MinilzoTool: compressStrings takes blocks as hex text and
 * answers, block for block, the LZO1X-1 compression of their bytes as lower-case hex text.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lzo/lzo1x.h>

static int hexDigit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return 0;
}

/* One block: hex in, hex of its LZO1X-1 compression out; NULL when memory runs out. */
static jstring compressHex(JNIEnv *env, jstring hexText, lzo_voidp workMemory) {
    static const char digits[] = "0123456789abcdef";
    const char *hex = (*env)->GetStringUTFChars(env, hexText, NULL);
    lzo_uint length = strlen(hex) / 2;
    unsigned char *data = malloc(length + 1);
    unsigned char *compressed = malloc(length + length / 16 + 64 + 3);
    lzo_uint compressedLength = 0;
    char *out = NULL;
    jstring result = NULL;
    if (data != NULL && compressed != NULL) {
        for (lzo_uint i = 0; i < length; i++) {
            data[i] = (unsigned char) (hexDigit(hex[2 * i]) << 4 | hexDigit(hex[2 * i + 1]));
        }
        if (lzo1x_1_compress(data, length, compressed, &compressedLength, workMemory) == LZO_E_OK) {
            out = malloc(2 * compressedLength + 1);
        }
    }
    (*env)->ReleaseStringUTFChars(env, hexText, hex);
    if (out != NULL) {
        for (lzo_uint i = 0; i < compressedLength; i++) {
            out[2 * i] = digits[compressed[i] >> 4];
            out[2 * i + 1] = digits[compressed[i] & 0xF];
        }
        out[2 * compressedLength] = '\0';
        result = (*env)->NewStringUTF(env, out);
    }
    free(out);
    free(compressed);
    free(data);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_obraren_minilzohelper_MinilzoTool_compressStrings(JNIEnv *env, jobject self, jobjectArray strings) {
    if (lzo_init() != LZO_E_OK) {
        return NULL;
    }
    jsize count = (*env)->GetArrayLength(env, strings);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    lzo_voidp workMemory = malloc(LZO1X_1_MEM_COMPRESS);
    if (result == NULL || workMemory == NULL) {
        free(workMemory);
        return NULL;
    }
    for (jsize i = 0; i < count; i++) {
        jstring block = (jstring) (*env)->GetObjectArrayElement(env, strings, i);
        jstring compressed = compressHex(env, block, workMemory);
        (*env)->SetObjectArrayElement(env, result, i, compressed);
        (*env)->DeleteLocalRef(env, compressed);
        (*env)->DeleteLocalRef(env, block);
    }
    free(workMemory);
    return result;
}
