/*
 * Opens the credentials QR dialog for the player's stream, reading title, url, user and password
 * from the activity when the click happens.
 */
package com.gallalio.android.WirelessMIC;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
    private final PlayerActivity activity;

    ShareClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ServerActivity.showCredentialsQr(activity, activity.title, activity.url, activity.user, activity.passwd);
    }
}
