package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;

final class ShareRecordingClickListener implements View.OnClickListener {
    final com.gallalio.android.WirelessMIC.RecPlayer player;

    ShareRecordingClickListener(final com.gallalio.android.WirelessMIC.RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void onClick(final View view) {
        this.player.releasePlayer();
        // Other apps get the recording through the provider, which grants them read access
        final Uri uri = FileProvider.getUriForFile(this.player, "com.gallalio.android.WirelessMIC.records", new File(this.player.mediaUri.getPath()));
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.player.startActivity(Intent.createChooser(intent, this.player.getString(R.string.share_rec)));
    }
}
