/*
 * Runs the accept loop for the advertiser's TCP server socket on its own thread. It turns each
 * incoming line into a ServerInfo and hands it to the owner's handler, so listeners are called on
 * the handler's thread rather than here. The loop ends when the socket is closed, when accept
 * fails or when accept returns null.
 */
package com.gallalio.android.ServerPicker;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionListener extends Thread {
    final ServerAdvertiser owner;
    private final ServerSocket serverSocket;

    public ConnectionListener(ServerAdvertiser owner, ServerSocket serverSocket) {
        this.owner = owner;
        this.serverSocket = serverSocket;
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends run through the outer catch.
     */
    public final void close() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
    }

    // Reads one JSON line per connection and passes valid server entries to the handler.
    @Override
    public final void run() {
        setName("PickerThread");
        while (true) {
            if (this.serverSocket == null || this.serverSocket.isClosed()) {
                return;
            }
            try {
                Socket socket = this.serverSocket.accept();
                if (socket != null) {
                    try {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        try {
                            // A null line, from a peer that closes without sending, becomes an
                            // empty string that JSONObject rejects, so the connection is dropped.
                            JSONObject jsonObject = new JSONObject(line != null ? line : "");
                            ServerInfo info = new ServerInfo(this.owner, jsonObject.optString("key_server", ""), jsonObject.optString("key_app", ""), jsonObject.optInt("key_app_type", 0), jsonObject.optString("key_host", ""), jsonObject.optInt("key_port", 0), jsonObject.optBoolean("key_auth", false));
                            // Missing keys fall back to defaults, so a line with a host but no
                            // key_port gets port 0 and is discarded.
                            if (info.port > 0 && info.host.length() > 0) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = info;
                                this.owner.handler.sendMessage(msg);
                            }
                        } catch (JSONException ignored) {
                        }
                        socket.close();
                    } catch (IOException ignored) {
                        try {
                            socket.close();
                        } catch (IOException alsoIgnored) {
                        }
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
