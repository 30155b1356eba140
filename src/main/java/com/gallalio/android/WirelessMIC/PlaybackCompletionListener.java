/*
 * When playback ends, releases the MediaPlayer and deletes the file that was played, so each file
 * serves one playback.
 */
package com.gallalio.android.WirelessMIC;

import android.media.MediaPlayer;

import java.io.File;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{

	final HttpAudioServer owner;
	final File file;

	PlaybackCompletionListener(final HttpAudioServer owner, final File file)
	{
		this.owner = owner;
		this.file = file;
	}

	@Override
	public final void onCompletion(final MediaPlayer mediaplayer)
	{
		mediaplayer.release();
		file.delete();
	}
}
