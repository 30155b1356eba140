/*
 * Dialog button handler that opens a system settings screen.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

final class SettingsClickListener implements DialogInterface.OnClickListener
{

	final ServerActivity activity;

	SettingsClickListener(final ServerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n)
	{
		// Failures to start the screen, such as no activity handling the intent, are caught and
		// ignored.
		try
		{
			// Above API 10 the general settings screen opens, while older versions go straight to
			// the wireless settings.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
			else activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
        catch (final Exception ex) {
        }
	}

}
