/*
 * Opens the entry editor from the client list when the add control is tapped, asking for its
 * result back under request code 1.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.view.View;

final class AddClientClickListener implements View.OnClickListener {
    final ClientListActivity activity;
    AddClientClickListener(ClientListActivity clientListActivity) {
        this.activity = clientListActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivityForResult(new Intent(this.activity, EditorActivity.class), 1);
    }
}
