/*
 * Runnable that writes the audio format into the status text while active, for example "1Ch
 * 44100Hz" from the channel count and sample rate, and clears the text when inactive.
 */
package com.gallalio.android.WirelessMIC;

import android.widget.TextView;

final class StatusUpdater implements Runnable
{
	final ServerActivity activity;
	final boolean active;

	StatusUpdater(final ServerActivity activity, final boolean active)
	{
		this.activity = activity;
		this.active = active;
	}

	@Override
	public final void run()
	{
		TextView textview;
		String audioFmt;
		if (active) {
			textview = (TextView)activity.findViewById(R.id.status);
			audioFmt = String.format("%dCh %dHz", activity.server.getChannelCount(), activity.server.getSampleRate());
		} else {
			textview = (TextView)activity.findViewById(R.id.status);
			audioFmt = "";
		}
		textview.setText(audioFmt);
	}
}
