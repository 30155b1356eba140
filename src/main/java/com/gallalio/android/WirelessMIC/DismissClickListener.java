/*
 * Dialog button handler that asks the activity to request storage permissions again once it is
 * pressed.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final BaseAppActivity activity;

	DismissClickListener(final BaseAppActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i)
	{
        activity.requestStoragePermissions();
	}
}
