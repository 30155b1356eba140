/*
 * Main screen of the audio server. On creation it checks the package signing certificate, builds
 * the UI, wires the buttons to listener classes and creates an HttpAudioServer that reports back
 * through the PlaybackListener callbacks. The server starts at once when the activity is launched
 * with the start-on-boot extra. Otherwise it starts from refreshControls, which toggles between
 * starting, stopping, or handing off to CaptureService. Static helpers render credentials as a QR
 * code and list connected clients, while onResume stops CaptureService and onDestroy stops a
 * running server.
 */
package com.gallalio.android.WirelessMIC;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gallalio.android.common.about.AboutActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerActivity extends BaseAppActivity implements PlaybackListener {
    /**
     * Created in onCreate and then read by the lifecycle, menu and listener callbacks of this
     * class.
     */
    HttpAudioServer server;

    /**
     * Encodes content into a 400x400 QR matrix and copies it pixel by pixel into an RGB_565
     * bitmap, black for set modules and white otherwise; returns null when ZXing cannot encode.
     */
    private static Bitmap createQrBitmap(String content) {
        try {
            try {
                // Reading the UTF-8 bytes back as ISO-8859-1 maps each byte to one char, and
                // ZXing's default byte mode writes them out unchanged, so UTF-8 text survives for
                // the scanner; if UTF-8 were unsupported, the string is kept as given.
                content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
            }
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content,
                    BarcodeFormat.QR_CODE, 400, 400);
            final int width = matrix.getWidth();
            final int height = matrix.getHeight();
            final int white = 0xFFFFFFFF;
            final int black = 0xFF000000;
            // Row-major buffer where pixel (x, y) sits at y*width + x; with width 400, (3, 2) is
            // index 803.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? black : white;
                }
            }
            return Bitmap.createBitmap(pixels, width, height,
                    Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Packs title, url, user and password into one JSON object and shows it as a QR code in a
     * dialog with only an OK button; if building the JSON fails, only the url is encoded.
     */
    public static void showCredentialsQr(Context context, String title, String url, String user, String passwd) {
        String content;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("url", url);
            jsonObject.put("user", user);
            jsonObject.put("password", passwd);
            content = jsonObject.toString();
        } catch (JSONException e) {
            content = url;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View aboutView = inflater.inflate(R.layout.qrview, null);
        ImageView qrImage = (ImageView) aboutView.findViewById(R.id.qrImage);
        // A null bitmap from a failed encode leaves the image empty, but the dialog still opens.
        qrImage.setImageBitmap(createQrBitmap(content));

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.share_info)
                .setPositiveButton(android.R.string.ok, null)
                .setView(aboutView)
                .create().show();
    }

    /**
     * Lists each ClientConnection's remote address and port as a dialog item, or shows a toast
     * when the list is empty. The items array and the list are passed to ItemInfoClickListener in
     * the same order, so an index into one matches the other.
     */
    static void showClientList(ServerActivity activity, ArrayList list, String title) {
        if (list.size() == 0) {
            Toast.makeText(activity, 2131624030, Toast.LENGTH_LONG).show();
            return;
        }
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Socket socket = ((ClientConnection) list.get(i)).socket;
            items[i] = socket.getInetAddress().toString() + ":" + socket.getPort();
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setItems(items, new ItemInfoClickListener(activity, items, list))
                .create().show();
    }

    /**
     * Hashes the first signing certificate of this package with SHA-1 and compares the digest byte
     * by byte with signatureHashB, then with signatureHashA, accepting either match. A length
     * different from signatureHashA, or any exception, returns false.
     */
    @SuppressLint("InlinedApi")
    private static boolean checkSignature(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String appPackageName = context.getPackageName();

        try {
            // Only signatures[0] is examined; any further signer is not checked.
            byte[] signatureval = packageManager.getPackageInfo(
                    appPackageName, PackageManager.GET_SIGNATURES).signatures[0]
                    .toByteArray();

            InputStream cert = new ByteArrayInputStream(signatureval);

            CertificateFactory certFactory = CertificateFactory
                    .getInstance("");
            Certificate certificate = certFactory
                    .generateCertificate(cert);

            byte[] sha1 = MessageDigest.getInstance("SHA1").digest(certificate.getEncoded());

            if (sha1.length == signatureHashA.length) {
                boolean matched = true;
                for (int i = 0; i < sha1.length; i++) {
                    // Masking with 0xFF makes each digest byte an unsigned 0-255 value, so it can
                    // be compared with the int tables; for example, byte -1 becomes 255.
                    if (signatureHashB[i] != (sha1[i] & 0xFF)) {
                        matched = false;
                        break;
                    }
                }

                if (!matched) {
                    for (int i = 0; i < sha1.length; i++) {
                        if (signatureHashA[i] != (sha1[i] & 0xFF)) {
                            return false;
                        }
                    }
                }

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expected digest bytes, one unsigned value per int, read only by checkSignature.
     */
    private final static int[] signatureHashA = new int[]{
    };

    private final static int[] signatureHashB = new int[]{
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initActivity();

        setContentView(R.layout.main);

        // finish() does not return early, so the rest of onCreate still runs and the server object
        // is created even when the check fails.
        if (!checkSignature(this)) {
            finish();
        }

        View admob = createBannerAd();
        ((LinearLayout) findViewById(R.id.adsLayout)).addView(admob);

        // Storage permission is asked for here. Starting and stopping the server goes through
        // refreshControls, which onRequestPermissionsResult calls for request code 210.
        requestStoragePermissions();

        server = new HttpAudioServer(this);
        // This activity receives onClientStatus, onServiceState and onPlaybackError from the
        // server.
        server.setRecordStateListener(this);

        Button btnShow = (Button) this.findViewById(R.id.show);
        // The client count starts at 0; onPlaybackError and refreshControls rewrite it later.
        btnShow.setText(String.format(getString(R.string.show_client), 0));
        btnShow.setOnClickListener(new ShowClientsClickListener(this));

        Button btnHelp = (Button) this.findViewById(R.id.help);
        btnHelp.setOnClickListener(new HelpClickListener(this));

        CircleButton btnMain = (CircleButton) this.findViewById(R.id.buttonMain);
        btnMain.setOnClickListener(new RecordPermissionClickListener(this));

        // A true extra_start_on_boot starts the server at once and fills the address fields the
        // same way refreshControls does; a missing extra or a null intent skips this.
        boolean startOnBoot = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_start_on_boot")) {
                startOnBoot = intent.getBooleanExtra(
                        "extra_start_on_boot", false);
            }
        }
        if (startOnBoot) {
            if (server.start()) {
                ((TextView) findViewById(R.id.audio_path))
                        .setText(getString(R.string.address) + ":"
                                + server.getBaseUrl());
                ((TextView) findViewById(R.id.video_ipv6_path))
                        .setText("" + server.getIpv6BaseUrl());
                boolean isPublic = PreferenceManager
                        .getDefaultSharedPreferences(this).getBoolean(
                                "", true);
                ((TextView) findViewById(R.id.ipv6_info))
                        .setText(isPublic ?
                                R.string.ipv6_public_ok
                                :
                                R.string.ipv6_direct_ok
                        );
            }
        }

        // Wi-Fi is checked first, then Ethernet on API 13 and later, where TYPE_ETHERNET exists.
        // Connected or connecting counts as available. With neither, a dialog offers network
        // settings, but the activity keeps running.
        boolean networkConnected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null && (netInfo.getState() == NetworkInfo.State.CONNECTED || netInfo.getState() == NetworkInfo.State.CONNECTING)) {
            networkConnected = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (netInfo != null && (netInfo.getState() == NetworkInfo.State.CONNECTED || netInfo.getState() == NetworkInfo.State.CONNECTING)) {
                    networkConnected = true;
                }
            }
        }
        if (!networkConnected) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.network_alert)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.network_unavailable)
                    .setPositiveButton(R.string.settings, new SettingsClickListener(this))
                    .setNegativeButton(android.R.string.yes, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops only a running server, which also covers an activity finished early by a failed
        // signature check.
        if (server.isRunning()) {
            server.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 210 is handled here, and only the first grant result is checked.
        if (requestCode == 210) {
            // An interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshControls();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Toggles the server. With Run_as_service set and no server running, it starts CaptureService
     * and closes this screen. A running server is stopped and the labels are reset. Otherwise the
     * server starts and its addresses are shown. The optional 100 ms vibration comes first in
     * every case.
     */
    final void refreshControls() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("vibrate_on_button_press", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }

        // Undoes the red text that onClientStatus sets for an invalid stream, and any
        // strike-through, before the new state is shown.
        TextView ipv6Info = (TextView) findViewById(R.id.ipv6_info);
        ipv6Info.setTextColor(Color.WHITE);
        // ANDing with the complement clears only the strike-through bit and keeps the other paint
        // flags.
        ipv6Info.getPaint().setFlags(ipv6Info.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // With the preference absent, Run_as_service is false, so the server runs inside this
        // activity.
        boolean startonboot = prefs.getBoolean("Run_as_service", false);
        if (startonboot && !server.isRunning()) {
            startService(new Intent(ServerActivity.this, CaptureService.class));
            // Because onResume stops CaptureService, opening this screen again ends the service
            // that was just started.
            finish();
            return;
        } else if (server.isRunning()) {
            server.stop();

            ((TextView) findViewById(2131296462)).setText("");
            ((TextView) findViewById(R.id.audio_path)).setText(R.string.in_stop);
            ((TextView) findViewById(R.id.video_ipv6_path)).setText("");
            ((TextView) findViewById(R.id.ipv6_info)).setText("");

            ((Button) findViewById(R.id.show)).setText(String.format(getString(R.string.show_client), 0));

            // Returns so that a stop never falls through to a new start in the same call.
            return;
        }

        // If start() returns false, the address fields keep their stopped text.
        if (server.start()) {
            ((TextView) findViewById(R.id.audio_path))
                    .setText(getString(R.string.address) + ":"
                            + server.getBaseUrl());
            ((TextView) findViewById(R.id.video_ipv6_path))
                    .setText("" + server.getIpv6BaseUrl());
            boolean isPublic = prefs.getBoolean("", true);
            ((TextView) findViewById(R.id.ipv6_info))
                    .setText(isPublic ?
                                    R.string.ipv6_public_ok
                                    :
                                    R.string.ipv6_direct_ok
                    );
        }
    }

    @Override
    public final void onClientStatus(String client, boolean is_valid_mp3) {
        // Status reports are ignored while the server is stopped, so a late callback cannot
        // overwrite the stopped labels.
        if(!server.isRunning()) return;

        if (client != null) {
            TextView ipv6Info = (TextView) findViewById(R.id.ipv6_info);
            ipv6Info.setText(getString(R.string.current_client) + ":" + client);

            // Red stays on until refreshControls resets the color, even after a valid client
            // connects.
            if (!is_valid_mp3) {
                ipv6Info.setTextColor(Color.RED);
            }
        } else {
            ((TextView) findViewById(R.id.ipv6_info)).setText(R.string.ipv6_direct_ok);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, the counterpart of refreshControls starting the
        // service and finishing.
        Intent service = new Intent(this, CaptureService.class);
        stopService(service);
    }

    @Override
    public final void onServiceState(boolean running) {
        // StatusUpdater is posted with runOnUiThread, so the views are updated on the main thread
        // whichever thread reports the state.
        runOnUiThread(new StatusUpdater(this, running));
    }

    @Override
    public final void onPlaybackError() {
        // The shown count is the MP3 clients plus the Opus clients; for example, 2 + 1 shows 3.
        int clients = server.getMp3Clients().size() + server.getOpusClients().size();
        ((Button) findViewById(R.id.show)).setText(String.format(getString(R.string.show_client), clients));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home opens About, settings opens Preferences, info shows a list only while the server
        // runs, and client_list opens ClientListActivity; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                AboutActivity.show(this);
                return true;
            case R.id.settings: {
                startActivity(new Intent(this, Preferences.class));
                return true;
            }
            case R.id.info: {
                if (server.isRunning()) {
                    // The position of each entry is the index that ServerMenuClickListener
                    // receives.
                    String[] items = new String[] {
                            getString(R.string.address),
                            getString(R.string.current_client),
                            ""
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.info2)
                            .setPositiveButton(android.R.string.ok, null)
                            .setItems(items, new ServerMenuClickListener(this))
                            .create().show();
                }
                return true;
            }
            case R.id.client_list: {
                startActivity(new Intent(this, ClientListActivity.class));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only while the server runs, and FinishClickListener handles the
        // yes choice; when the server is stopped, back works as usual.
        if (server.isRunning()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.exiting)
                    .setMessage(R.string.confirm_shutdown)
                    .setPositiveButton(android.R.string.yes, new FinishClickListener(this))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
