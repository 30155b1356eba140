/*
 * Connects the seek bar to the player. Only user drags seek the MediaPlayer, and the seeking flag,
 * set between touch start and touch stop, keeps ProgressUpdater from moving the bar during a drag.
 */
package com.gallalio.android.WirelessMIC;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final RecPlayer player;

    SeekBarListener(final RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress changes made in code, such as those from ProgressUpdater, must not seek.
        if (!fromUser) {
        }
        else if (this.player.player == null) {
        }
        else {
            this.player.player.seekTo(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        this.player.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        this.player.seeking = false;
    }
}
