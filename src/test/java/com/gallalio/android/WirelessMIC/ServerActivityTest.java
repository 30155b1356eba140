/*
 * Tests ServerActivity's screens and dialogs with Robolectric, and gives other test classes shared
 * helpers. startActivity feeds the shadow microphone with Tone, grants the given permissions and
 * runs setup on an activity built with the intent; tearDown destroys it and clears the microphone
 * source, and HttpAudioServerTest reuses both. unfinish lets a test see a later finish(), while
 * latestDialog, click and sharedQr read and drive the newest AlertDialog. sharedQr decodes the
 * dialog's QR image with ZXing into JSON and is also used by PlayerActivityTest.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalio.android.common.about.AboutActivity;
import com.google.android.gms.ads.AdView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    /**
     * Replaced by each startActivity call; a test that starts twice must call tearDown in between,
     * or the first activity is never destroyed.
     */
    ActivityController<ServerActivity> controller;

    ServerActivity startActivity() {
        // The default start: no intent, and both the record and storage permissions.
        return startActivity(null, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the main screen with the intent and the permissions granted; the microphone plays Tone. */
    ServerActivity startActivity(Intent intent, String... granted) {
        Tone.feedMicrophone();
        controller = Robolectric.buildActivity(ServerActivity.class, intent);
        // Granted before setup so that the activity's creation and resume already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return controller.setup().get();
    }

    @After
    public void tearDown() {
        // controller is null when no activity was started in the test.
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    /** checkSignature finishes the screen in onCreate; this clears that, so a later finish() shows. */
    static void unfinish(ServerActivity activity) {
        // mFinished is the private Activity flag that isFinishing() reads.
        ReflectionHelpers.setField(activity, "mFinished", false);
    }

    static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Decodes the QR code that the latest dialog shows. */
    static JSONObject sharedQr() throws Exception {
        ImageView image = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qrImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // getPixels fills ARGB ints row by row with stride w, the layout RGBLuminanceSource takes.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer turns the luminance into black and white for the QR reader; the decoded
        // text is parsed as JSON.
        return new JSONObject(new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so the work the click posts runs before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    /**
     * One click starts the server and shows an address ending in :8081 that serves the page; the
     * next stops it and shows the stopped text.
     */
    @Test
    public void mainButtonStartsAndStopsTheServer() throws Exception {
        ServerActivity activity = startActivity();
        activity.findViewById(R.id.buttonMain).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.server.isRunning());
        TextView address = activity.findViewById(R.id.audio_path);
        // The address is passed as the assertion message.
        assertTrue(address.getText().toString(), address.getText().toString().endsWith(":8081"));
        HttpResult page = HttpResult.get("http://127.0.0.1:8081/", "admin", "admin", "text/html", "Mozilla/5.0");
        assertEquals(200, page.status);
        activity.findViewById(R.id.buttonMain).performClick();
        assertFalse(activity.server.isRunning());
        assertEquals(activity.getString(R.string.in_stop), address.getText().toString());
    }

    /**
     * Show needs a running server. Its dialog lists MP3 and Opus counts; picking a count lists
     * that format's client addresses, and picking an address shows that client's User-Agent.
     */
    @Test
    public void showButtonListsTheClients() throws Exception {
        ServerActivity activity = startActivity();
        Button show = activity.findViewById(R.id.show);
        show.performClick();
        assertEquals(activity.getString(R.string.need_run_server), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonMain).performClick();
        show.performClick();
        // Item 1 is the Opus list, which is empty here, so a toast says there are no clients.
        latestDialog().clickOnItem(1);
        assertEquals(activity.getString(R.string.noclients), ShadowToast.getTextOfLatestToast());

        String firefox = "Mozilla/5.0 (X11; rv:128.0) Gecko/20100101 Firefox/128.0";
        HttpResult client = HttpResult.stream("/audio.mp3", "User-Agent: " + firefox + "\r\n");
        HttpResult.waitFor(() -> show.getText().toString().equals("Clients: 1"));
        show.performClick();
        assertArrayEquals(new String[] {"Clients MP3: 1", "Clients Opus: 0"}, latestDialog().getItems());
        latestDialog().clickOnItem(0);
        // The server names a client by its socket address, a slash and then ip:port, and that port
        // is the client's local port.
        assertEquals("/127.0.0.1:" + client.socket.getLocalPort(), latestDialog().getItems()[0]);
        latestDialog().clickOnItem(0);
        assertEquals(firefox, latestDialog().getMessage());
        client.socket.close();
    }

    /**
     * The info menu offers three addresses: base URL, note and IPv6 base URL. Each item's QR
     * carries that url with the default title and credentials.
     */
    @Test
    public void infoMenuSharesEachAddressAsQr() throws Exception {
        ServerActivity activity = startActivity();
        activity.findViewById(R.id.buttonMain).performClick();
        // The note is filled in after the start, so the test waits until it is non-empty.
        HttpResult.waitFor(() -> activity.server.getNote() != null && !activity.server.getNote().isEmpty());
        String[] urls = {activity.server.getBaseUrl(), activity.server.getNote(), activity.server.getIpv6BaseUrl()};
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(R.id.info);
            latestDialog().clickOnItem(i);
            JSONObject json = sharedQr();
            assertEquals(urls[i], json.getString("url"));
            assertEquals("Wireless MIC on " + Build.MODEL, json.getString("title"));
            assertEquals("admin", json.getString("user"));
            assertEquals("admin", json.getString("password"));
        }
    }

    /**
     * Help shows its text; Back while the server runs asks for confirmation, and only the positive
     * answer finishes the screen.
     */
    @Test
    public void helpAndBackWhileRunningAsk() {
        ServerActivity activity = startActivity();
        activity.findViewById(R.id.help).performClick();
        assertEquals(activity.getString(R.string.option_help), latestDialog().getMessage());
        activity.findViewById(R.id.buttonMain).performClick();
        // Clears the flag set in onCreate, so isFinishing below shows only the Back path's effect.
        unfinish(activity);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_shutdown), latestDialog().getMessage());
        assertFalse(activity.isFinishing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * With Wi-Fi connected no dialog opens; with Wi-Fi and Ethernet removed, a network dialog's
     * positive button opens the system settings.
     */
    @Test
    public void withoutWifiOrEthernetADialogOpensTheSettings() {
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Destroys the first activity before the second start overwrites controller.
        tearDown();
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        ServerActivity activity = startActivity();
        assertEquals(activity.getString(R.string.network_alert), latestDialog().getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * With Run_as_service, the main button finishes the screen and starts CaptureService in place
     * of its own server. The service answers on 8081 until it is destroyed, and reopening the
     * screen stops the service.
     */
    @Test
    public void runAsServiceHandsTheServerToCaptureService() throws Exception {
        ServerActivity activity = startActivity();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Run_as_service", true).commit();
        unfinish(activity);
        activity.findViewById(R.id.buttonMain).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.server.isRunning());
        // Builds the service from the intent the screen started; create() alone is enough for the
        // server to answer.
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class, shadowOf(activity).getNextStartedService()).create();
        assertEquals(200, HttpResult.get("http://127.0.0.1:8081/", "admin", "admin", "text/html", null).status);

        shadowOf(activity).getNextStoppedService(); // from the first onResume
        tearDown();
        ServerActivity reopened = startActivity(); // its onResume stops the service
        assertEquals(CaptureService.class.getName(), shadowOf(reopened).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service stops its server.
        assertFalse(service.get().server.isRunning());
    }

    /**
     * Each summary shows its current value; the port listener refuses 0, 65535 and a non-number,
     * accepts 65534 and then shows it as the summary.
     */
    @Test
    public void settingsScreenShowsSummariesAndRefusesBadPorts() {
        ServerActivity activity = startActivity();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference title = fragment.findPreference("PageTitle"), port = fragment.findPreference("Port");
        assertEquals("Wireless MIC on " + Build.MODEL, title.getSummary());
        assertEquals("8081", port.getSummary());
        assertEquals("admin", fragment.findPreference("User").getSummary());
        assertEquals("admin", fragment.findPreference("Password").getSummary());
        // Both 0 and 65535 are refused, so 65534 is the highest value checked that passes.
        for (String bad : new String[] {"0", "65535", "port"}) assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, bad));
        assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "65534"));
        assertEquals("65534", port.getSummary());
        assertTrue(title.getOnPreferenceChangeListener().onPreferenceChange(title, "Kitchen"));
        assertEquals("Kitchen", title.getSummary());

        Preference about = fragment.findPreference("app_about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Home opens AboutActivity, whose first content child shows the app name and version.
     */
    @Test
    public void homeButtonOpensAboutWithNameAndVersion() {
        ServerActivity activity = startActivity();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Wireless MIC 1.0", text.getText().toString());
    }

    /**
     * The extra_start_on_boot flag starts the server during setup, with no click.
     */
    @Test
    public void startOnBootStartsTheServerAtOnce() {
        ServerActivity activity = startActivity(new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class)
                .putExtra("extra_start_on_boot", true), Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.server.isRunning());
        assertTrue(((TextView) activity.findViewById(R.id.audio_path)).getText().toString().endsWith(":8081"));
    }

    /**
     * With storage denied, the ad banner is added and the main button stays inside the window. The
     * storage request uses code 211, and a denial shows an explanation whose positive button asks
     * again and whose negative button finishes the screen.
     */
    @Test
    public void refusedStoragePermissionIsExplainedAndTheBannerShows() {
        ServerActivity activity = startActivity(null, Manifest.permission.RECORD_AUDIO);
        assertTrue(((ViewGroup) activity.findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
        // Lets layout run before positions are measured.
        ShadowLooper.idleMainLooper();
        View button = activity.findViewById(R.id.buttonMain);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's bottom edge must lie within the window's height.
        assertTrue("the banner leaves room for the main button", at[1] + button.getHeight() <= activity.getWindow().getDecorView().getHeight());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(211, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(211, request.requestedPermissions, denied);
        assertEquals(activity.getString(R.string.storage_permission_info), latestDialog().getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // A new request object means the permission was asked for again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(211, request.requestedPermissions, denied);
        // Cleared just before the negative click, so any finishing comes from that button.
        unfinish(activity);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
