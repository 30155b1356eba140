/*
 * Keeps two independent native handles, one for an encoder and one for a decoder, and each is
 * opened, used and released separately. To encode, call openEncoder, then encodePcm for each
 * buffer and getHeader, then releaseEncoder. To decode, call openDecoder, then decodePacket and
 * the format getters, then closeDecoder. A zero handle marks a side as not open; encodePcm,
 * decodePacket and the two getters then return null or 0 instead of calling native code.
 */
package com.gallalio.android.OggOpus;

public class NativeOggOpus {
    static {
        System.loadLibrary("opus-jni");
    }

    /**
     * Zero whenever no encoder is open; encodePcm returns null in that state.
     */
    private long encoderHandle = 0L;
    private long decoderHandle = 0L;

    private native long initEncoder(int sampleRate, int channelCount);
    private native byte[] encode(long handle, short[] pcmData, int length);
    private native void destroyEncoder(long handle);
    private native long initDecoder();
    private native void destroyDecoder(long handle);
    private native int getSampleRate(long handle);
    private native int getChannelCount(long handle);
    private native byte[] decode(long handle, byte[] opusData, int maxPcmSize);
    private native byte[] getOggHeader(long handle);

    public final void openEncoder(int sampleRate, int channelCount) {
        this.encoderHandle = initEncoder(sampleRate, channelCount);
    }

    public final synchronized void releaseEncoder() {
        if (this.encoderHandle != 0L) {
            destroyEncoder(this.encoderHandle);
        }
        // The reset sits outside the check, so the handle is zero after any release and a repeated
        // release never destroys the same native object twice.
        this.encoderHandle = 0L;
    }

    public final boolean isEncoderActive() {
        return this.encoderHandle != 0L;
    }

    public final synchronized byte[] encodePcm(short[] pcmData, int length) {
        byte[] result;
        if (this.encoderHandle == 0L) {
            result = null;
        } else {
            result = encode(this.encoderHandle, pcmData, length);
        }
        return result;
    }

    public final synchronized byte[] getHeader() {
        return getOggHeader(this.encoderHandle);
    }

    public final void openDecoder() {
        this.decoderHandle = initDecoder();
    }

    public final synchronized void closeDecoder() {
        if (this.decoderHandle != 0L) {
            destroyDecoder(this.decoderHandle);
        }
        this.decoderHandle = 0L;
    }

    public final synchronized int getDecoderSampleRate() {
        int result;
        if (this.decoderHandle == 0L) {
            result = 0;
        } else {
            result = getSampleRate(this.decoderHandle);
        }
        return result;
    }

    public final synchronized int getDecoderChannelCount() {
        int result;
        if (this.decoderHandle == 0L) {
            result = 0;
        } else {
            result = getChannelCount(this.decoderHandle);
        }
        return result;
    }

    public final synchronized byte[] decodePacket(byte[] opusData) {
        byte[] result;
        if (this.decoderHandle == 0L) {
            result = null;
        } else {
            // 4096 is passed as maxPcmSize, the limit the native decoder gets for the PCM output
            // of one packet.
            result = decode(this.decoderHandle, opusData, 4096);
        }
        return result;
    }
}
