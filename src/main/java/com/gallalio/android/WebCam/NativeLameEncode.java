package com.gallalio.android.WebCam;

/**
 * Native MP3 wrapper with separate encoder and decoder handles; 0 means that side is not open.
 */
public class NativeLameEncode {
    static {
        System.loadLibrary("lame-jni");
    }

    private long encoderHandle = 0L;
    private long decoderHandle = 0L;

    private native long createEncoder(int channelCount, int sampleRate);
    private native byte[] encode(long handle, short[] pcmData, int length);
    private native void destroyEncoder(long handle);
    private native long createDecoder();
    private native byte[] decode(long handle, byte[] mp3Data);
    private native int getSampleRate(long handle);
    private native int getChannelCount(long handle);
    private native void destroyDecoder(long handle);

    public final void initEncoder(int channelCount, int sampleRate) {
        this.encoderHandle = createEncoder(channelCount, sampleRate);
    }

    public final boolean isEncoderOpen() {
        return this.encoderHandle != 0L;
    }

    public final synchronized byte[] encodeFrame(short[] pcmData, int length) {
        byte[] result;
        if (this.encoderHandle == 0L) {
            // null means no encoder is open.
            result = null;
        } else {
            // length counts every sample of the interleaved data.
            result = encode(this.encoderHandle, pcmData, length);
        }
        return result;
    }

    public final synchronized void closeEncoder() {
        if (this.encoderHandle != 0L) {
            destroyEncoder(this.encoderHandle);
        }
        this.encoderHandle = 0L;
    }

    public final void openDecoder() {
        this.decoderHandle = createDecoder();
    }

    public final synchronized byte[] decodeFrame(byte[] mp3Data) {
        byte[] result;
        if (this.decoderHandle == 0L) {
            result = null;
        } else {
            // null also means that no whole frame has arrived yet.
            result = decode(this.decoderHandle, mp3Data);
        }
        return result;
    }

    public final synchronized int getSampleRate() {
        int result;
        if (this.decoderHandle == 0L) {
            // 0 is returned when no decoder is open or no frame is decoded yet; the same holds for
            // the channel count.
            result = 0;
        } else {
            result = getSampleRate(this.decoderHandle);
        }
        return result;
    }

    public final synchronized int getChannelCount() {
        int result;
        if (this.decoderHandle == 0L) {
            result = 0;
        } else {
            result = getChannelCount(this.decoderHandle);
        }
        return result;
    }

    public final synchronized void closeDecoder() {
        if (this.decoderHandle != 0L) {
            destroyDecoder(this.decoderHandle);
        }
        this.decoderHandle = 0L;
    }
}
