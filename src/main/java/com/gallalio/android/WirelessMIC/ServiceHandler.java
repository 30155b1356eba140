/*
 * Delivers audio-thread messages to the server on the handler's thread, and keeps only a weak
 * reference to the server.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler {
    final WeakReference serviceRef;

    ServiceHandler(HttpAudioServer httpAudioServer) {
        this.serviceRef = new WeakReference(httpAudioServer);
    }

    @Override
    public final void handleMessage(Message message) {
        HttpAudioServer httpAudioServer = (HttpAudioServer) this.serviceRef.get();
        switch (message.what) {
            case 0:
                // Only message 0 is acted on: it reaches the listener's onPlaybackError when the
                // server, the listener reference and the listener all still exist, and is dropped
                // otherwise.
                if (!(httpAudioServer == null || httpAudioServer.listener == null || httpAudioServer.listener.get() == null)) {
                    ((PlaybackListener) httpAudioServer.listener.get()).onPlaybackError();
                    break;
                }
        }
    }
}
