/*
 * A MediaPlayer that records when it has been prepared and forwards prepare, error and completion
 * events to the attached RecPlayer.
 */
package com.gallalio.android.WirelessMIC;

import android.media.MediaPlayer;

final class PreparedPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
    com.gallalio.android.WirelessMIC.RecPlayer player;
    boolean prepared = false;

    PreparedPlayer() {
    }

    PreparedPlayer(final byte unused) {
        this();
    }

    /**
     * This must be called before preparing, because it installs the listener that sets the
     * prepared flag.
     */
    public final void attachPlayer(final com.gallalio.android.WirelessMIC.RecPlayer player) {
        this.player = player;
        this.setOnPreparedListener(this);
        this.setOnErrorListener(this.player);
        this.setOnCompletionListener(this.player);
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        // The flag is set before forwarding, so RecPlayer already sees it as true in its own
        // onPrepared.
        this.prepared = true;
        this.player.onPrepared(mediaPlayer);
    }
}
