/*
 * Timer task that sends the same prebuilt datagram through the owner's multicast socket on each
 * run. Failures are swallowed because an exception escaping run would end the Timer's thread.
 */
package com.gallalio.android.ServerPicker;

import java.net.DatagramPacket;
import java.util.TimerTask;

final class AnnounceTask extends TimerTask {
    final DatagramPacket packet;
    final ServerAdvertiser owner;

    AnnounceTask(ServerAdvertiser owner, DatagramPacket packet) {
        this.owner = owner;
        this.packet = packet;
    }

    @Override
    public final void run() {
        try {
            owner.socket.send(this.packet);
        } catch (Exception e) {
        }
    }
}
