/*
 * Pauses and resumes the player activity's MediaPlayer as audio focus changes. The wasPlaying flag
 * records whether playback was interrupted, so a later gain can resume it, and the play button is
 * refreshed afterwards.
 */
package com.gallalio.android.WirelessMIC;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final com.gallalio.android.WirelessMIC.RecPlayer player;

    AudioFocusListener(final com.gallalio.android.WirelessMIC.RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {
        // With no player left, focus is given up and the button is not refreshed.
        if (this.player.player == null) {
            this.player.audioManager.abandonAudioFocus(this);
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                // Resumes only if a transient loss paused playback; the flag is cleared first so
                // that one gain resumes once.
                if (this.player.wasPlaying) {
                    this.player.wasPlaying = false;
                    this.player.play();
                    break;
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                // Ducking is treated like a transient loss, so playback pauses rather than playing
                // at a lower volume.
                if (!this.player.player.isPlaying()) break;
                this.player.wasPlaying = true;
                this.player.player.pause();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                // A permanent loss pauses without setting the flag, so regaining focus does not
                // restart playback.
                this.player.wasPlaying = false;
                this.player.player.pause();
                break;
            }
        }
        this.player.updatePlayButton();
    }
}
