/*
 * JNI side of net.caltano.nullcordx.natives.compression.jni.NativeLibdeflate{Deflate,Inflate}:
 * zlib-format compression over libdeflate, on raw memory addresses of direct buffers.
 */
#include <jni.h>
#include <stdint.h>
#include <libdeflate.h>

#define JNI(cls, name) JNICALL Java_net_caltano_nullcordx_natives_compression_jni_##cls##_##name

/* libdeflate knows levels 0 to 12; other values take zlib's default, 6. */
JNIEXPORT jlong JNI(NativeLibdeflateDeflate, init)(JNIEnv *env, jclass cls, jint level) {
    return (jlong) (intptr_t) libdeflate_alloc_compressor(level < 0 || level > 12 ? 6 : level);
}

JNIEXPORT jlong JNI(NativeLibdeflateDeflate, close)(JNIEnv *env, jclass cls, jlong ctx) {
    libdeflate_free_compressor((struct libdeflate_compressor *) (intptr_t) ctx);
    return 0;
}

/* Returns the bytes written, or 0 when the output does not fit. */
JNIEXPORT jint JNI(NativeLibdeflateDeflate, process)(JNIEnv *env, jclass cls, jlong ctx, jlong src, jint srcLen, jlong dst, jint dstLen) {
    return (jint) libdeflate_zlib_compress((struct libdeflate_compressor *) (intptr_t) ctx,
            (const void *) (intptr_t) src, srcLen, (void *) (intptr_t) dst, dstLen);
}

JNIEXPORT jlong JNI(NativeLibdeflateInflate, init)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) libdeflate_alloc_decompressor();
}

JNIEXPORT jlong JNI(NativeLibdeflateInflate, close)(JNIEnv *env, jclass cls, jlong ctx) {
    libdeflate_free_decompressor((struct libdeflate_decompressor *) (intptr_t) ctx);
    return 0;
}

/* True when the stream inflates to exactly dstLen bytes, false when the size differs;
 * bad data throws DataFormatException. */
JNIEXPORT jboolean JNI(NativeLibdeflateInflate, process)(JNIEnv *env, jclass cls, jlong ctx, jlong src, jint srcLen, jlong dst, jint dstLen) {
    enum libdeflate_result result = libdeflate_zlib_decompress((struct libdeflate_decompressor *) (intptr_t) ctx,
            (const void *) (intptr_t) src, srcLen, (void *) (intptr_t) dst, dstLen, NULL);
    if (result == LIBDEFLATE_BAD_DATA) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/util/zip/DataFormatException"), "Bad libdeflate data");
    }
    return result == LIBDEFLATE_SUCCESS;
}
