/*
 * JNI side of com.gallalio.android.OggOpus.NativeOggOpus over libopus and libogg.
 * Encoder: 16-bit PCM in 20 ms Opus packets, returned as flushed Ogg pages; the OpusHead and
 * OpusTags pages are kept for listeners that join later.
 * Decoder: any chunk of an Ogg Opus stream in, the 16-bit PCM decoded so far out.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>
#include <ogg/ogg.h>

typedef struct {
    OpusEncoder *enc;
    ogg_stream_state os;
    int channels;
    int frame;
    int used;
    int scale;
    ogg_int64_t granule;
    ogg_int64_t packetno;
    unsigned char *header;
    int headerLen;
    opus_int16 pcm[960 * 2];
} OpusEnc;

typedef struct {
    ogg_sync_state oy;
    ogg_stream_state os;
    int streamOpen;
    OpusDecoder *dec;
    int rate;
    int channels;
} OpusDec;

static void append(unsigned char **buf, int *len, const void *data, int n)
{
    *buf = realloc(*buf, *len + n);
    memcpy(*buf + *len, data, n);
    *len += n;
}

static void flushPages(ogg_stream_state *os, unsigned char **buf, int *len)
{
    ogg_page og;
    while (ogg_stream_flush(os, &og) != 0) {
        append(buf, len, og.header, og.header_len);
        append(buf, len, og.body, og.body_len);
    }
}

static void packetIn(OpusEnc *e, unsigned char *data, int bytes, int bos)
{
    ogg_packet op;
    op.packet = data;
    op.bytes = bytes;
    op.b_o_s = bos;
    op.e_o_s = 0;
    op.granulepos = e->granule;
    op.packetno = e->packetno++;
    ogg_stream_packetin(&e->os, &op);
}

static jbyteArray toArray(JNIEnv *env, unsigned char *buf, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)buf);
    free(buf);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_initEncoder(JNIEnv *env, jobject obj,
        jint sampleRate, jint channels)
{
    int err, lookahead = 0;
    const char *vendor = opus_get_version_string();
    int vendorLen = strlen(vendor);
    unsigned char head[19] = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 0};
    unsigned char *tags;
    OpusEnc *e;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, OPUS_APPLICATION_AUDIO, &err);
    if (enc == NULL)
        return 0;
    e = calloc(1, sizeof(OpusEnc));
    e->enc = enc;
    e->channels = channels;
    e->frame = sampleRate / 50;
    e->scale = 48000 / sampleRate;
    opus_encoder_ctl(enc, OPUS_GET_LOOKAHEAD(&lookahead));
    lookahead *= e->scale;
    head[9] = channels;
    head[10] = lookahead & 0xff;
    head[11] = lookahead >> 8;
    head[12] = sampleRate & 0xff;
    head[13] = (sampleRate >> 8) & 0xff;
    head[14] = (sampleRate >> 16) & 0xff;
    head[15] = (sampleRate >> 24) & 0xff;
    ogg_stream_init(&e->os, rand());
    packetIn(e, head, 19, 1);
    flushPages(&e->os, &e->header, &e->headerLen);
    tags = malloc(16 + vendorLen);
    memcpy(tags, "OpusTags", 8);
    tags[8] = vendorLen & 0xff;
    tags[9] = (vendorLen >> 8) & 0xff;
    tags[10] = tags[11] = 0;
    memcpy(tags + 12, vendor, vendorLen);
    memset(tags + 12 + vendorLen, 0, 4);
    packetIn(e, tags, 16 + vendorLen, 0);
    free(tags);
    flushPages(&e->os, &e->header, &e->headerLen);
    return (jlong)(size_t)e;
}

JNIEXPORT jbyteArray JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_encode(JNIEnv *env, jobject obj,
        jlong handle, jshortArray pcm, jint length)
{
    OpusEnc *e = (OpusEnc *)(size_t)handle;
    unsigned char *pages = NULL, packet[4000];
    int pagesLen = 0, i, bytes;
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (i = 0; i < length; i++) {
        e->pcm[e->used++] = samples[i];
        if (e->used == e->frame * e->channels) {
            e->used = 0;
            bytes = opus_encode(e->enc, e->pcm, e->frame, packet, sizeof(packet));
            if (bytes > 0) {
                e->granule += e->frame * e->scale;
                packetIn(e, packet, bytes, 0);
            }
        }
    }
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    flushPages(&e->os, &pages, &pagesLen);
    return toArray(env, pages, pagesLen);
}

JNIEXPORT jbyteArray JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_getOggHeader(JNIEnv *env, jobject obj,
        jlong handle)
{
    OpusEnc *e = (OpusEnc *)(size_t)handle;
    jbyteArray result;
    if (e == NULL)
        return NULL;
    result = (*env)->NewByteArray(env, e->headerLen);
    (*env)->SetByteArrayRegion(env, result, 0, e->headerLen, (jbyte *)e->header);
    return result;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_destroyEncoder(JNIEnv *env, jobject obj,
        jlong handle)
{
    OpusEnc *e = (OpusEnc *)(size_t)handle;
    opus_encoder_destroy(e->enc);
    ogg_stream_clear(&e->os);
    free(e->header);
    free(e);
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_initDecoder(JNIEnv *env, jobject obj)
{
    OpusDec *d = calloc(1, sizeof(OpusDec));
    ogg_sync_init(&d->oy);
    return (jlong)(size_t)d;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_destroyDecoder(JNIEnv *env, jobject obj,
        jlong handle)
{
    OpusDec *d = (OpusDec *)(size_t)handle;
    if (d->dec != NULL)
        opus_decoder_destroy(d->dec);
    if (d->streamOpen)
        ogg_stream_clear(&d->os);
    ogg_sync_clear(&d->oy);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_getSampleRate(JNIEnv *env, jobject obj,
        jlong handle)
{
    return ((OpusDec *)(size_t)handle)->rate;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_getChannelCount(JNIEnv *env, jobject obj,
        jlong handle)
{
    return ((OpusDec *)(size_t)handle)->channels;
}

/* maxPcmSize caps the samples per channel of one packet; every packet of the chunk is decoded. */
JNIEXPORT jbyteArray JNICALL Java_com_gallalio_android_OggOpus_NativeOggOpus_decode(JNIEnv *env, jobject obj,
        jlong handle, jbyteArray data, jint maxPcmSize)
{
    OpusDec *d = (OpusDec *)(size_t)handle;
    int length = (*env)->GetArrayLength(env, data), err, n;
    unsigned char *out = NULL;
    int outLen = 0;
    opus_int16 *pcm = malloc(maxPcmSize * 2 * sizeof(opus_int16));
    ogg_page og;
    ogg_packet op;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)ogg_sync_buffer(&d->oy, length));
    ogg_sync_wrote(&d->oy, length);
    while (ogg_sync_pageout(&d->oy, &og) == 1) {
        if (!d->streamOpen) {
            if (!ogg_page_bos(&og))
                continue;
            ogg_stream_init(&d->os, ogg_page_serialno(&og));
            d->streamOpen = 1;
        }
        ogg_stream_pagein(&d->os, &og);
        /* -1 marks a gap in the page sequence: decoding goes on with the next packet. */
        while ((n = ogg_stream_packetout(&d->os, &op)) != 0) {
            if (n < 0 || (op.bytes >= 8 && memcmp(op.packet, "OpusTags", 8) == 0))
                continue;
            if (op.bytes >= 19 && memcmp(op.packet, "OpusHead", 8) == 0) {
                if (d->dec == NULL) {
                    d->channels = op.packet[9];
                    d->rate = op.packet[12] | op.packet[13] << 8 | op.packet[14] << 16 | op.packet[15] << 24;
                    d->dec = opus_decoder_create(d->rate, d->channels, &err);
                }
            } else if (d->dec != NULL) {
                n = opus_decode(d->dec, op.packet, op.bytes, pcm, maxPcmSize, 0);
                if (n > 0)
                    append(&out, &outLen, pcm, n * d->channels * 2);
            }
        }
    }
    free(pcm);
    return toArray(env, out, outLen);
}
