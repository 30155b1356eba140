/*
 * Holds client-side player state: it validates a stream address, starts a background probe for it,
 * and owns the playback thread that decodes the stream. The MP3 and Ogg decoders and the handler
 * are shared with PlaybackThread, which reads useOgg to pick a decoder and reports back through
 * the handler. listenerRef holds the stream listener weakly.
 */
package com.gallalio.android.WirelessMIC;

import com.gallalio.android.OggOpus.NativeOggOpus;
import com.gallalio.android.WebCam.NativeLameEncode;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public final class MicPlayer {
    private StreamProbeTask connectTask;
    final NativeLameEncode mp3Encoder = new NativeLameEncode();
    final NativeOggOpus oggEncoder = new NativeOggOpus();
    final WeakPlayerHandler handler = new WeakPlayerHandler(this);
    PlaybackThread playbackThread;
    String passwd;
    String status = "";
    boolean useOgg = false;
    String url;
    String user;
    WeakReference listenerRef;

    public MicPlayer(StreamListener streamListener) {
        this.listenerRef = new WeakReference(streamListener);
    }

    public final void releaseEncoders() {
        this.mp3Encoder.openDecoder();
        this.oggEncoder.openDecoder();
    }

    public final void connect(String url, String user, String passwd) throws MalformedURLException {
        // The URL is built only so that a bad address throws MalformedURLException before any
        // field changes or the probe starts.
        new URL(url);
        this.url = url;
        this.user = user;
        this.passwd = passwd;
        this.connectTask = new StreamProbeTask(this);
        this.connectTask.execute(new String[]{url, user, passwd});
    }

    public final void disconnect() {
        // The probe and playback are stopped before the decoders are closed.
        stopConnection();
        this.mp3Encoder.closeDecoder();
        this.oggEncoder.closeDecoder();
    }

    public final void stopConnection() {
        if (this.connectTask != null) {
            this.connectTask.cancel(true);
            this.connectTask = null;
        }
        if (this.playbackThread != null) {
            // Blocks until the playback thread has exited.
            this.playbackThread.stopAndJoin();
            this.playbackThread = null;
        }
    }

    public final int getSampleRate() {
        if (this.playbackThread != null) {
            return this.playbackThread.getSampleRate();
        }
        // Returns -1 when there is no playback thread; a thread whose AudioTrack has not been
        // created yet reports 0.
        return -1;
    }

    public final int getChannelCount() {
        if (this.playbackThread != null) {
            return this.playbackThread.getChannelCount();
        }
        return 0;
    }

    public final String getStatus() {
        return this.status;
    }
}
