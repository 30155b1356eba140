/*
 * Shows the upload error dialog on the owning callback's activity. It is meant to be posted with
 * runOnUiThread, and any exception thrown while the dialog is built or shown is swallowed.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;

final class UploadErrorRunnable implements Runnable {
	private final VoiceUploadCallback owner;

	UploadErrorRunnable(VoiceUploadCallback owner) {
		this.owner = owner;
	}

	@Override
    public final void run() {
		try {
			new AlertDialog.Builder(owner.activity)
					.setTitle(R.string.upload_error)
					.setMessage(R.string.upload_error_info)
					.setPositiveButton(android.R.string.ok, null).create()
					.show();
		} catch (Exception e) {
		}
	}
}
