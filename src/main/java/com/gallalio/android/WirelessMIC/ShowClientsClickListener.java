/*
 * With the server running, opens a dialog with the count of MP3 and of Opus clients; otherwise it
 * only shows a toast. Picking a line hands both lists and the labels to ClientTypeClickListener.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

final class ShowClientsClickListener implements View.OnClickListener
{

	final ServerActivity activity;

	ShowClientsClickListener(final ServerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view)
	{
		if(!activity.server.isRunning())
		{
			Toast.makeText(activity, R.string.need_run_server, Toast.LENGTH_SHORT).show();
		    return;
		}
		// Both lists are fetched once here, so the dialog and the lists it opens reflect the
		// moment of the click.
		final ArrayList mp3Clients = activity.server.getMp3Clients();
		final ArrayList opusClients = activity.server.getOpusClients();
        final String[] types = { activity.getString(R.string.client)+" MP3: " + mp3Clients.size(), activity.getString(R.string.client)+" Opus: " + opusClients.size() };
        new AlertDialog.Builder(activity).setTitle(R.string.title_recordings).setPositiveButton(android.R.string.ok, null).setItems(types, new ClientTypeClickListener(this, mp3Clients, types, opusClients)).create().show();
	}

}
