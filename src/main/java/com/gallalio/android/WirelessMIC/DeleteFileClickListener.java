/*
 * Shows a confirmation dialog titled with the file name when a row's delete button is tapped.
 * ConfirmDeleteClickListener does the deletion, and the negative button only dismisses the dialog.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

final class DeleteFileClickListener implements View.OnClickListener {
    final FileListAdapter adapter;
    final File file;

    DeleteFileClickListener(final FileListAdapter adapter, final File file) {
        this.adapter = adapter;
        this.file = file;
    }

    @Override
    public final void onClick(final View view) {
        new AlertDialog.Builder(this.adapter.getContext()).setTitle(this.file.getName()).setMessage(R.string.confirm_delete_file).setPositiveButton(R.string.delete, new ConfirmDeleteClickListener(this)).setNegativeButton(android.R.string.no, null).create().show();
    }
}
