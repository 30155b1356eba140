/*
 * Handles a tap on a list row. It stops discovery, puts the chosen server's title, host and port
 * into an intent, returns it as an OK result and finishes the picker.
 */
package com.gallalio.android.ServerPicker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final ServerPickerActivity activity;

    ItemClickListener(ServerPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long index) {
        // Stopping here releases the sockets and timer before finishing; the later stop from
        // onPause does no harm because stop checks for null.
        activity.advertiser.stop();
        ServerInfo serverInfo = (ServerInfo) activity.adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("extra_title", serverInfo.title);
        intent.putExtra("extra_host", serverInfo.host);
        intent.putExtra("extra_port", serverInfo.port);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
