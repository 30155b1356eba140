/*
 * Toggles local recording of the played stream. When the encoder is closed, a click opens a
 * timestamped .aac file in the records directory, using the stream's sample rate and channel
 * count. When the encoder is open, a click closes it. The button label follows the encoder state.
 */
package com.gallalio.android.WirelessMIC;

import android.view.View;
import android.widget.Button;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RecordButtonListener implements View.OnClickListener {
	private final PlayerActivity activity;
	private final Button button;

	RecordButtonListener(PlayerActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}

	@Override
    public final void onClick(View v) {
		if (!activity.encoder.isInitialized()) {
			// The stream format is unknown until both values are reported; if either is zero, the
			// click does nothing.
			if (activity.streamer.getChannelCount() != 0 && activity.streamer.getSampleRate() != 0) {
				SimpleDateFormat sdfNow = new SimpleDateFormat(
						"yyyy-MM-dd.HH.mm.ss", Locale.US);
				Date dateY = new Date(System.currentTimeMillis());

				File saveFile = new File(PlayerActivity.getRecordsDir());
				if (!saveFile.exists()) {
					saveFile.mkdirs();
				}
				// The file name is the records directory, then the prefix, then
				// year-month-day.hour.minute.second, then .aac, so the name changes only once per
				// second.
				String filePath = PlayerActivity.getRecordsDir()
						+ PlayerActivity.getRecordPrefix()
						+ sdfNow.format(dateY) + ".aac";
				// The label changes only when open succeeds, so after a failed open the button
				// still offers to record.
				if (activity.encoder.open(filePath,
						activity.streamer.getSampleRate(), activity.streamer.getChannelCount())) {
					button.setText(activity
							.getString(R.string.stop_record));
				}
			}
		} else {
			activity.encoder.close();
			button.setText(activity.getString(R.string.record));
        }
	}
}
