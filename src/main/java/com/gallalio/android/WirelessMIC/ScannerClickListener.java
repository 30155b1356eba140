/*
 * Starts the external barcode scanner for a result under request code 5, and offers to install it
 * when the launch fails.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

final class ScannerClickListener implements View.OnClickListener {
    final EditorActivity editor;
    ScannerClickListener(EditorActivity editorActivity) {
        this.editor = editorActivity;
    }

    @Override
    public final void onClick(View view) {
        // Any launch failure, such as no activity for the scanner action, shows a dialog whose yes
        // button starts the install flow and whose no button only dismisses it.
        try {
            Intent intent = new Intent("BarMaker.Scanner");
            this.editor.startActivityForResult(intent, 5);
        } catch (Exception e) {
            // Scanner app not installed: offer to install it
            new AlertDialog.Builder(this.editor).setMessage(R.string.install_scanner_tip).setPositiveButton(android.R.string.yes, new ScannerInstallDialogListener(this)).setNeutralButton(android.R.string.no, null).create().show();
        }
    }
}
