/*
 * Runs on the handler's thread and passes each message 0 from the listener thread to the
 * advertiser's current ServerListener, holding the advertiser only through a weak reference.
 */
package com.gallalio.android.ServerPicker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ServerHandler extends Handler {
    final WeakReference ownerRef;

    ServerHandler(ServerAdvertiser owner) {
        this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        ServerAdvertiser owner = (ServerAdvertiser) this.ownerRef.get();
        if (msg.what == 0) {
            ServerInfo info = (ServerInfo) msg.obj;
            owner.serverListener.onServerFound(info);
        }
    }
}
