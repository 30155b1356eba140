/*
 * Lists servers found on the local network and returns the tapped one to its caller. Discovery
 * runs only while the screen is resumed: onResume starts the advertiser with this activity as
 * listener, and onPause stops it. onServerFound drops entries from this device's own address and
 * any app type other than 1 or 2, and the adapter then removes duplicates.
 */
package com.gallalio.android.ServerPicker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

public class ServerPickerActivity extends AppCompatActivity implements ServerListener {
    ServerAdapter adapter;
    ServerAdvertiser advertiser;
    private String localIp = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_server_picker);

        // Read once here; onServerFound compares each host with it to skip this device itself. It
        // may be null, which matches no host.
        localIp = ServerAdvertiser.getLocalIpAddress(this);

        advertiser = new ServerAdvertiser(this);
        adapter = new ServerAdapter(this, new ArrayList<ServerInfo>());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        advertiser.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The boolean from start is ignored, so a failed start just leaves the list unchanged.
        advertiser.start(this);
    }

    @Override
    public final void onServerFound(ServerInfo serverInfo) {
        final String host = serverInfo.host;
        if (!host.equals(localIp)) {
            final int appType = serverInfo.appType;
            if (appType == 1 || appType == 2) {
                adapter.addServer(serverInfo);
            }
        }
    }
}
