/*
 * Pairs a connected client socket with its address string; both fields are fixed at construction.
 */
package com.gallalio.android.WirelessMIC;

import java.net.Socket;

public final class ClientConnection {
    public final Socket socket;
    public final String address;

    public ClientConnection(Socket socket, String address) {
        this.socket = socket;
        this.address = address;
    }
}
