/*
 * Dialog button handler that finishes the given activity whatever the which index is, so any
 * button it is attached to closes the screen.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	private final BaseAppActivity activity;
	
	FinishOnClickListener(BaseAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
