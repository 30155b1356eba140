/*
 * Callbacks a listener receives for client status, service state and playback errors.
 */
package com.gallalio.android.WirelessMIC;

public interface PlaybackListener {
    void onClientStatus(String name, boolean state);

    void onServiceState(boolean state);

    void onPlaybackError();
}
