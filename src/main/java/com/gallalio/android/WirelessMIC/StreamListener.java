/*
 * Callback interface through which the player reports connection state codes, PCM audio data and
 * volume values.
 */
package com.gallalio.android.WirelessMIC;

public interface StreamListener {
    void setState(int done);

    void onAudioData(byte[] pcm);

    void setVolume(int vol);
}
