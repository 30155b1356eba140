/*
 * Drives PlayerActivity against the app's own server, started in the same test. startServer builds
 * ServerActivity with the tone-fed microphone and clicks its main button, and play builds a
 * PlayerActivity from an intent carrying title, url, user and password. Both add their controllers
 * to started, players at the front, so tearDown destroys players before the server. The speaker
 * listener copies audio written to the shadow AudioTrack into played for pitch checks, and
 * adtsFrames walks recorded and uploaded AAC files frame by frame.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Environment;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WebCam.RecordButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String BASE = "http://127.0.0.1:8081";
    /**
     * Controllers to destroy after each test; play() inserts at index 0 so each player goes before
     * the server it streams from.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Filled by the speaker callback under its own lock and reset between URLs in the playback
     * test.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    AudioFormat format;
    /**
     * Keeps the format of the latest write and appends only while fewer than 96000 bytes are held;
     * a write that starts below the limit is kept whole, so the size can end above 96000.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, f) -> {
        synchronized (played) {
            format = f;
            if (played.size() < 96000) played.write(data, 0, data.length);
        }
    };

    /** Starts the app's server from ServerActivity's main button, the microphone fed the tone. */
    static ActivityController<ServerActivity> startServer(List<ActivityController<?>> started) {
        Tone.feedMicrophone();
        // Granted before the activity is built, so setup runs with microphone access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ServerActivity> server = Robolectric.buildActivity(ServerActivity.class).setup();
        started.add(server);
        server.get().findViewById(R.id.buttonMain).performClick();
        // The click starts the server at once, with no looper idling needed before the check.
        assertTrue(server.get().server.isRunning());
        return server;
    }

    /** Counts the ADTS frames of an AAC file that holds nothing else. */
    static int adtsFrames(File file) throws Exception {
        byte[] aac = Files.readAllBytes(file.toPath());
        int frames = 0, at = 0;
        // An ADTS header is at least 7 bytes, so the loop runs only while bytes at through at + 6
        // exist.
        for (; at + 6 < aac.length; frames++) {
            // The first 12 bits of every frame must be the sync value 0xfff.
            assertEquals(0xfff, (aac[at] & 0xff) << 4 | (aac[at + 1] & 0xf0) >> 4);
            // The 13-bit frame length is the 2 low bits of byte 3, all of byte 4 and the top 3
            // bits of byte 5; for example bytes 0x00, 0x2E, 0x20 give 0 << 11 | 46 << 3 | 1 = 369.
            at += (aac[at + 3] & 3) << 11 | (aac[at + 4] & 0xff) << 3 | (aac[at + 5] & 0xe0) >> 5;
        }
        // The last frame must end exactly at the end of the file, so trailing or cut-off data
        // fails.
        assertEquals(aac.length, at);
        return frames;
    }

    /**
     * Builds and sets up a player for url with the title Desk and the user admin; the password is
     * a parameter so a test can send a wrong one.
     */
    PlayerActivity play(String url, String passwd) {
        Intent intent = new Intent().putExtra("title", "Desk").putExtra("url", url)
                .putExtra("user", "admin").putExtra("passwd", passwd);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        started.add(0, player);
        return player.get();
    }

    @After
    public void tearDown() {
        // Players stand first in the list, so they are destroyed before the server they connect
        // to.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Both /audio.mp3 and the root URL play, and the speaker must receive 96000 bytes near 440 Hz
     * at the track's own sample rate.
     */
    @Test
    public void playsTheServersMp3AndOpusStreams() throws Exception {
        startServer(started);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioTrack.addAudioDataListener(speaker);
        for (String url : new String[]{BASE + "/audio.mp3", BASE + "/"}) {
            PlayerActivity player = play(url, "admin");
            HttpResult.waitFor(() -> played.size() >= 96000);
            // Ogg is used only for the root URL; /audio.mp3 stays on MP3.
            assertEquals(!url.endsWith(".mp3"), player.streamer.useOgg);
            assertEquals(440, Tone.frequency(played.toByteArray(), format.getSampleRate()), 10);
            assertTrue(player.findViewById(R.id.play_button).isEnabled());
            TextView elapsed = player.findViewById(R.id.info_text);
            // The elapsed time must show between one and nine seconds of playback.
            HttpResult.waitFor(() -> elapsed.getText().toString().matches("00:00:0[1-9]"));
            player.findViewById(R.id.disconnect_button).performClick();
            // Disconnect finishes the player without any looper idling.
            assertTrue(player.isFinishing());
            played.reset();
        }
    }

    /**
     * Each failure ends the player with its own toast: HTML with a 200, a 401 for a wrong
     * password, and a refused connection on port 1.
     */
    @Test
    public void probeAnswersByStatusAndContentType() throws Exception {
        startServer(started);
        String[][] cases = {
                {BASE + "/index", "admin", "tip_disconnected2"}, // 200 but text/html
                {BASE + "/audio.mp3", "wrong", "tip_connecting2"}, // 401
                {"http://127.0.0.1:1/audio.mp3", "admin", "tip_connectfailed2"}}; // nothing listens
        for (String[] c : cases) {
            PlayerActivity player = play(c[0], c[1]);
            HttpResult.waitFor(player::isFinishing);
            // The toast text is looked up by resource name so that the table can hold names as
            // strings.
            int toast = player.getResources().getIdentifier(c[2], "string", player.getPackageName());
            assertEquals(player.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        // 404 on an Opus URL: the player asks for the MP3 next to it
        PlayerActivity player = play(BASE + "/old/audio.opus", "admin");
        // A 404 on an .opus URL switches the streamer to audio.mp3 in the same folder, and the
        // player keeps running.
        HttpResult.waitFor(() -> player.streamer.url.equals(BASE + "/old/audio.mp3"));
        assertFalse(player.isFinishing());
    }

    /**
     * Once the play button is enabled it toggles recording; the file in getRecordsDir() gets a
     * timestamped WMIC_ name and must hold more than 50 whole ADTS frames.
     */
    @Test
    public void recordButtonSavesTheStreamAsAac() throws Exception {
        startServer(started);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlayerActivity player = play(BASE + "/audio.mp3", "admin");
        Button record = player.findViewById(R.id.play_button);
        HttpResult.waitFor(record::isEnabled);
        record.performClick();
        assertEquals(player.getString(R.string.stop_record), record.getText().toString());
        File dir = new File(PlayerActivity.getRecordsDir());
        // Waits until the first file in the records dir exceeds 20000 bytes before recording is
        // stopped.
        HttpResult.waitFor(() -> dir.listFiles()[0].length() > 20000);
        record.performClick();
        assertEquals(player.getString(R.string.record), record.getText().toString());
        File file = dir.listFiles()[0];
        assertTrue(file.getName(), file.getName().matches("WMIC_\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.aac"));
        assertTrue(adtsFrames(file) > 50);

        ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class).setup().get();
        // The client list's second page shows the new recording as its first item.
        assertEquals(file, ((ListView) list.pageViews.get(1)).getAdapter().getItem(0));
    }

    /**
     * A touch event at the origin with the given action, which is all the button's press and
     * release handling needs here.
     */
    static void touch(RecordButton button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Holding the talk button records voice.aac in the cache dir and releasing it uploads the
     * file, which the server saves as .m4a; once the server is stopped, the same steps end in an
     * error dialog.
     */
    @Test
    public void pushToTalkUploadsTheVoiceToTheServer() throws Exception {
        ActivityController<ServerActivity> server = startServer(started);
        PlayerActivity player = play(BASE + "/audio.mp3", "admin");
        RecordButton talk = player.findViewById(R.id.recordButton);
        File voice = new File(player.getCacheDir(), "voice.aac");
        touch(talk, MotionEvent.ACTION_DOWN);
        // Waits past 8192 bytes, well above the 4096 bytes the server refuses.
        HttpResult.waitFor(() -> voice.length() > 8192);
        touch(talk, MotionEvent.ACTION_UP);
        HttpResult.waitFor(() -> player.getString(R.string.upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = player.getFilesDir().listFiles((dir, name) -> name.endsWith(".m4a"));
        assertEquals(1, saved.length);
        // Server and player run in one app here, so the server's saved .m4a is in the same files
        // dir, and it must parse as more than 10 ADTS frames.
        assertTrue(adtsFrames(saved[0]) > 10);

        server.get().findViewById(R.id.buttonMain).performClick(); // the server stops: the upload fails
        touch(talk, MotionEvent.ACTION_DOWN);
        HttpResult.waitFor(() -> voice.length() > 8192);
        touch(talk, MotionEvent.ACTION_UP);
        String failed = player.getString(R.string.upload_error);
        HttpResult.waitFor(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /**
     * The share dialog's QR holds JSON with the title, url, user and password from the intent;
     * replace undoes JSONObject's escaping of slashes.
     */
    @Test
    public void shareShowsTheStreamCredentialsAsQr() throws Exception {
        PlayerActivity player = play(BASE + "/audio.mp3", "secret");
        player.findViewById(R.id.share_button).performClick();
        JSONObject json = ServerActivityTest.sharedQr();
        assertEquals("{\"title\":\"Desk\",\"url\":\"" + BASE + "/audio.mp3\",\"user\":\"admin\",\"password\":\"secret\"}",
                json.toString().replace("\\/", "/"));
    }

    /**
     * Handlers whose owner is null must not throw on these messages; on a URL with no port,
     * MicPlayer's message 2 switches to port 80 and /audio.opus.
     */
    @Test
    public void handlersOutliveTheirOwnerAndReconnectOnTheDefaultPort() throws Exception {
        new ServiceHandler(null).handleMessage(Message.obtain(null, 0)); // the server is collected
        for (int what = 0; what < 3; what++) new WeakPlayerHandler(null).handleMessage(Message.obtain(null, what));
        MicPlayer streamer = new MicPlayer(null);
        streamer.url = "http://127.0.0.1/";
        streamer.handler.handleMessage(Message.obtain(null, 2)); // an IP camera's page: its Opus stream next
        assertEquals("http://127.0.0.1:80/audio.opus", streamer.url);
        streamer.stopConnection();
    }

    /**
     * formatTime splits seconds into two-digit hours, minutes and seconds; for example 3661 is 1 h
     * 1 min 1 s, shown as 01:01:01.
     */
    @Test
    public void formatTimeGivesHoursMinutesSeconds() {
        int[] seconds = {0, 59, 60, 61, 3599, 3600, 3630, 3720, 3661, 86399};
        String[] shown = {"00:00:00", "00:00:59", "00:01:00", "00:01:01", "00:59:59", "01:00:00", "01:00:30",
                "01:02:00", "01:01:01", "23:59:59"};
        for (int i = 0; i < seconds.length; i++) assertEquals(shown[i], PlayerActivity.formatTime(seconds[i]));
    }
}
