/*
 * Runs a live stream screen that requires title, url, user and passwd extras and closes itself if
 * any is missing. onCreate shows the URL, wires the record, share and disconnect buttons plus the
 * record button callback, then asks the MicPlayer to connect. The player reports back through the
 * StreamListener methods: setState shows a toast per connection state, onAudioData passes bytes to
 * the AAC encoder once it is initialized, and setVolume either closes the screen (value 1) or, for
 * value 0, updates the labels, enables recording and starts a one-second refresh task on the
 * shared timer. onDestroy closes the encoder and stops the stream.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.Encoder.AacEncoder;
import com.gallalio.android.WebCam.RecordButton;
import com.gallalio.android.WebCam.RecordCallback;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Timer;

public class PlayerActivity extends AppCompatActivity implements StreamListener {
    /**
     * A daemon timer, cancelled in setVolume(1); once cancelled it cannot schedule any more tasks.
     */
    private final Timer timer = new Timer(true);

    String title = "";
    String url = "";
    String user = "";
    String passwd = "";
    TextView infoText;
    int elapsedSeconds = 0;
    final DurationHandler helper = new DurationHandler(this);

    MicPlayer streamer = new MicPlayer(this);

    /**
     * Ends with a slash, so a file name such as getRecordPrefix() plus a suffix can be appended
     * directly.
     */
    public static String getRecordsDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.gallalio/WirelessMIC/Records/";
    }

    public static String getRecordPrefix() {
        return "WMIC_";
    }

    // Formats a number of seconds as hh:mm:ss
    static public String formatTime(int elapsedSeconds) {
        int hour = 0;
        int minute = 0;
        int second = 0;

        // Example: 3725 gives hour 1 and remainder 125, so minute 2 and second 5, which formats as
        // "01:02:05".
        if (elapsedSeconds >= 3600) {
            hour = elapsedSeconds / 3600;
            int secondsInHour = elapsedSeconds % 3600;
            if (secondsInHour != 0) {
                if (secondsInHour >= 60) {
                    minute = secondsInHour / 60;
                    second = secondsInHour % 60;
                    if (second == 0) {
                        second = 0;
                    }
                } else {
                    second = secondsInHour;
                }
            } else {
                minute = 0;
                second = 0;
            }
        } else {
            // Under an hour, e.g. 75 gives minute 1 and second 15, so "00:01:15".
            minute = elapsedSeconds / 60;
            second = elapsedSeconds % 60;
            if (second == 0) {
                hour = 0;
                second = 0;
            }
        }

        // Locale.US keeps ASCII digits on any device locale, and %02d is only a minimum width, so
        // 360000 seconds prints "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    @Override
    public final void setState(int state) {
        // States 0 to 2 each pick a string resource; state 3 shows its own toast and returns; any
        // other state shows nothing.
        int tip_res = 0;
        switch (state) {
            case 0: {
                tip_res = R.string.tip_connecting2;
                break;
            }
            case 1: {
                tip_res = R.string.tip_playing2;
                break;
            }
            case 2: {
                tip_res = R.string.tip_connectfailed2;
                break;
            }
            case 3: {
                Toast.makeText(PlayerActivity.this, R.string.tip_disconnected2, Toast.LENGTH_LONG).show();
                return;
            }
            default:
                return;
        }
        Toast.makeText(PlayerActivity.this, tip_res, Toast.LENGTH_LONG).show();
    }

    AacEncoder encoder = new AacEncoder();
    protected final RecordCallback recordCallback = new VoiceUploadCallback(this);

    @Override
    public final void onAudioData(byte[] data) {
        // Audio that arrives before the encoder is initialized is dropped, not buffered.
        if (encoder.isInitialized())
            encoder.encodeBytes(data, data.length);
    }

    @Override
    public final void setVolume(int value) {
        // Value 1 stops the refresh timer and closes the screen, 0 marks the stream as running,
        // and any other value is ignored.
        if (value == 1) {
            timer.cancel();
            finish();
        } else if (value == 0) {
            ((TextView)(findViewById(R.id.line2))).setText(getString(R.string.stream_playstate) + ": " + streamer.getStatus());
            ((TextView)(findViewById(R.id.duration_text))).setText(getString(R.string.sub_recstate));
            Button record_button = (Button)(findViewById(R.id.play_button));
            // Recording is allowed only while external storage is mounted, the same test onCreate
            // warns about.
            record_button.setEnabled(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
            // First tick after one second and then every second; Timer.schedule throws
            // IllegalStateException if value 1 has already cancelled the timer.
            timer.schedule(new RefreshTimerTask(this), 1000, 1000);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Runs before the extras check, so it happens even when the screen then closes at once.
        streamer.releaseEncoders();
        // All four extras are required; if any is missing the screen finishes without loading a
        // layout.
        if (intent != null && intent.hasExtra("title") && intent.hasExtra("url") && intent.hasExtra("user") && intent.hasExtra("passwd")) {
            setContentView(R.layout.player_activity);
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
            user = intent.getStringExtra("user");
            passwd = intent.getStringExtra("passwd");

            setTitle(title + " - " + getString(R.string.player_title));

            infoText = (TextView)findViewById(R.id.info_text);
            ((TextView)findViewById(R.id.line1)).setText("URL: " + url);

            RecordButton recButton = (RecordButton)(findViewById(R.id.recordButton));
            recButton.setRecordCallback(recordCallback);

            Button record_button = (Button)findViewById(R.id.play_button);
            Button share_button = (Button)findViewById(R.id.share_button);
            Button disconnect_button = (Button)findViewById(R.id.disconnect_button);

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, R.string.error_sdcard, Toast.LENGTH_LONG).show();
            }
            // Starts disabled; only setVolume(0) enables it, after the stream reports in.
            record_button.setEnabled(false);

            record_button.setOnClickListener(new RecordButtonListener(this, record_button));
            share_button.setOnClickListener(new ShareClickListener(this));
            disconnect_button.setOnClickListener(new CloseClickListener(this));

            try {
                // A malformed URL shows the connect-failed toast and closes the screen.
                streamer.connect(url, user, passwd);
            } catch (MalformedURLException e) {
                Toast.makeText(this, R.string.tip_connectfailed2, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The encoder is closed only if it was initialized; the stream is then stopped and
        // disconnected in that order.
        if (encoder.isInitialized())
            encoder.close();
        streamer.stopConnection();
        streamer.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 202 is handled.
            case 202: {
                // Math.min keeps the loop inside both arrays if their lengths differ; the first
                // denied permission shows one toast and ends the loop.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { // 有权限被拒绝
                        Toast.makeText(this, R.string.error_permision2, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    }
}
