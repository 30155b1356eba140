/*
 * Robolectric tests press the server screen's main button against a UPnP router on the test
 * network, then read the result from the info line, the router's mapping table and the shared QR
 * payload. Each test starts its activity through a held ServerActivityTest. Any router state a
 * test changes is undone in finally, so the next test finds the router as before. The
 * ROUTER_EXTERNAL_IP and ROUTER_URL environment variables must point at that router.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gallalio.android.WebCam.PortMapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The public address through a UPnP port mapping, against the router stand-in of the tests' network namespace. */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
    /**
     * Supplies activity start-up and teardown, so this class needs no setup of its own.
     */
    final ServerActivityTest host = new ServerActivityTest();

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** The server's port is taken by another machine: the next port in steps of 10 is mapped, and a stop forgets it. */
    @Test
    public void startMapsAFreePortShowsAndSharesThePublicUrlAndStopUnmapsOnlyIt() throws Exception {
        PortMapper router = new PortMapper();
        String other = "10.0.0.99";
        // Holding external port 8081 for a different internal client makes the server's own
        // request for 8081 fail with a conflict, which forces it onto the next port.
        router.addPortMapping("", 8081, other, 8081, "another machine");
        try {
            ServerActivity activity = host.startActivity();
            activity.findViewById(R.id.buttonMain).performClick();
            TextView info = activity.findViewById(R.id.ipv6_info);
            String prefix = activity.getString(R.string.current_client) + ":";
            // The mapping finishes after the click returns, so the test polls for the prefix
            // before it checks the port.
            HttpResult.waitFor(() -> info.getText().toString().startsWith(prefix));

            String lanHost = Uri.parse(activity.server.getBaseUrl()).getHost();
            // The host of the server's base URL is the internal client the mapping must name; 8091
            // is 8081 plus one step of 10.
            assertEquals(8091, router.getExternalPort(lanHost, 8081));
            String publicUrl = "http://" + System.getenv("ROUTER_EXTERNAL_IP") + ":8091/";
            assertEquals(prefix + publicUrl, info.getText().toString());
            assertNotEquals(Color.RED, info.getCurrentTextColor());

            shadowOf(activity).clickMenuItem(R.id.info);
            // The second dialog item (index 1) shares the QR, whose url must be the public
            // address.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(publicUrl, ServerActivityTest.sharedQr().getString("url"));

            activity.findViewById(R.id.buttonMain).performClick();
            HttpResult.waitFor(() -> router.getExternalPort(lanHost, 8081) == 0);
            // The other host's entry must still be there, so the stop removed only the server's
            // own mapping.
            assertEquals(8081, router.getExternalPort(other, 8081));

            // commit writes the preference at once, so the restart that follows already runs
            // without UPnP.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("upnp_on", false).commit();
            activity.findViewById(R.id.buttonMain).performClick();
            assertTrue(activity.server.isRunning());
            shadowOf(activity).clickMenuItem(R.id.info);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // optString is used because the shared payload may then have no url at all.
            assertNotEquals(publicUrl, ServerActivityTest.sharedQr().optString("url"));
        } finally {
            router.deletePortMapping("", 8081);
        }
    }

    @Test
    public void withoutARouterTheScreenSaysTheDirectAddressWorks() throws Exception {
        // With discovery off the router ignores searches, which gives a LAN without a gateway; the
        // finally turns it back on for later tests.
        HttpResult.get(System.getenv("ROUTER_URL") + "ssdp?off", null, null, null, null);
        try {
            ServerActivity activity = host.startActivity();
            activity.findViewById(R.id.buttonMain).performClick();
            TextView info = activity.findViewById(R.id.ipv6_info);
            String direct = activity.getString(R.string.ipv6_direct_ok);
            HttpResult.waitFor(() -> info.getText().toString().equals(direct));
        } finally {
            HttpResult.get(System.getenv("ROUTER_URL") + "ssdp?on", null, null, null, null);
        }
    }
}
