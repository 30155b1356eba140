package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalio.android.WebCam.PortMapper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 12 against the router stand-in of the tests' network namespace. */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
    final ServerActivityTest host = new ServerActivityTest();

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** Polls the condition, running the main looper between tries, for at most 30 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void startMapsThePortShowsAndSharesThePublicUrlAndStopUnmapsIt() throws Exception {
        ServerActivity activity = host.startActivity();
        activity.findViewById(R.id.buttonMain).performClick();
        TextView info = activity.findViewById(R.id.ipv6_info);
        String prefix = activity.getString(R.string.current_client) + ":";
        await(() -> info.getText().toString().startsWith(prefix));

        String lanHost = Uri.parse(activity.server.getBaseUrl()).getHost();
        PortMapper router = new PortMapper();
        int mapped = router.getExternalPort(lanHost, 8081);
        String publicUrl = "http://" + System.getenv("ROUTER_EXTERNAL_IP") + ":" + mapped + "/";
        assertEquals(prefix + publicUrl, info.getText().toString());
        assertNotEquals(Color.RED, info.getCurrentTextColor());

        shadowOf(activity).clickMenuItem(R.id.info);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String shared = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(publicUrl, new JSONObject(shared).getString("url"));

        activity.findViewById(R.id.buttonMain).performClick();
        await(() -> router.getExternalPort(lanHost, 8081) == 0);
    }

    @Test
    public void withoutARouterTheScreenSaysTheDirectAddressWorks() throws Exception {
        HttpResult.get(System.getenv("ROUTER_URL") + "ssdp?off", null, null, null, null);
        try {
            ServerActivity activity = host.startActivity();
            activity.findViewById(R.id.buttonMain).performClick();
            TextView info = activity.findViewById(R.id.ipv6_info);
            String direct = activity.getString(R.string.ipv6_direct_ok);
            await(() -> info.getText().toString().equals(direct));
        } finally {
            HttpResult.get(System.getenv("ROUTER_URL") + "ssdp?on", null, null, null, null);
        }
    }
}
