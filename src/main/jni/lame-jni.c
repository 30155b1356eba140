/*
 * JNI side of com.gallalio.android.WebCam.NativeLameEncode over libmp3lame: interleaved 16-bit
 * PCM to MP3 bytes (lame_encode_buffer*), and any chunk of an MP3 stream back to interleaved
 * 16-bit PCM (hip_decode1_headers) from its first real frame on, the decoder state kept across calls.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

typedef struct {
    hip_t hip;
    int rate;
    int channels;
    int synced;             /* set once the input is known to start at a real frame */
    unsigned char *pending; /* input kept while looking for that frame */
    int pendingLength;
} Mp3Dec;

/* The length of the Layer III frame whose header starts at h, 0 if h holds no such header. */
static int frameLength(const unsigned char *h)
{
    static const int bitrates[2][15] = {
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},    /* MPEG 2 and 2.5 */
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320} /* MPEG 1 */
    };
    static const int rates[3] = {44100, 48000, 32000};
    int version = (h[1] >> 3) & 3, bitrate = h[2] >> 4, rate = (h[2] >> 2) & 3;
    if (h[0] != 0xff || (h[1] & 0xe0) != 0xe0 || version == 1 || ((h[1] >> 1) & 3) != 1
            || bitrate == 0 || bitrate == 15 || rate == 3)
        return 0;
    /* MPEG 1 (version 3) has 1152 samples a frame; MPEG 2 (2) and 2.5 (0) have 576 at a half and a quarter rate */
    return (version == 3 ? 144 : 72) * 1000 * bitrates[version == 3][bitrate] / (rates[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2))
            + ((h[2] >> 1) & 1);
}

/*
 * A stream joined late starts anywhere in a frame, and hip may lock onto a false header in the
 * audio data. Until then, input is kept up to a Layer III header that is followed, at the length
 * it gives, by a header of the same version, layer and sample rate. Returns where that frame
 * starts in d->pending, or -1 while it is not found yet.
 */
static int findFirstFrame(Mp3Dec *d, const unsigned char *data, int length)
{
    int i, frame;
    d->pending = realloc(d->pending, d->pendingLength + length);
    memcpy(d->pending + d->pendingLength, data, length);
    d->pendingLength += length;
    for (i = 0; i + 4 <= d->pendingLength; i++) {
        unsigned char *h = d->pending + i;
        if ((frame = frameLength(h)) == 0)
            continue;
        if (i + frame + 4 > d->pendingLength)
            break; /* the next header has not arrived yet */
        if (frameLength(h + frame) && (h[frame + 1] & 0xfe) == (h[1] & 0xfe) && (h[frame + 2] & 0x0c) == (h[2] & 0x0c))
            return i;
    }
    memmove(d->pending, d->pending + i, d->pendingLength - i);
    d->pendingLength -= i;
    return -1;
}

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
    unsigned char *input = (unsigned char *)bytes;
    if (!d->synced) {
        if ((n = findFirstFrame(d, input, length)) < 0) {
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            return NULL;
        }
        d->synced = 1;
        input = d->pending + n;
        length = d->pendingLength - n;
    }
    n = hip_decode1_headers(d->hip, input, length, left, right, &info);
    if (n == 0) /* the frame that new data completes may only come out on the next call */
        n = hip_decode1_headers(d->hip, input, 0, left, right, &info);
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
    free(d->pending);
    d->pending = NULL;
    d->pendingLength = 0;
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
    free(d->pending);
    free(d);
}
