/*
 * Self-rescheduling task that moves the seek bar to the player's position every 200 ms. It skips
 * the update while the user is dragging or while the duration is zero.
 */
package com.gallalio.android.WirelessMIC;

final class ProgressUpdater implements Runnable {
    final com.gallalio.android.WirelessMIC.RecPlayer player;

    ProgressUpdater(final com.gallalio.android.WirelessMIC.RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void run() {
        if (this.player.player != null && !this.player.seeking && this.player.duration != 0) {
            this.player.seekBar.setProgress(this.player.player.getCurrentPosition());
        }
        // Clearing pending callbacks first keeps a single update chain alive on the handler.
        this.player.handler.removeCallbacksAndMessages(null);
        this.player.handler.postDelayed(new ProgressUpdater(this.player), 200L);
    }
}
