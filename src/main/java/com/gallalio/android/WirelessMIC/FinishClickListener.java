/*
 * Dialog button handler that closes the server activity whichever button index is reported.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
	final ServerActivity activity;

	FinishClickListener(final ServerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        activity.finish();
	}
}
