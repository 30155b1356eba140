/*
 * Click handler that stops the player's stream connection and then finishes the PlayerActivity, so
 * closing the screen also ends the connection.
 */
package com.gallalio.android.WirelessMIC;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private final PlayerActivity activity;

	CloseClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void onClick(final View v) {
        activity.streamer.stopConnection();
		activity.finish();
	}
}
