/*
 * Handles the positive button of the delete confirmation dialog. It deletes the file and, only
 * when deletion succeeds, removes the file from the list adapter so its row disappears.
 */
package com.gallalio.android.WirelessMIC;

import android.content.DialogInterface;

final class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    final com.gallalio.android.WirelessMIC.DeleteFileClickListener owner;

    ConfirmDeleteClickListener(final com.gallalio.android.WirelessMIC.DeleteFileClickListener deleteFileClickListener) {
        this.owner = deleteFileClickListener;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        if (this.owner.file.delete()) {
            this.owner.adapter.remove(this.owner.file);
        }
    }
}
