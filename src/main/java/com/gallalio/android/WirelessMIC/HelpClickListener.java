/*
 * Shows an options help dialog over the server activity when its view is tapped. The OK button has
 * no listener, so it only dismisses the dialog.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.view.View;

final class HelpClickListener implements View.OnClickListener
{
	final ServerActivity activity;

	HelpClickListener(final ServerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view)
	{
		new AlertDialog.Builder(activity).setTitle(R.string.title_options).setMessage(R.string.option_help).setPositiveButton(android.R.string.ok, null).create().show();
	}
}
