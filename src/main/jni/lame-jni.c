/*
 * JNI side of com.gallalio.android.WebCam.NativeLameEncode over libmp3lame: interleaved 16-bit
 * PCM to MP3 bytes (lame_encode_buffer*), and any chunk of an MP3 stream back to interleaved
 * 16-bit PCM (hip_decode1_headers), the decoder state kept across calls.
 */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

typedef struct {
    hip_t hip;
    int rate;
    int channels;
} Mp3Dec;

JNIEXPORT jlong JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_createEncoder(JNIEnv *env, jobject obj,
        jint channels, jint sampleRate)
{
    lame_t lame = lame_init();
    lame_set_num_channels(lame, channels);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_out_samplerate(lame, sampleRate);
    lame_set_bWriteVbrTag(lame, 0);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        return 0;
    }
    return (jlong)(size_t)lame;
}

/* length counts all samples of pcm, both channels of stereo input included. */
JNIEXPORT jbyteArray JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_encode(JNIEnv *env, jobject obj,
        jlong handle, jshortArray pcm, jint length)
{
    lame_t lame = (lame_t)(size_t)handle;
    int channels = lame_get_num_channels(lame);
    int samples = length / channels;
    int size = samples * 5 / 4 + 7200, bytes;
    unsigned char *mp3 = malloc(size);
    jbyteArray result;
    jshort *data = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (channels == 2)
        bytes = lame_encode_buffer_interleaved(lame, data, samples, mp3, size);
    else
        bytes = lame_encode_buffer(lame, data, data, samples, mp3, size);
    (*env)->ReleaseShortArrayElements(env, pcm, data, JNI_ABORT);
    if (bytes < 0)
        bytes = 0;
    result = (*env)->NewByteArray(env, bytes);
    (*env)->SetByteArrayRegion(env, result, 0, bytes, (jbyte *)mp3);
    free(mp3);
    return result;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_destroyEncoder(JNIEnv *env, jobject obj,
        jlong handle)
{
    lame_close((lame_t)(size_t)handle);
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_createDecoder(JNIEnv *env, jobject obj)
{
    Mp3Dec *d = calloc(1, sizeof(Mp3Dec));
    d->hip = hip_decode_init();
    return (jlong)(size_t)d;
}

/* Decodes every whole frame buffered so far; null when none is ready. */
JNIEXPORT jbyteArray JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_decode(JNIEnv *env, jobject obj,
        jlong handle, jbyteArray data)
{
    Mp3Dec *d = (Mp3Dec *)(size_t)handle;
    int length = (*env)->GetArrayLength(env, data), n, i, outLen = 0;
    short left[1152], right[1152], *out = NULL;
    mp3data_struct info;
    jbyteArray result;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    n = hip_decode1_headers(d->hip, (unsigned char *)bytes, length, left, right, &info);
    if (n == 0) /* the frame that new data completes may only come out on the next call */
        n = hip_decode1_headers(d->hip, (unsigned char *)bytes, 0, left, right, &info);
    while (n > 0) {
        d->rate = info.samplerate;
        d->channels = info.stereo;
        out = realloc(out, (outLen + n * d->channels) * sizeof(short));
        for (i = 0; i < n; i++) {
            out[outLen++] = left[i];
            if (d->channels == 2)
                out[outLen++] = right[i];
        }
        n = hip_decode1_headers(d->hip, (unsigned char *)bytes, 0, left, right, &info);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (outLen == 0)
        return NULL;
    result = (*env)->NewByteArray(env, outLen * 2);
    (*env)->SetByteArrayRegion(env, result, 0, outLen * 2, (jbyte *)out);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_getSampleRate(JNIEnv *env, jobject obj,
        jlong handle)
{
    return ((Mp3Dec *)(size_t)handle)->rate;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_getChannelCount(JNIEnv *env, jobject obj,
        jlong handle)
{
    return ((Mp3Dec *)(size_t)handle)->channels;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_WebCam_NativeLameEncode_destroyDecoder(JNIEnv *env, jobject obj,
        jlong handle)
{
    Mp3Dec *d = (Mp3Dec *)(size_t)handle;
    hip_decode_exit(d->hip);
    free(d);
}
