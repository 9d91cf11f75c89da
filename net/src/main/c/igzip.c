/*
 * JNI side of net.caltano.nullcordx.natives.compression.jni.NativeIgzip{Deflate,Inflate}:
 * zlib-format compression over ISA-L's igzip, on raw memory addresses of direct buffers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <isa-l/igzip_lib.h>

#define JNI(cls, name) JNICALL Java_net_caltano_nullcordx_natives_compression_jni_##cls##_##name

static const uint32_t LEVEL_BUF_SIZES[] = {
    ISAL_DEF_LVL0_DEFAULT, ISAL_DEF_LVL1_DEFAULT, ISAL_DEF_LVL2_DEFAULT, ISAL_DEF_LVL3_DEFAULT
};

struct deflate_ctx {
    struct isal_zstream stream;
    uint32_t level;
    uint8_t level_buf[];
};

/* igzip knows levels 0 to 3: zlib's 0-2, 3-5, 6-8 and 9 map to them; other values take 6. */
JNIEXPORT jlong JNI(NativeIgzipDeflate, init)(JNIEnv *env, jclass cls, jint level) {
    uint32_t isal_level = (level < 0 || level > 9 ? 6 : level) / 3;
    if (isal_level > ISAL_DEF_MAX_LEVEL) {
        isal_level = ISAL_DEF_MAX_LEVEL;
    }
    struct deflate_ctx *ctx = malloc(sizeof(struct deflate_ctx) + LEVEL_BUF_SIZES[isal_level]);
    if (ctx != NULL) {
        ctx->level = isal_level;
    }
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jlong JNI(NativeIgzipDeflate, close)(JNIEnv *env, jclass cls, jlong ctx) {
    free((void *) (intptr_t) ctx);
    return 0;
}

/* Compresses the whole input in one call. Returns the bytes written, 0 when the output does not
 * fit, or a negative igzip error code. */
JNIEXPORT jint JNI(NativeIgzipDeflate, process)(JNIEnv *env, jclass cls, jlong ctxAddr, jlong src, jint srcLen, jlong dst, jint dstLen) {
    struct deflate_ctx *ctx = (struct deflate_ctx *) (intptr_t) ctxAddr;
    struct isal_zstream *stream = &ctx->stream;
    isal_deflate_stateless_init(stream);
    stream->level = ctx->level;
    stream->level_buf = ctx->level_buf;
    stream->level_buf_size = LEVEL_BUF_SIZES[ctx->level];
    stream->gzip_flag = IGZIP_ZLIB;
    stream->end_of_stream = 1;
    stream->flush = NO_FLUSH;
    stream->next_in = (uint8_t *) (intptr_t) src;
    stream->avail_in = srcLen;
    stream->next_out = (uint8_t *) (intptr_t) dst;
    stream->avail_out = dstLen;
    int result = isal_deflate_stateless(stream);
    if (result == STATELESS_OVERFLOW) {
        return 0;
    }
    return result == COMP_OK ? (jint) stream->total_out : (result < 0 ? result : -1);
}

JNIEXPORT jlong JNI(NativeIgzipInflate, init)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) malloc(sizeof(struct inflate_state));
}

JNIEXPORT jlong JNI(NativeIgzipInflate, close)(JNIEnv *env, jclass cls, jlong ctx) {
    free((void *) (intptr_t) ctx);
    return 0;
}

/* True when the stream inflates to exactly dstLen bytes, false when the size differs;
 * bad or truncated data throws DataFormatException. */
JNIEXPORT jboolean JNI(NativeIgzipInflate, process)(JNIEnv *env, jclass cls, jlong ctx, jlong src, jint srcLen, jlong dst, jint dstLen) {
    struct inflate_state *state = (struct inflate_state *) (intptr_t) ctx;
    isal_inflate_init(state);
    state->crc_flag = ISAL_ZLIB;
    state->next_in = (uint8_t *) (intptr_t) src;
    state->avail_in = srcLen;
    state->next_out = (uint8_t *) (intptr_t) dst;
    state->avail_out = dstLen;
    int result = isal_inflate(state);
    if (result < 0 || (state->block_state != ISAL_BLOCK_FINISH && state->avail_out != 0)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/util/zip/DataFormatException"), "Bad igzip data");
        return JNI_FALSE;
    }
    return state->block_state == ISAL_BLOCK_FINISH && state->avail_out == 0;
}
