/*
 * Handles the yes answer of the install prompt by opening the scanner's store page, whose address
 * comes from a string resource.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ScannerInstallDialogListener implements android.content.DialogInterface.OnClickListener {
	final ScannerClickListener scanner;
	ScannerInstallDialogListener(ScannerClickListener scannerClickListener) {
		this.scanner = scannerClickListener;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		try {
			Uri uri = Uri.parse(this.scanner.editor.getString(R.string.pkg_barmaker_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.scanner.editor.startActivity(intent);
		} catch (Exception e) {
			// No app store available: fall back to the download page
			Uri fallbackUri = Uri.parse("http://app.mi.com/download/49649");
			// If opening the store link fails, a fixed download page is opened instead.
			Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, fallbackUri);
			fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.scanner.editor.startActivity(fallbackIntent);
		}
	}
}
