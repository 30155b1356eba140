/*
 * Timer-thread task that sends a message with what code 1 to the activity's helper handler,
 * leaving the clock update to that handler.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Message;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
	private final PlayerActivity activity;

	RefreshTimerTask(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Message uiMessage = new Message();
		uiMessage.what = 1; // Update timer
		activity.helper.sendMessage(uiMessage);
	}
}
