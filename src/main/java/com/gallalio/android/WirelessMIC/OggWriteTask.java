package com.gallalio.android.WirelessMIC;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends one Ogg block to one client on the executor. Only an IOException marks the client as
 * failed, through the server's failedClients.
 */
final class OggWriteTask implements Runnable {
    final AudioBroadcastThread owner;
    final ClientConnection client;
    final byte[] data;
    OggWriteTask(AudioBroadcastThread audioBroadcastThread, ClientConnection clientConnection, byte[] data) {
        this.owner = audioBroadcastThread;
        this.client = clientConnection;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            OutputStream outputStream = this.client.socket.getOutputStream();
            outputStream.write(this.data);
            outputStream.flush();
        } catch (IOException ignored) {
            this.owner.server.failedClients.add(this.client);
        }
    }
}
