/*
 * Captures PCM from the server's recorder in a loop and sends each encoded block to every
 * connected Ogg and MP3 client. Each block is written to all clients of one format in parallel on
 * the server's executor, and the loop waits for every write before it moves on. Clients whose
 * write fails are collected in the server's shared failedClients list, removed from their client
 * list, and reported to the server handler. Capture stops on its own once no stream client and no
 * AAC encoding remain, and shutdown ends the loop from another thread and closes every client
 * socket.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.Future;

final class AudioBroadcastThread extends Thread {
    final HttpAudioServer server;
    /**
     * Volatile so that a shutdown from another thread is seen by the capture loop on its next
     * pass.
     */
    private volatile boolean running = true;
    AudioBroadcastThread(HttpAudioServer httpAudioServer) {
        this.server = httpAudioServer;
    }

    /**
     * The marker byte is not used; this constructor only delegates to the one-argument
     * constructor.
     */
    AudioBroadcastThread(HttpAudioServer httpAudioServer, byte marker) {
        this(httpAudioServer);
    }

    public final void shutdown() {
        this.running = false;
        this.server.stopRecordingFile();
        // Sockets are closed under the list's lock so the list cannot change while it is walked,
        // and any write still in flight on a closed socket then fails.
        synchronized (this.server.mp3Clients) {
            Iterator<ClientConnection> it = this.server.mp3Clients.iterator();
            while (it.hasNext()) {
                Socket socket = it.next().socket;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            this.server.mp3Clients.clear();
        }
        synchronized (this.server.opusClients) {
            Iterator<ClientConnection> it = this.server.opusClients.iterator();
            while (it.hasNext()) {
                Socket socket = it.next().socket;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            this.server.opusClients.clear();
        }
    }

    @Override
    public final void run() {
        setName("AudioThread");
        try {
            while (this.running) {
                // The buffer holds bufferSize / 2 shorts: a bufferSize of 4096 gives 2048 samples,
                // which is the same 4096 bytes.
                short[] samples = new short[(this.server.bufferSize / 2)];
                int read = this.server.audioRecord.read(samples, 0, samples.length);
                // When nothing was read, the loop waits 200 ms and retries instead of spinning.
                if (read <= 0) {
                    Thread.sleep(200);
                } else {
                    // With no listeners for either stream and no AAC encoding running, there is
                    // nothing to feed, so capture stops and the thread ends.
                    if (this.server.mp3Clients.isEmpty() && this.server.opusClients.isEmpty() && !this.server.aacEncoder.isInitialized()) {
                        this.server.stopCapture();
                        return;
                    }
                    if (this.server.aacEncoder.isInitialized()) {
                        this.server.aacEncoder.encodeShorts(samples, read);
                    }
                    if (!this.server.opusClients.isEmpty()) {
                        // If the Ogg encoder is not active while Ogg clients are waiting, capture
                        // ends entirely rather than skipping those clients.
                        if (this.server.oggEncoder.isEncoderActive()) {
                            // A null result means the encoder has not produced a full block yet,
                            // so nothing is sent on this pass.
                            byte[] oggData = this.server.oggEncoder.encodePcm(samples, read);
                            if (oggData != null) {
                                // Both lists are shared with the MP3 branch below and reused for
                                // each block, so they are cleared before each fan-out.
                                this.server.failedClients.clear();
                                this.server.pendingWrites.clear();
                                Iterator<ClientConnection> clients = this.server.opusClients.iterator();
                                while (clients.hasNext()) {
                                    this.server.pendingWrites.add(this.server.executor.submit(new OggWriteTask(this, clients.next(), oggData)));
                                }
                                // Waiting on every future keeps blocks in order for each client
                                // and makes failedClients complete before it is read; exceptions
                                // from get are dropped.
                                Iterator writes = this.server.pendingWrites.iterator();
                                while (writes.hasNext()) {
                                    try {
                                        ((Future) writes.next()).get();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Message 0 makes the server handler call the listener's
                                // onPlaybackError.
                                if (this.server.failedClients.size() > 0) {
                                    synchronized (this.server.opusClients) {
                                        this.server.opusClients.removeAll(this.server.failedClients);
                                    }
                                    Message message = new Message();
                                    message.what = 0;
                                    this.server.handler.sendMessage(message);
                                }
                            }
                        } else {
                            this.server.stopCapture();
                            return;
                        }
                    }
                    // Same fan-out as the Ogg branch, using the MP3 client list and encoder.
                    if (!this.server.mp3Clients.isEmpty()) {
                        if (this.server.lameEncoder.isEncoderOpen()) {
                            byte[] mp3Data = this.server.lameEncoder.encodeFrame(samples, read);
                            if (mp3Data != null) {
                                this.server.failedClients.clear();
                                this.server.pendingWrites.clear();
                                Iterator<ClientConnection> clients = this.server.mp3Clients.iterator();
                                while (clients.hasNext()) {
                                    this.server.pendingWrites.add(this.server.executor.submit(new Mp3WriteTask(this, clients.next(), mp3Data)));
                                }
                                Iterator writes = this.server.pendingWrites.iterator();
                                while (writes.hasNext()) {
                                    try {
                                        ((Future) writes.next()).get();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (this.server.failedClients.size() > 0) {
                                    synchronized (this.server.mp3Clients) {
                                        this.server.mp3Clients.removeAll(this.server.failedClients);
                                    }
                                    Message message = new Message();
                                    message.what = 0;
                                    this.server.handler.sendMessage(message);
                                }
                            }
                        } else {
                            this.server.stopCapture();
                            return;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
