package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.view.View;

final class ShareClickListener2 implements View.OnClickListener {
    final com.gallalio.android.WirelessMIC.RecPlayer player;

    ShareClickListener2(final com.gallalio.android.WirelessMIC.RecPlayer recPlayer) {
        this.player = recPlayer;
    }

    @Override
    public final void onClick(final View view) {
        this.player.releasePlayer();
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setDataAndType(this.player.mediaUri, "audio/*");
        this.player.startActivity(Intent.createChooser(intent, this.player.getString(R.string.share_rec)));
    }
}
