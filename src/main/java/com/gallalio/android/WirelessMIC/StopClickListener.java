/*
 * Stop button handler that releases the player's media resources first and then closes the player
 * activity.
 */
package com.gallalio.android.WirelessMIC;

import android.view.View;

final class StopClickListener implements View.OnClickListener {
    final RecPlayer player;

    StopClickListener(final RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void onClick(final View view) {
        this.player.releasePlayer();
        this.player.finish();
    }
}
