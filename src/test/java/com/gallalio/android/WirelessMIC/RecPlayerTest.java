/*
 * Checks RecPlayer, which plays one recording file. open registers a 10-second duration for the
 * URI with ShadowMediaPlayer, builds the activity with that URI as data and "audio" as type, and
 * idles the main looper so the player prepares and starts. The single test walks the play/pause
 * button, media keys, the seek bar, audio focus, both ways out, and sharing through a content URI.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecPlayerTest {
    /** Opens RecPlayer on a recording of 10 s that the media player stand-in knows, and lets it prepare. */
    static RecPlayer open(Uri uri) {
        // Registered before the activity is built, so the shadow player knows a duration for this
        // source when it prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        RecPlayer player = Robolectric.buildActivity(RecPlayer.class, new Intent().setDataAndType(uri, "audio")).setup().get();
        // Runs the posted preparation, after which playback has started.
        ShadowLooper.idleMainLooper();
        return player;
    }

    static void key(RecPlayer player, int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void playsARecordingWithItsControls() throws Exception {
        File file = new File(PlayerActivity.getRecordsDir(), "WMIC_2026-01-02.03.04.05.aac");
        // mkdirs returns true only when it creates the folder, so the records dir must not exist
        // yet.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(file);
        RecPlayer player = open(uri);
        assertTrue(player.player.isPlaying());
        assertEquals(file.getName(), player.titleText.getText().toString()); // no MediaStore row
        assertEquals(View.VISIBLE, player.findViewById(R.id.controllers).getVisibility());
        // The seek bar's range is the 10000 ms duration.
        assertEquals(10000, player.seekBar.getMax());

        player.findViewById(R.id.play_pause).performClick();
        assertFalse(player.player.isPlaying());
        player.findViewById(R.id.play_pause).performClick();
        assertTrue(player.player.isPlaying());
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.player.isPlaying());
        int at = player.seekBar.getProgress();
        // Sent straight to the seek bar; the seek reaches the player only after the looper runs.
        player.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        assertEquals(at + 500, player.player.getCurrentPosition()); // a key moves it a 20th
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.player.isPlaying());


        // Takes the listener from the last focus request so focus loss and regain can be
        // simulated.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the gain below resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.player.isPlaying());

        player.findViewById(R.id.disconnect_button).performClick();
        assertNull(player.player);
        assertTrue(player.isFinishing());

        // A fresh player for the Back key path, since the one before was finished.
        player = open(uri);
        key(player, KeyEvent.KEYCODE_BACK);
        assertNull(player.player);
        assertTrue(player.isFinishing());

        player = open(uri);
        player.findViewById(R.id.share_button).performClick();
        // Share starts a chooser; the real send intent is its EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND + " " + shared, send.getAction() + " " + send.getData());
        assertEquals("content", shared.getScheme()); // a file: URI would stop the app when it leaves it
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider's row gives the display name and then the size; the file holds 3 bytes.
        try (Cursor row = player.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getName() + " 3", row.getString(0) + " " + row.getLong(1)); // name and size
        }
    }
}
