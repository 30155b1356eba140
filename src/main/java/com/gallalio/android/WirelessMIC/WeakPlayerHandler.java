package com.gallalio.android.WirelessMIC;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Handler that holds its MicPlayer weakly and dispatches player messages. Code 0 passes arg1 to
 * the listener as a state and code 1 passes arg1 as a volume. Code 2 reconnects to /audio.opus on
 * the same host and port.
 */
final class WeakPlayerHandler extends Handler {
	private final WeakReference playerRef;

	WeakPlayerHandler(MicPlayer player) {
		playerRef = new WeakReference(player);
	}

	@Override
    public final void handleMessage(Message msg) {
		MicPlayer player = (MicPlayer) playerRef.get();
		if (player == null)
			return;

		switch (msg.what) {
		case 0:
			if (player.listenerRef != null && player.listenerRef.get() != null)
				((StreamListener) player.listenerRef.get()).setState(
						msg.arg1);
			break;
		case 1:
			if (player.listenerRef != null && player.listenerRef.get() != null) {
				((StreamListener) player.listenerRef.get()).setVolume(
						msg.arg1);
			}
			break;
		case 2:
			if (player.url != null && !player.url.endsWith("audio.opus")) {
				try {
					URL url = new URL(player.url);
					int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
					player.connect("http://" + url.getHost() + ":" + port
							+ "/audio.opus", player.user, player.passwd);
				} catch (Exception e) {
				}
			}
			break;
		}
	}
}
