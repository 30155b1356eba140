package com.gallalio.android.WirelessMIC;

import org.robolectric.shadows.ShadowAudioRecord;

/** A 440 Hz tone for the shadow microphone, and the check of it in decoded PCM. */
final class Tone {
    /** Feeds the microphone a 440 Hz tone at 48 kHz; each read is delivered after 100 ms, as a device would. */
    static void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 48000));
                return size;
            }
        });
    }

    /** The frequency of 16-bit little-endian mono PCM, from its rising zero crossings (the first 4096 samples skipped). */
    static double frequency(byte[] pcm, int rate) {
        int crossings = 0, samples = pcm.length / 2 - 4096;
        for (int i = 4097; i < pcm.length / 2; i++) {
            short prev = (short) (pcm[2 * i - 2] & 0xff | pcm[2 * i - 1] << 8), cur = (short) (pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
            if (prev < 0 && cur >= 0) crossings++;
        }
        return crossings * (double) rate / samples;
    }
}
