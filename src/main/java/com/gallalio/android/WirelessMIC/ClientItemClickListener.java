/*
 * Opens the player for a tapped client entry, passing its title, URL, user and password as intent
 * extras.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClientItemClickListener implements AdapterView.OnItemClickListener {
    final ClientListActivity activity;
    ClientItemClickListener(ClientListActivity clientListActivity) {
        this.activity = clientListActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The entries are reloaded and indexed by the tapped position, so the row order must match
        // the order of the stored array.
        JSONArray loadEntries = this.activity.loadEntries();
        try {
            JSONObject entry = loadEntries.getJSONObject(i);
            Intent intent = new Intent(this.activity, PlayerActivity.class);
            // A missing key or an out-of-range index throws JSONException, which is dropped, and
            // the player does not open.
            intent.putExtra("title", entry.getString("title"));
            intent.putExtra("url", entry.getString("url"));
            intent.putExtra("user", entry.getString("user"));
            intent.putExtra("passwd", entry.getString("passwd"));
            this.activity.startActivity(intent);
        } catch (JSONException ignored) {
        }
    }
}
