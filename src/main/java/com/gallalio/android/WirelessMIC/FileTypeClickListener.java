package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

import java.util.ArrayList;

final class FileTypeClickListener implements DialogInterface.OnClickListener
{

	final ShowFilesClickListener owner;
	final ArrayList mp3Files;
	final String[] labels;
	final ArrayList opusFiles;

	FileTypeClickListener(final ShowFilesClickListener owner, final ArrayList mp3Files, final String[] labels, final ArrayList opusFiles)
	{
		this.owner = owner;
		this.mp3Files = mp3Files;
		this.labels = labels;
		this.opusFiles = opusFiles;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n)
	{
		if (n == 0) {
			ServerActivity.showClientList(this.owner.activity, this.mp3Files, this.labels[0] + " MP3");
		}
		else if (n == 1) {
			ServerActivity.showClientList(this.owner.activity, this.opusFiles, this.labels[1] + " Opus");
		}
	}
}
