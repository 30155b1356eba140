/*
 * Opens the RecPlayer activity for a row's file when its play button is tapped. The file is passed
 * as a file URI with the type "audio".
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

final class PlayFileClickListener implements View.OnClickListener {
    final FileListAdapter adapter;
    final File file;

    PlayFileClickListener(final FileListAdapter adapter, final File file) {
        this.adapter = adapter;
        this.file = file;
    }

    @Override
    public final void onClick(final View view) {
        final Intent intent = new Intent(adapter.getContext(), RecPlayer.class);
        // Lets the launch work even when the adapter's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(this.file), "audio");
        this.adapter.getContext().startActivity(intent);
    }
}
