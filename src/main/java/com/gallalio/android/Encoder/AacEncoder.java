/*
 * Wraps a native encoder, loaded from the library in the static block, behind a long handle. open
 * creates it for the given path, sample rate and channel count with a fixed 64000 bit rate and 16
 * bits per sample. The encode methods pass buffers on only while the handle is non-zero, and close
 * releases the encoder and zeroes the handle.
 */
package com.gallalio.android.Encoder;

public class AacEncoder {
    static {
        System.loadLibrary("voaac");
    }

    /**
     * Zero means no native encoder. open stores init's result directly, so a failed init also
     * leaves zero.
     */
    private long handle = 0L;
    private String filePath;

    private native long init(int bitRate, int channelCount, int sampleRate, int bits, String path);
    private native void encode(long handle, byte[] audioData, int length);
    private native void encode(long handle, short[] audioData, int length);
    private native void uninit(long handle);

    public final synchronized boolean isInitialized() {
        return handle != 0;
    }

    public final boolean open(String path, int sampleRate, int channelCount) {
        filePath = path;
        handle = init(64000, channelCount, sampleRate, 16, filePath);
        return handle != 0;
    }

    public final synchronized void close() {
        if (handle != 0L) {
            uninit(handle);
            handle = 0L;
        }
    }

    public final synchronized void encodeBytes(byte[] audioData, int length) {
        if (handle != 0L) {
            encode(handle, audioData, length);
        }
    }

    public final synchronized void encodeShorts(short[] audioData, int length) {
        if (handle != 0L) {
            encode(handle, audioData, length);
        }
    }
}
