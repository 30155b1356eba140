/*
 * Drives LAN server discovery on a real network. Starting from the saved-servers list, it opens
 * the picker, catches the multicast announcement the picker sends, and answers over TCP with a mix
 * of valid and invalid server descriptions. It then checks which rows the picker lists and what
 * the editor receives once a row is picked. answer() delivers one line per connection, and
 * server() builds a description with the keys the picker reads. ROUTER_URL must be set in the
 * environment.
 */
package com.gallalio.android.ServerPicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WirelessMIC.ClientListActivity;
import com.gallalio.android.WirelessMIC.EditorActivity;
import com.gallalio.android.WirelessMIC.HttpResult;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerPickerActivityTest {
    // The namespace's own address, which the router stand-in shares
    static final String LAN = System.getenv("ROUTER_URL").replaceAll("http://|/", "");

    /**
     * Each call opens its own connection to port 6565, the port the announcement advertises.
     * Closing the writer flushes the line before the socket closes.
     */
    static void answer(String line) throws Exception {
        try (Socket socket = new Socket(LAN, 6565); Writer out = new OutputStreamWriter(socket.getOutputStream())) {
            out.write(line + "\n");
        }
    }

    static String server(int type, String host, int port, boolean auth) throws Exception {
        return new JSONObject().put("key_server", "Server " + host).put("key_app", "mic").put("key_app_type", type)
                .put("key_host", host).put("key_port", port).put("key_auth", auth).toString();
    }

    @Test
    public void findButtonListsAnsweringServersAndThePickOpensTheEditor() throws Exception {
        // Wi-Fi off: the picker takes its address from the network interface (the namespace's LAN)
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class).setup().get();
        ArrayList<View> find = new ArrayList<>();
        // The find button is located by its visible text.
        list.getWindow().getDecorView().findViewsWithText(find, list.getString(com.gallalio.android.WirelessMIC.R.string.find_servers), View.FIND_VIEWS_WITH_TEXT);
        find.get(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // Request code 2 marks the picker, while the editor uses 1, as ClientListActivityTest
        // checks.
        assertEquals(2, request.requestCode);

        // The group is joined before the picker is built, so the announcement sent during setup is
        // not missed. The 10-second timeout bounds the wait for it.
        MulticastSocket group = new MulticastSocket(13130);
        group.setSoTimeout(10000);
        group.joinGroup(new InetSocketAddress("225.1.1.1", 13130), NetworkInterface.getByInetAddress(InetAddress.getByName(LAN)));
        ActivityController<ServerPickerActivity> controller = Robolectric.buildActivity(ServerPickerActivity.class, request.intent).setup();
        ServerPickerActivity picker = controller.get();
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        try {
            group.receive(packet);
        } finally {
            group.close();
        }
        JSONObject announcement = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
        // The announcement must carry app type 2, this host's LAN address and port 6565.
        assertEquals(2, announcement.getInt("key_app_type"));
        assertEquals(LAN, announcement.getString("key_host"));
        assertEquals(6565, announcement.getInt("key_port"));

        try {
            answer("not json");
            answer(server(3, "10.211.0.3", 8081, false));
            answer("{\"key_app_type\":2,\"key_host\":\"10.211.0.4\"}");
            answer("{\"key_app_type\":2,\"key_port\":8081}");
            answer(server(2, LAN, 8081, false));
            answer(server(2, "10.211.0.9", 8081, true));
            answer(server(2, "10.211.0.9", 8081, false));
            answer(server(1, "10.211.0.8", 8082, false));
            // The wait returns at two or more rows, and the next line then requires exactly two.
            HttpResult.waitFor(() -> picker.adapter.getCount() >= 2);
            assertEquals(2, picker.adapter.getCount());
            ListView listView = picker.findViewById(android.R.id.list);
            // Row 0 must show the lock icon, since its answer had auth set; row 1 must show the
            // tablet icon for type 1.
            int[] icons = {R.drawable.ic_router_black_24dp_lock, R.drawable.ic_tablet_black_24dp};
            String[] addresses = {"10.211.0.9:8081", "10.211.0.8:8082"};
            for (int i = 0; i < 2; i++) {
                View row = picker.adapter.getView(i, null, listView);
                assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.itemIcon)).getDrawable()).getCreatedFromResId());
                assertEquals(addresses[i], ((TextView) row.findViewById(R.id.server_address)).getText().toString());
            }

            listView.performItemClick(null, 0, 0);
            assertTrue(picker.isFinishing());
            // The picker's result is handed back to the list by hand, as the editor result is in
            // the other tests.
            shadowOf(list).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            Intent editor = shadowOf(list).getNextStartedActivity();
            assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals("Server 10.211.0.9", editor.getStringExtra("title"));
            assertTrue(editor.getBooleanExtra("title_enable", false));
            assertEquals("http://10.211.0.9:8081", editor.getStringExtra("url"));
        } finally {
            // The picker is torn down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
