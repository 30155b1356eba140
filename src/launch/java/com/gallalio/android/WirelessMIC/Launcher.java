package com.gallalio.android.WirelessMIC;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would, outside the tests: ServerActivity in its host (Robolectric), its
 * main button pressed, serving until Ctrl-C or for the given seconds. The host's part: permissions
 * granted, a battery, a microphone that plays a 16-bit WAV file (looped) or a 440 Hz tone in real
 * time, a speaker for uploaded voices, and a main looper kept running. Run by the pom's "start"
 * profile: {@code mvn -q -Pstart test-compile exec:exec -Dargs="[file.wav] [seconds]"}. Not a test:
 * surefire does not match its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        for (String arg : args) {
            System.setProperty(arg.matches("\\d+") ? "launcher.seconds" : "launcher.wav", arg);
        }
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private volatile boolean stop;

    @Test
    public void run() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { // Ctrl-C: stop the app, then exit
            stop = true;
            try { stopped.await(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }));
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Microphone mic = new Microphone(System.getProperty("launcher.wav"));
        ShadowAudioRecord.setSourceProvider(record -> mic.use(record.getSampleRate(), record.getChannelCount()));
        // The speaker: a voice that a listener sends (PUT /put_voice) plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class).setup();
        ServerActivity activity = controller.get();
        try {
            activity.findViewById(R.id.buttonMain).performClick();
            ShadowLooper.idleMainLooper();
            if (!activity.server.isRunning()) {
                throw new IllegalStateException("The server did not start: " + ShadowToast.getTextOfLatestToast());
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            System.out.println("Serving " + activity.server.getBaseUrl() + "/ (from this machine: http://127.0.0.1:"
                    + prefs.getString("Port", "8081") + "/), user " + prefs.getString("User", "admin")
                    + ", password " + prefs.getString("Password", "admin") + ", microphone: "
                    + (mic.wav == null ? "440 Hz tone" : mic.wav) + ". Ctrl-C stops.");
            long seconds = Long.parseLong(System.getProperty("launcher.seconds", "0"));
            long end = seconds > 0 ? System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds) : Long.MAX_VALUE;
            int toasts = 0;
            for (long last = System.nanoTime(), now; !stop && (now = System.nanoTime()) - end < 0; last = now) {
                ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS); // the UI thread's work
                if (toasts != ShadowToast.shownToastCount()) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                Thread.sleep(20);
            }
        } finally {
            controller.pause().stop().destroy(); // stops the server
            CountDownLatch tasks = new CountDownLatch(1); // the port mapping tasks end first
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            ShadowAudioRecord.clearSource();
            System.out.println("Stopped.");
            stopped.countDown();
        }
    }

    /** The microphone: the WAV file (looped) or a 440 Hz tone, at the app's rate, in real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final String wav;
        private int rate, channels;
        private long frames, due;
        private AudioInputStream in;

        Microphone(String wav) throws Exception {
            this.wav = wav;
            if (wav != null) {
                AudioSystem.getAudioFileFormat(new File(wav)); // fails now on a missing or unreadable file
            }
        }

        synchronized Microphone use(int rate, int channels) {
            if (rate != this.rate || channels != this.channels) {
                this.rate = rate;
                this.channels = channels;
                in = null;
            }
            return this;
        }

        @Override
        public synchronized int readInShortArray(short[] buf, int off, int len, boolean blocking) {
            try {
                byte[] bytes = new byte[len * 2];
                for (int n = 0, r; wav != null && n < bytes.length; n += Math.max(r, 0)) {
                    if (in == null) {
                        in = AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, channels, true, false),
                                AudioSystem.getAudioInputStream(new File(wav)));
                    }
                    if ((r = in.read(bytes, n, bytes.length - n)) < 0) { // the end: from the start again
                        in.close();
                        in = null;
                    }
                }
                for (int i = 0; i < len; i++) {
                    buf[off + i] = wav != null ? (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8))
                            : (short) (8000 * Math.sin(2 * Math.PI * 440 * ((frames + i / channels) % rate) / rate));
                }
                frames += len / channels;
                long now = System.nanoTime(); // a read takes as long as the sound it returns
                due = Math.max(due, now - TimeUnit.MILLISECONDS.toNanos(100)) + len / channels * 1_000_000_000L / rate;
                if (due > now) {
                    Thread.sleep((due - now) / 1_000_000, (int) ((due - now) % 1_000_000));
                }
                return len;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
