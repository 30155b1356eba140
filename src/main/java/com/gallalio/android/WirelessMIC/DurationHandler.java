/*
 * Handler that adds one to the player's elapsed-seconds counter and redraws its time label for
 * each message with what code 1, such as those RefreshTimerTask sends.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class DurationHandler extends Handler {
	/**
	 * Held weakly so queued messages do not keep a closed activity in memory; once the reference
	 * is cleared, a tick does nothing.
	 */
	private final WeakReference activityRef;

	DurationHandler(PlayerActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
    public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			final PlayerActivity activity = (PlayerActivity) activityRef.get();
			if (activity == null) {
				return;
			}
			activity.elapsedSeconds++;
			activity.infoText.setText(PlayerActivity.formatTime(activity.elapsedSeconds));
		}
		super.handleMessage(msg);
	}
}
