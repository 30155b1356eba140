/*
 * Removes the server's port mapping for the given port, with the work done off the UI thread.
 */
package com.gallalio.android.WirelessMIC;

import android.os.AsyncTask;

import com.gallalio.android.WebCam.PortMapper;

import java.io.IOException;

final class SendCommandTask extends AsyncTask {
    final HttpAudioServer server;
    private PortMapper portMapper;
    private int port;

    public SendCommandTask(HttpAudioServer httpAudioServer, int port) {
        this.server = httpAudioServer;
        this.port = port;
    }

    private Void sendCommand() {
        if (this.portMapper != null) {
            try {
                // The mapping is deleted by port with an empty first argument; an IOException is
                // only printed, and the task still finishes with null.
                this.portMapper.deletePortMapping("", this.port);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return sendCommand();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Created here in onPreExecute, on the UI thread, before doInBackground uses it.
        this.portMapper = new PortMapper();
    }
}
