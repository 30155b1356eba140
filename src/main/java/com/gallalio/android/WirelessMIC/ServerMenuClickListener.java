/*
 * Handles the server menu dialog. Each choice shows a credentials QR code built from the server's
 * page title, user and password, with a different address for each choice.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

final class ServerMenuClickListener implements DialogInterface.OnClickListener {
    final ServerActivity activity;

    ServerMenuClickListener(final ServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Index 0 uses the base URL, index 1 uses the server's note and index 2 uses the IPv6 base
        // URL; any other index does nothing.
        if (n == 0) {
            ServerActivity.showCredentialsQr(this.activity, this.activity.server.getPageTitle(), this.activity.server.getBaseUrl(), this.activity.server.getUser(), this.activity.server.getPassword());
        }
	    else if(n == 1)
	    {
		    ServerActivity.showCredentialsQr(this.activity, this.activity.server.getPageTitle(), this.activity.server.getNote(), this.activity.server.getUser(), this.activity.server.getPassword());
	    }
        else if (n == 2) {
            ServerActivity.showCredentialsQr(this.activity, this.activity.server.getPageTitle(), this.activity.server.getIpv6BaseUrl(), this.activity.server.getUser(), this.activity.server.getPassword());
        }
    }
}
