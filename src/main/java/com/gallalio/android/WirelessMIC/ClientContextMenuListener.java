/*
 * Builds the long-press menu for a client-list row, titling it with that row's entry and filling
 * it from the context_menu resource.
 */
package com.gallalio.android.WirelessMIC;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

final class ClientContextMenuListener implements View.OnCreateContextMenuListener {
    final ClientListActivity activity;
    ClientContextMenuListener(ClientListActivity clientListActivity) {
        this.activity = clientListActivity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The row index selects a map in the activity's entries list, and that map's "TITLE" value
        // becomes the menu header.
        int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        contextMenu.setHeaderTitle((String) ((Map) this.activity.entries.get(position)).get("TITLE"));
        this.activity.getMenuInflater().inflate(R.menu.context_menu, contextMenu);
    }
}
