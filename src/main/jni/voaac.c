/*
 * JNI side of com.gallalio.android.Encoder.AacEncoder over libvo-aacenc: 16-bit PCM in,
 * ADTS AAC frames appended to a file. PCM is buffered to whole frames of 1024 samples per channel.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

typedef struct {
    VO_AUDIO_CODECAPI api;
    VO_MEM_OPERATOR mem;
    VO_HANDLE codec;
    FILE *file;
    int frameBytes;
    int used;
    unsigned char pcm[1024 * 2 * 2];
    unsigned char out[8192];
} AacState;

static void encodeFrame(AacState *s)
{
    VO_CODECBUFFER in, out;
    VO_AUDIO_OUTPUTINFO info;
    in.Buffer = s->pcm;
    in.Length = s->frameBytes;
    s->api.SetInputData(s->codec, &in);
    out.Buffer = s->out;
    out.Length = sizeof(s->out);
    while (s->api.GetOutputData(s->codec, &out, &info) == VO_ERR_NONE) {
        fwrite(s->out, 1, out.Length, s->file);
        out.Length = sizeof(s->out);
    }
    s->used = 0;
}

static void feed(AacState *s, const unsigned char *data, int length)
{
    while (length > 0) {
        int n = s->frameBytes - s->used;
        if (n > length)
            n = length;
        memcpy(s->pcm + s->used, data, n);
        s->used += n;
        data += n;
        length -= n;
        if (s->used == s->frameBytes)
            encodeFrame(s);
    }
    fflush(s->file);
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_Encoder_AacEncoder_init(JNIEnv *env, jobject obj,
        jint bitRate, jint channels, jint sampleRate, jint bits, jstring path)
{
    AacState *s = calloc(1, sizeof(AacState));
    VO_CODEC_INIT_USERDATA user;
    AACENC_PARAM param;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    s->file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    s->mem.Alloc = cmnMemAlloc;
    s->mem.Free = cmnMemFree;
    s->mem.Set = cmnMemSet;
    s->mem.Copy = cmnMemCopy;
    s->mem.Check = cmnMemCheck;
    s->mem.Compare = cmnMemCompare;
    s->mem.Move = cmnMemMove;
    user.memflag = VO_IMF_USERMEMOPERATOR;
    user.memData = &s->mem;
    param.sampleRate = sampleRate;
    /* above 6 bits per sample the library picks a rate of its own and writes broken frames */
    param.bitRate = bitRate > sampleRate * 6 * channels ? sampleRate * 6 * channels : bitRate;
    param.nChannels = channels;
    param.adtsUsed = 1;
    voGetAACEncAPI(&s->api);
    if (s->file == NULL || s->api.Init(&s->codec, VO_AUDIO_CodingAAC, &user) != VO_ERR_NONE
            || s->api.SetParam(s->codec, VO_PID_AAC_ENCPARAM, &param) != VO_ERR_NONE) {
        if (s->codec != NULL)
            s->api.Uninit(s->codec);
        if (s->file != NULL)
            fclose(s->file);
        free(s);
        return 0;
    }
    s->frameBytes = 1024 * channels * 2;
    return (jlong)(size_t)s;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_Encoder_AacEncoder_encode__J_3BI(JNIEnv *env, jobject obj,
        jlong handle, jbyteArray data, jint length)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    feed((AacState *)(size_t)handle, (unsigned char *)bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_Encoder_AacEncoder_encode__J_3SI(JNIEnv *env, jobject obj,
        jlong handle, jshortArray data, jint length)
{
    jshort *shorts = (*env)->GetShortArrayElements(env, data, NULL);
    feed((AacState *)(size_t)handle, (unsigned char *)shorts, length * 2);
    (*env)->ReleaseShortArrayElements(env, data, shorts, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_Encoder_AacEncoder_uninit(JNIEnv *env, jobject obj, jlong handle)
{
    AacState *s = (AacState *)(size_t)handle;
    if (s->used > 0) {
        memset(s->pcm + s->used, 0, s->frameBytes - s->used);
        encodeFrame(s);
    }
    s->api.Uninit(s->codec);
    fclose(s->file);
    free(s);
}
