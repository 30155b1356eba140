package com.gallalio.android.WirelessMIC;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Captures from the server's AudioRecord and sends each encoded block to every client. The thread
 * ends itself once no client and no AAC recording remain.
 */
final class AudioBroadcastThread extends Thread {
    final HttpAudioServer server;
    private volatile boolean running = true;
    AudioBroadcastThread(HttpAudioServer httpAudioServer) {
        this.server = httpAudioServer;
    }

    /**
     * The byte argument is not used; it only selects this constructor.
     */
    AudioBroadcastThread(HttpAudioServer httpAudioServer, byte marker) {
        this(httpAudioServer);
    }

    /**
     * Clears running first so run leaves after its current read. Then it closes each client socket
     * under that list's lock and empties both lists.
     */
    public final void shutdown() {
        this.running = false;
        this.server.stopRecordingFile();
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
            Iterator<ClientConnection> it2 = this.server.opusClients.iterator();
            while (it2.hasNext()) {
                Socket socket2 = it2.next().socket;
                if (socket2 != null) {
                    try {
                        socket2.close();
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
        // Any exception, an interrupted sleep included, ends the thread without calling
        // stopCapture.
        try {
            while (this.running) {
                // bufferSize counts bytes and each sample takes two, so a bufferSize of 4096 gives
                // 2048 samples per read.
                short[] samples = new short[(this.server.bufferSize / 2)];
                int read = this.server.record.read(samples, 0, samples.length);
                // An empty or failed read waits 200 ms and retries instead of ending the thread.
                if (read <= 0) {
                    Thread.sleep(200);
                } else {
                    // With no client of either kind and no AAC recording, capture stops and the
                    // thread ends.
                    if (this.server.mp3Clients.isEmpty() && this.server.opusClients.isEmpty() && !this.server.aenc.isInitialized()) {
                        this.server.stopCapture();
                        return;
                    }
                    if (this.server.aenc.isInitialized()) {
                        this.server.aenc.encodeShorts(samples, read);
                    }
                    if (!this.server.opusClients.isEmpty()) {
                        if (this.server.opusenc.isEncoderActive()) {
                            byte[] encodePcm = this.server.opusenc.encodePcm(samples, read);
                            if (encodePcm != null) {
                                // mp3Queue collects the clients whose write failed, opusQueue the pending writes
                                this.server.mp3Queue.clear();
                                this.server.opusQueue.clear();
                                Iterator<ClientConnection> it = this.server.opusClients.iterator();
                                while (it.hasNext()) {
                                    // Writes run in parallel on the executor. The loop below waits
                                    // for all of them, so the slowest client sets the pace of the
                                    // next read.
                                    this.server.opusQueue.add(this.server.executor.submit(new ChannelBWriteTask(this, it.next(), encodePcm)));
                                }
                                Iterator it2 = this.server.opusQueue.iterator();
                                while (it2.hasNext()) {
                                    try {
                                        ((Future) it2.next()).get();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Failed clients are removed only after every write has finished,
                                // so no task still holds them.
                                if (this.server.mp3Queue.size() > 0) {
                                    synchronized (this.server.opusClients) {
                                        this.server.opusClients.removeAll(this.server.mp3Queue);
                                    }
                                    Message message = new Message();
                                    message.what = 0;
                                    this.server.handler.sendMessage(message);
                                }
                            }
                        } else {
                            // If Ogg clients are waiting but the encoder is not active, capture
                            // stops rather than sending nothing.
                            this.server.stopCapture();
                            return;
                        }
                    }
                    if (!this.server.mp3Clients.isEmpty()) {
                        if (this.server.encoder.isEncoderOpen()) {
                            byte[] encodeFrame = this.server.encoder.encodeFrame(samples, read);
                            if (encodeFrame != null) {
                                // Clearing again is possible because every Ogg write has already
                                // been awaited, so none of its failures can end up in this round's
                                // list.
                                this.server.mp3Queue.clear();
                                this.server.opusQueue.clear();
                                Iterator<ClientConnection> it3 = this.server.mp3Clients.iterator();
                                while (it3.hasNext()) {
                                    this.server.opusQueue.add(this.server.executor.submit(new ChannelAWriteTask(this, it3.next(), encodeFrame)));
                                }
                                Iterator it4 = this.server.opusQueue.iterator();
                                while (it4.hasNext()) {
                                    try {
                                        ((Future) it4.next()).get();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (this.server.mp3Queue.size() > 0) {
                                    synchronized (this.server.mp3Clients) {
                                        this.server.mp3Clients.removeAll(this.server.mp3Queue);
                                    }
                                    Message message2 = new Message();
                                    message2.what = 0;
                                    this.server.handler.sendMessage(message2);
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
