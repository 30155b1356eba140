/*
 * Handles a pick in the client-type dialog. Item 0 shows the MP3 clients and item 1 the Opus
 * clients, each titled with its dialog label plus the codec name; any other index does nothing.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ClientTypeClickListener implements DialogInterface.OnClickListener
{

	final ShowClientsClickListener owner;
	final ArrayList mp3Clients;
	final String[] labels;
	final ArrayList opusClients;

	ClientTypeClickListener(final ShowClientsClickListener owner, final ArrayList mp3Clients, final String[] labels, final ArrayList opusClients)
	{
		this.owner = owner;
		this.mp3Clients = mp3Clients;
		this.labels = labels;
		this.opusClients = opusClients;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n)
	{
		if (n == 0) {
			// The label already holds the count, so "Client MP3: 2" gives the title "Client MP3: 2
			// MP3".
			ServerActivity.showClientList(this.owner.activity, this.mp3Clients, this.labels[0] + " MP3");
		}
		else if (n == 1) {
			ServerActivity.showClientList(this.owner.activity, this.opusClients, this.labels[1] + " Opus");
		}
	}
}
