package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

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
		try
		{
			if (Build.VERSION.SDK_INT > 10)
			{
				activity.startActivity(new Intent("android.settings.SETTINGS"));
			}
			else activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
		}
        catch (final Exception ex) {
        }
	}

}
