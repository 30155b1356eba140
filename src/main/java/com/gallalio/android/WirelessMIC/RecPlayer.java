/*
 * Plays one recorded audio file given as the intent's data URI through a PreparedPlayer that
 * survives configuration changes via getLastNonConfigurationInstance. A new player is prepared
 * asynchronously; onPrepared starts it, and initPlayback shows the seek bar and controls, takes
 * transient audio focus and posts a ProgressUpdater on the handler. Buttons and media keys share
 * play() and updatePlayButton, which clears pending handler posts whenever playback is not
 * running. releasePlayer drops those posts, releases the player and gives up focus; it runs on
 * destroy, on the stop and back keys and when the user leaves. Only file URIs stay open: onCreate
 * queries MediaStore for that path's title and artist, and finishes for any other scheme.
 */
package com.gallalio.android.WirelessMIC;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class RecPlayer extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	boolean seeking = false;
    boolean wasPlaying;

    PreparedPlayer player;
    AudioManager audioManager;
    Uri mediaUri;
    Handler handler;

    private TextView subtitleText;

    TextView titleText, artistText;
    SeekBar seekBar;
    /**
     * Length reported by the player; 0 leaves the seek bar's maximum and visibility as the layout
     * set them.
     */
    int duration;
    private AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioFocusListener(this);

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);

    final void releasePlayer() {
        // Removes every pending ProgressUpdater so none runs against a released player.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (player != null) {
            player.release();
            // Set to null so onKeyDown and playPauseClicked can tell the player is gone; focus is
            // abandoned only when a player existed.
            player = null;

            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private void initPlayback() {
        ((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);

        duration = player.getDuration();
        if (duration != 0) {
            seekBar.setMax(duration);
            seekBar.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the duration is unknown.
        seekBar.setOnSeekBarChangeListener(seekListener);

        subtitleText.setVisibility(View.GONE);
        findViewById(R.id.controllers).setVisibility(View.VISIBLE);

        audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // First progress update 200 ms after playback is set up.
        handler.postDelayed(new ProgressUpdater(this), 200);

        updatePlayButton();
    }

    /**
     * Requests focus before every start and reposts the progress update, which updatePlayButton
     * cancels whenever playback stops.
     */
    final void play() {
        audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        player.start();
        handler.postDelayed(new ProgressUpdater(this), 200);
    }

    final void updatePlayButton() {
        ImageButton button = (ImageButton) findViewById(R.id.play_pause);

        if (button != null) {
            if (player.isPlaying()) {
                button.setImageResource(R.drawable.ic_pause);
            } else {
                button.setImageResource(R.drawable.ic_play);
                // Stopping or pausing also stops the progress posts; play() starts them again.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    public final void updateLabels() {
        CharSequence title = titleText.getText();
        CharSequence artist = artistText.getText();

        // An empty title falls back to the last URI segment, e.g. ".../Records/WMIC_1.aac" shows
        // "WMIC_1.aac".
        if (TextUtils.isEmpty(title)) {
            titleText.setText(mediaUri.getLastPathSegment());
        }

        // The artist line is shown only when it has text.
        if (TextUtils.isEmpty(artist)) {
            artistText.setVisibility(View.GONE);
        } else {
            artistText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Fills the seek bar to the end and switches the button to play, which also clears the
        // progress posts.
        seekBar.setProgress(duration);
        updatePlayButton();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent or no data URI there is nothing to play, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }

        mediaUri = intent.getData();
        if (mediaUri == null) {
            finish();
            return;
        }

        String scheme = mediaUri.getScheme();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.rec_player);
        Button share_button = (Button)findViewById(R.id.share_button);
        Button disconnect_button = (Button)findViewById(R.id.disconnect_button);
        share_button.setOnClickListener(new ShareRecordingClickListener(this));
        disconnect_button.setOnClickListener(new StopClickListener(this));

        titleText = (TextView) findViewById(R.id.line1);
        artistText = (TextView) findViewById(R.id.line2);

        subtitleText = (TextView) findViewById(R.id.subtitle);
        subtitleText.setVisibility(View.GONE);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        handler = new Handler();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // A player kept from a configuration change is reattached; if it is already prepared,
        // playback setup runs at once, otherwise the pending onPrepared call does it.
        player = (PreparedPlayer) getLastNonConfigurationInstance();
        if (player == null) {
            player = new PreparedPlayer();
            player.attachPlayer(this);

            // If the source cannot be set or preparation cannot start, the screen closes.
            try {
                player.setDataSource(this, mediaUri);
                player.prepareAsync();
            } catch (Exception e) {
                Log.d("RecPlayer", "Failed to open file: " + e);
                finish();
                return;
            }
        } else {
            player.attachPlayer(this);
            if (player.prepared) {
                initPlayback();
            }
        }

        AsyncQueryHandler queryHandler = new AudioQueryHandler(this, getContentResolver());

        // Only file URIs are looked up and kept open; any other scheme finishes here, and
        // onDestroy then releases the player created above.
        if (scheme.equals("file")) {
            String path = mediaUri.getPath();
            // Selects the MediaStore row whose DATA column equals the path, passed as a bound
            // argument.
            queryHandler.startQuery(0, null,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST
                    },
                    MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
            return;
        }

        finish();
    }

    @Override
    public void onDestroy() {
        releasePlayer();

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        finish();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once the player is released, keys get default handling.
        if (player == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    play();
                }

                updatePlayButton();
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (player.isPlaying()) {
                    player.pause();
                }

                updatePlayButton();
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                play();
                updatePlayButton();
                return true;
            }

            // Next, previous, fast-forward and rewind are consumed with no action, so they never
            // reach default handling.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_STOP: {
                releasePlayer();
                finish();
                return true;
            }

            // Back releases the player before finishing instead of using default handling.
            case KeyEvent.KEYCODE_BACK: {
                releasePlayer();
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A preparation that completes after the screen began closing is ignored.
        if (isFinishing()) {
            return;
        }

        // Adopts the prepared instance as the current player.
        player = (PreparedPlayer) mediaPlayer;

        updateLabels();

        player.start();

        initPlayback();
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving the screen releases the player and closes it, so playback does not continue in
        // the background.
        releasePlayer();
        finish();
        super.onUserLeaveHint();
    }

    public void playPauseClicked(View view) {
        // Clicks after the player has been released do nothing.
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.pause();
        } else {
            play();
        }

        updatePlayButton();
    }
}
