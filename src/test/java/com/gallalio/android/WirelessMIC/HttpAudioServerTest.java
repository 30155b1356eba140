/*
 * Exercises the app's HTTP audio server over real loopback sockets on port 8081. Before each test
 * a ServerActivityTest instance opens ServerActivity, and after it that instance tears the screen
 * down; each test clicks the main button itself to start the server. HttpResult.get covers pages,
 * status codes and credentials. HttpResult.stream keeps a socket open so streamed MP3 or Ogg Opus
 * can be read and decoded back to the 440 Hz tone fed to the microphone, and HttpResult.raw sends
 * hand-built bytes such as PUT uploads. Checks on background work poll through HttpResult.waitFor,
 * which idles the main looper between tries.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.gallalio.android.OggOpus.NativeOggOpus;
import com.gallalio.android.WebCam.NativeLameEncode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The server's HTTP routes, with the server started by the main screen's button. */
@RunWith(RobolectricTestRunner.class)
public class HttpAudioServerTest {
    static final String URL = "http://127.0.0.1:8081";
    /**
     * Reuses ServerActivityTest's start and teardown, so the activity gets the tone-fed microphone
     * and both the record and storage permissions.
     */
    final ServerActivityTest screen = new ServerActivityTest();
    ServerActivity activity;

    @Before
    public void openScreen() {
        // Opens the screen but does not start the server; each test decides when to click the main
        // button.
        activity = screen.startActivity();
    }

    @After
    public void closeScreen() {
        // Destroys the activity and clears the shadow microphone source, so the next test begins
        // without this test's screen or audio source.
        screen.tearDown();
    }

    /**
     * The main button toggles the server: one click starts it and the next stops it, so three
     * clicks in a row mean start, stop, start.
     */
    void clickMain() {
        activity.findViewById(R.id.buttonMain).performClick();
    }

    /**
     * GET with the default user and password and no explicit Accept or User-Agent, for routes
     * whose answer does not depend on those headers.
     */
    static HttpResult get(String path) throws Exception {
        return HttpResult.get(URL + path, "admin", "admin", null, null);
    }

    /**
     * The main page takes its title and credentials from the settings: good credentials get HTML,
     * missing or wrong ones get 401, an unknown name gets a 404 page, and /404.html is served as
     * an ordinary 200 asset.
     */
    @Test
    public void browserGetsThePageFromSettingsWithBasicAuth() throws Exception {
        clickMain();
        // All three paths serve the same page, and no "%%" marker may remain in its text.
        for (String path : new String[] {"/", "/index", "/main.html"}) {
            HttpResult page = HttpResult.get(URL + path, "admin", "admin", "text/html", "Mozilla/5.0");
            assertEquals("text/html", page.contentType);
            assertTrue(page.text().contains("<title>Wireless MIC on " + Build.MODEL + "</title>"));
            assertFalse(page.text().contains("%%"));
        }
        // Both the missing Authorization header and the wrong password get 401 while the default
        // credentials are set.
        assertEquals(401, HttpResult.get(URL + "/", null, null, "text/html", null).status);
        assertEquals(401, HttpResult.get(URL + "/", "admin", "wrong", "text/html", null).status);
        HttpResult missing = get("/nothing.html");
        assertEquals(404, missing.status);
        assertTrue(missing.text().contains("404 Not Found"));
        HttpResult asset = get("/404.html");
        assertEquals(200, asset.status);
        assertEquals("text/html", asset.contentType);

        // a new title and an empty password (no auth) take effect on the next start
        clickMain();
        // commit() writes synchronously, so the new title and the empty password are stored before
        // the next click starts the server again; the click just before stopped it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PageTitle", "Kitchen").putString("Password", "").commit();
        clickMain();
        // With an empty password the page is served without any credentials.
        HttpResult page = HttpResult.get(URL + "/", null, null, "text/html", null);
        assertEquals(200, page.status);
        assertTrue(page.text().contains("<title>Kitchen</title>"));
    }

    @Test
    public void rootIsRoutedByAcceptAndUserAgent() throws Exception {
        clickMain();
        String[][] cases = {
                {"Accept: application/ogg\r\nUser-Agent: Mozilla/5.0\r\n", "application/ogg"},
                {"Accept: audio/mpeg\r\nUser-Agent: Mozilla/5.0\r\n", "audio/mpeg"},
                {"User-Agent: VLC/3.0\r\n", "audio/mpeg"},
                {"", "audio/mpeg"},
                {"Accept: */*\r\nUser-Agent: Mozilla/5.0\r\n", "text/html"},
                {"Accept: text/html\r\nUser-Agent: VLC/3.0\r\n", "text/html"}};
        for (String[] c : cases) {
            // stream() returns as soon as the response head is read, so only the Content-Type is
            // checked; the header text doubles as the assertion message.
            HttpResult r = HttpResult.stream("/", c[0]);
            assertEquals(c[0], c[1], r.contentType);
            r.socket.close();
        }
    }

