#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_resampler.h>

#define MAX_HANDLES 4096

typedef struct {
    void *state;
    SpeexBits bits;
    int frameSize;
} Codec;

static Codec *codecs[MAX_HANDLES];

static jint store(Codec *c)
{
    for (int i = 0; i < MAX_HANDLES; i++)
        if (__sync_bool_compare_and_swap(&codecs[i], NULL, c))
            return i;
    return -1;
}

static Codec *take(jint handle)
{
    Codec *c = codecs[handle];
    codecs[handle] = NULL;
    return c;
}

JNIEXPORT jint JNICALL Java_com_gardelia_speexjni_SpeexEncoder_allocate(JNIEnv *env, jclass cls, jint band, jint quality)
{
    Codec *c = calloc(1, sizeof(Codec));
    c->state = speex_encoder_init(speex_lib_get_mode(band));
    speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frameSize);
    speex_bits_init(&c->bits);
    return store(c);
}

JNIEXPORT void JNICALL Java_com_gardelia_speexjni_SpeexEncoder_deallocate(JNIEnv *env, jclass cls, jint handle)
{
    Codec *c = take(handle);
    speex_bits_destroy(&c->bits);
    speex_encoder_destroy(c->state);
    free(c);
}

JNIEXPORT jint JNICALL Java_com_gardelia_speexjni_SpeexEncoder_getFrameSize(JNIEnv *env, jclass cls, jint handle)
{
    return codecs[handle]->frameSize;
}

JNIEXPORT jbyteArray JNICALL Java_com_gardelia_speexjni_SpeexEncoder_encode(JNIEnv *env, jclass cls, jint handle, jshortArray pcm)
{
    Codec *c = codecs[handle];
    spx_int16_t in[c->frameSize];
    char out[2000];
    jsize len = (*env)->GetArrayLength(env, pcm);
    memset(in, 0, sizeof(in));
    (*env)->GetShortArrayRegion(env, pcm, 0, len < c->frameSize ? len : c->frameSize, in);
    speex_bits_reset(&c->bits);
    speex_encode_int(c->state, in, &c->bits);
    int n = speex_bits_write(&c->bits, out, sizeof(out));
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_gardelia_speexjni_SpeexDecoder_allocate(JNIEnv *env, jclass cls, jint band)
{
    Codec *c = calloc(1, sizeof(Codec));
    c->state = speex_decoder_init(speex_lib_get_mode(band));
    speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frameSize);
    speex_bits_init(&c->bits);
    return store(c);
}

JNIEXPORT void JNICALL Java_com_gardelia_speexjni_SpeexDecoder_deallocate(JNIEnv *env, jclass cls, jint handle)
{
    Codec *c = take(handle);
    speex_bits_destroy(&c->bits);
    speex_decoder_destroy(c->state);
    free(c);
}

JNIEXPORT jshortArray JNICALL Java_com_gardelia_speexjni_SpeexDecoder_decode(JNIEnv *env, jclass cls, jint handle, jbyteArray encoded)
{
    Codec *c = codecs[handle];
    spx_int16_t out[c->frameSize];
    jsize len = (*env)->GetArrayLength(env, encoded);
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    speex_bits_read_from(&c->bits, (char *) in, len);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    speex_decode_int(c->state, &c->bits, out);
    jshortArray result = (*env)->NewShortArray(env, c->frameSize);
    (*env)->SetShortArrayRegion(env, result, 0, c->frameSize, out);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_valravio_media_PcmUtil_allocate(JNIEnv *env, jclass cls, jint inRate, jint outRate)
{
    int err;
    return (jlong) (intptr_t) speex_resampler_init(1, inRate, outRate, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
}

JNIEXPORT void JNICALL Java_com_valravio_media_PcmUtil_deallocate(JNIEnv *env, jclass cls, jlong address)
{
    speex_resampler_destroy((SpeexResamplerState *) (intptr_t) address);
}

JNIEXPORT jshortArray JNICALL Java_com_valravio_media_PcmUtil_resample(JNIEnv *env, jclass cls, jlong address, jshortArray rawData, jint inRate, jint outRate, jfloat gain)
{
    SpeexResamplerState *st = (SpeexResamplerState *) (intptr_t) address;
    spx_uint32_t inLen = (*env)->GetArrayLength(env, rawData);
    spx_uint32_t outLen = (spx_uint32_t) ((int64_t) inLen * outRate / inRate) + 16;
    spx_int16_t *in = malloc((inLen + 1) * sizeof(spx_int16_t));
    spx_int16_t *out = malloc(outLen * sizeof(spx_int16_t));
    (*env)->GetShortArrayRegion(env, rawData, 0, inLen, in);
    speex_resampler_set_rate(st, inRate, outRate);
    speex_resampler_process_int(st, 0, in, &inLen, out, &outLen);
    for (spx_uint32_t i = 0; i < outLen; i++) {
        float v = out[i] * gain;
        out[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (spx_int16_t) v;
    }
    jshortArray result = (*env)->NewShortArray(env, outLen);
    (*env)->SetShortArrayRegion(env, result, 0, outLen, out);
    free(in);
    free(out);
    return result;
}
