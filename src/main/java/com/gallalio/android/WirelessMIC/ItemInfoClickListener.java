/*
 * Handles a tap on an entry of a list dialog by opening a second dialog with that entry's title
 * and its ClientConnection's address.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ItemInfoClickListener implements DialogInterface.OnClickListener {
    final ServerActivity activity;
    final ArrayList items;
    final String[] titles;

    ItemInfoClickListener(final ServerActivity activity, final String[] titles, final ArrayList items) {
        this.activity = activity;
        this.titles = titles;
        this.items = items;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The index n selects both the title and the connection, so titles and items must match
        // index for index.
        new AlertDialog.Builder(this.activity).setTitle(this.titles[n]).setMessage(((ClientConnection) this.items.get(n)).address).setPositiveButton(android.R.string.ok, null).create().show();
    }
}