    /**
     * Two MP3 clients each get the tone at 48 kHz mono. The show button's "Clients: n" text
     * follows connects and disconnects, and capture stops once the last client has gone.
     */
    @Test
    public void mp3GoesToSeveralClientsAndCaptureStopsWithTheLast() throws Exception {
        clickMain();
        HttpResult a = HttpResult.stream("/audio.mp3", "");
        // A VLC agent on the root path reaches the same MP3 stream as /audio.mp3.
        HttpResult b = HttpResult.stream("/", "User-Agent: VLC/3.0\r\n");
        assertEquals("audio/mpeg", b.contentType);
        for (HttpResult client : new HttpResult[] {a, b}) {
            NativeLameEncode decoder = new NativeLameEncode();
            decoder.openDecoder();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (int i = 0; i < 8; i++) { // as a player decodes a stream, chunk by chunk
                // decodeFrame can return null while it still gathers a whole frame, so only
                // non-null output is kept; eight reads of 2000 bytes feed 16000 bytes of MP3.
                byte[] out = decoder.decodeFrame(client.read(2000));
                if (out != null) pcm.writeBytes(out);
            }
            assertEquals(48000, decoder.getSampleRate());
            assertEquals(1, decoder.getChannelCount());
            // Tone.frequency estimates the pitch of the decoded PCM, and the check allows 5 Hz
            // either side of 440.
            assertEquals(440, Tone.frequency(pcm.toByteArray(), 48000), 5);
            decoder.closeDecoder();
        }
        Button show = activity.findViewById(R.id.show);
        // The counter text is updated on the main looper, which waitFor idles while it polls.
        HttpResult.waitFor(() -> show.getText().toString().equals("Clients: 2"));
        a.socket.close();
        HttpResult.waitFor(() -> {
            // b is drained on each poll so that its unread receive buffer does not fill up while
            // the count drops to 1.
            b.drain();
            return show.getText().toString().equals("Clients: 1");
        });
        b.socket.close();
        // A sample rate of -1 shows that capture has stopped once the last client closed its
        // socket.
        HttpResult.waitFor(() -> activity.server.getSampleRate() == -1);
        assertTrue(activity.server.getMp3Clients().isEmpty());
    }

    /**
     * The Opus route answers with application/ogg, and its first page carries OpusHead; decoding
     * the first 24000 bytes gives the tone at 48 kHz.
     */
    @Test
    public void opusStreamSendsTheOggHeaderThenPages() throws Exception {
        clickMain();
        HttpResult client = HttpResult.stream("/audio.opus", "");
        assertEquals("application/ogg", client.contentType);
        byte[] data = client.read(24000);
        // ISO-8859-1 maps each byte to one char, so the ASCII markers can be searched for in the
        // first 80 bytes of binary data.
        String start = new String(data, 0, 80, "ISO-8859-1");
        assertTrue(start.startsWith("OggS") && start.contains("OpusHead"));
        NativeOggOpus decoder = new NativeOggOpus();
        decoder.openDecoder();
        byte[] pcm = decoder.decodePacket(data);
        assertEquals(48000, decoder.getDecoderSampleRate());
        assertEquals(440, Tone.frequency(pcm, 48000), 5);
        client.socket.close();
    }

    /**
     * An HTTP-started recording becomes a WMIC_ .aac file. The list shows only WMIC_ .aac and .mp3
     * files that are plain files, and each listed file has its own page and download.
     */
    @Test
    public void recordMakesAnAacFileThatIsListedAndServed() throws Exception {
        // The records folder is WirelessMIC/records on external storage when it is mounted,
        // otherwise records in the cache directory.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "WirelessMIC/records") : new File(activity.getCacheDir(), "records");
        // Decoys for the list's filter: a directory with a recording's name, an MP3 recording, and
        // two files outside the WMIC_ naming; mkdirs also creates the records folder.
        new File(dir, "WMIC_dir.aac").mkdirs();
        for (String name : new String[] {"WMIC_old.mp3", "notes.txt", "other.aac"}) new File(dir, name).createNewFile();
        clickMain();
        // /record toggles recording and answers with the label of the next action; /recordstate
        // answers with the same label without toggling.
        assertEquals("Record", get("/recordstate").text());
        assertEquals("Stop recording", get("/record").text());
        assertEquals("Stop recording", get("/recordstate").text());
        // The new recording's name is shown in bold, with only digits, dots and dashes after
        // WMIC_.
        Matcher m = Pattern.compile("<strong>(WMIC_[-0-9.]+\\.aac)</strong>").matcher(get("/getrecords").text());
        assertTrue(m.find());
        File file = new File(dir, m.group(1));
        // Waits until more than 1000 bytes have been encoded before recording is stopped.
        HttpResult.waitFor(() -> file.length() > 1000);
        assertEquals("Record", get("/record").text());
        assertEquals("Record", get("/recordstate").text());

        String list = get("/getrecords").text();
        assertTrue(list.contains("href=\"/get/" + file.getName() + ".html\""));
        assertTrue(list.contains("href=\"/get/WMIC_old.mp3.html\""));
        assertFalse(list.contains("notes.txt") || list.contains("other.aac") || list.contains("WMIC_dir"));
        HttpResult page = get("/get/" + file.getName() + ".html");
        assertEquals("text/html", page.contentType);
        assertTrue(page.text().contains("src=\"/get/" + file.getName() + "\""));
        HttpResult aac = get("/get/" + file.getName());
        assertEquals("audio/aac", aac.contentType);
        assertArrayEquals(Files.readAllBytes(file.toPath()), aac.body);
        // The mask 0xF6 keeps the low sync nibble and the two layer bits, which must be zero, and
        // ignores the ID bit and the protection bit.
        assertTrue(aac.body[0] == (byte) 0xFF && (aac.body[1] & 0xF6) == 0xF0); // ADTS sync word
        // A name under /get/ with no matching file answers 404.
        assertEquals(404, get("/get/WMIC_none.aac").status);
    }

    @Test
    public void serverInfoListsClientsAndBattery() throws Exception {
        // A sticky broadcast stays available to later readers; level 42 over scale 100 is reported
        // as 42%, charging on USB.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        clickMain();
        // One client of each format, each with its own agent, so the info shows per-format counts
        // and each client's User-Agent.
        HttpResult mp3 = HttpResult.stream("/audio.mp3", "User-Agent: VLC/3.0\r\n");
        HttpResult opus = HttpResult.stream("/audio.opus", "User-Agent: OpusPlayer/1\r\n");
        String info = get("/serverinfo").text();
        assertTrue(info, info.contains("2 clients  Battery 42%, charging: USB"));
        assertTrue(info.matches(".*1 clients MP3.*VLC/3\\.0.*1 clients OPUS.*OpusPlayer/1.*"));
        mp3.socket.close();
        opus.socket.close();
    }

    /**
     * Builds a raw PUT with a fixed Basic Authorization header. The array is sized for the head
     * plus length bytes but only the head is copied, so the body is length zero bytes; the head is
     * ASCII, so its char count equals its byte count.
     */
    static byte[] put(String path, String type, int length) {
        String head = "PUT " + path + " HTTP/1.0\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\n\r\n";
        byte[] request = new byte[head.length() + length];
        System.arraycopy(head.getBytes(), 0, request, 0, head.length());
        return request;
    }

    /**
     * Only the PUT to /put_voice typed audio/m4a with 5000 bytes is taken: 4096 bytes, another
     * type and another path are refused. The accepted upload is saved as .m4a in the files dir,
     * handed to MediaPlayer and deleted after playback.
     */
    @Test
    public void putVoiceIsSavedPlayedAndDeleted() throws Exception {
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Records each source the shadow MediaPlayer is given and reports a 500 ms duration, so
        // playback can finish once the looper runs past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        clickMain();
        // A refused upload gets an empty answer, whether the server just closes or resets the
        // connection, which raw() swallows, and nothing is written to the files dir.
        assertEquals("", HttpResult.raw(put("/put_voice", "audio/m4a", 4096)));
        assertEquals("", HttpResult.raw(put("/put_voice", "audio/mpeg", 5000)));
        assertEquals("", HttpResult.raw(put("/voice", "audio/m4a", 5000)));
        assertEquals(0, activity.getFilesDir().listFiles().length);

        String answer = HttpResult.raw(put("/put_voice", "audio/m4a", 5000));
        // An accepted upload gets an HTTP/1.0 200 status line and the body OK.
        assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK") && answer.endsWith("\r\n\r\nOK"));
        File[] saved = activity.getFilesDir().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".m4a"));
        assertEquals(5000, saved[0].length());
        HttpResult.waitFor(() -> !played.isEmpty());
        // The source played is the URI of the saved file.
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(saved[0])), played.get(0));
        HttpResult.waitFor(() -> {
            // Each poll advances the main looper 600 ms, past the 500 ms duration, so playback
            // completes and the file is removed.
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            return !saved[0].exists();
        });
    }

    /**
     * A NUL-terminated <policy-file-request/> with no HTTP request line is answered with a
     * cross-domain policy that allows any domain and any port.
     */
    @Test
    public void policyRequestGetsTheCrossDomainXml() throws Exception {
        clickMain();
        String answer = HttpResult.raw("<policy-file-request/>\0".getBytes());
        assertTrue(answer, answer.contains("<cross-domain-policy>") && answer.contains("<allow-access-from domain=\"*\" to-ports=\"*\" />"));
    }
}
