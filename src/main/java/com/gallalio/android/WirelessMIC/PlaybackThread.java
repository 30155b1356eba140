/*
 * Reads a compressed audio stream from the connection in fixed-size blocks, decodes each block
 * with the owner's MP3 or Ogg decoder, and plays the PCM through an AudioTrack. The track is
 * created on the first decoded block from the decoder's sample rate and channel count, and the
 * owner's handler then gets message 1 with arg1 0. However the loop ends, the track is released,
 * the input is closed and message 1 with arg1 1 is sent; a stream that breaks while still running
 * sends message 0 first. stopAndJoin ends the thread from outside by closing the input so that a
 * blocked read returns.
 */
package com.gallalio.android.WirelessMIC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;

final class PlaybackThread extends Thread {
    final MicPlayer owner;
    private AudioTrack audioTrack;
    private DataInputStream input;
    /**
     * Volatile so that stopAndJoin's write is seen by the read loop; the error path also checks it
     * to tell a requested stop from a failure.
     */
    private volatile boolean running = true;
    public PlaybackThread(MicPlayer micPlayer, DataInputStream dataInputStream) {
        this.owner = micPlayer;
        this.input = dataInputStream;
    }

    private void playOggStream() throws IOException {
        // readFully waits for exactly 4096 bytes, so each decoder call sees one full block; a
        // shorter tail at the end of the stream throws EOFException.
        byte[] packet = new byte[4096];
        while (this.running) {
            this.input.readFully(packet);
            byte[] pcm = this.owner.oggEncoder.decodePacket(packet);
            // Blocks that decode to nothing produce no sound and create no track.
            if (pcm != null && pcm.length > 0) {
                if (this.audioTrack == null) {
                    // The track buffer is four times the first decoded block's length: a 2304-byte
                    // block gives a 9216-byte buffer.
                    this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.owner.oggEncoder.getDecoderSampleRate(), this.owner.oggEncoder.getDecoderChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm.length * 4, AudioTrack.MODE_STREAM);
                    this.audioTrack.play();
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = 0;
                    this.owner.handler.sendMessage(message);
                }
                this.audioTrack.write(pcm, 0, pcm.length);
                this.audioTrack.flush();
                // Each decoded block is also passed to the stream listener if it can still be
                // reached.
                if (this.owner.listenerRef != null && this.owner.listenerRef.get() != null) {
                    ((StreamListener) this.owner.listenerRef.get()).onAudioData(pcm);
                }
            }
        }
    }

    public final int getSampleRate() {
        if (this.audioTrack != null) {
            return this.audioTrack.getSampleRate();
        }
        // Returns 0 until the first block has been decoded and the track exists.
        return 0;
    }

    public final int getChannelCount() {
        if (this.audioTrack != null) {
            return this.audioTrack.getChannelCount();
        }
        return 0;
    }

    public final void stopAndJoin() {
        // Cleared before the input is closed, so the IOException this causes in the read loop is
        // not reported as an error.
        this.running = false;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ignored) {
            }
            this.input = null;
        }
        try {
            // Waits for run to release the track and send its stopped message.
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void finalize() {
        // Closes the input and waits for the thread when the object is finalized.
        stopAndJoin();
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void run() {
        try {
            if (!this.owner.useOgg) {
                // Each MP3 read takes exactly 1050 bytes before decoding.
                byte[] frame = new byte[1050];
                while (this.running) {
                    this.input.readFully(frame);
                    byte[] pcm = this.owner.mp3Encoder.decodeFrame(frame);
                    if (pcm != null) {
                        if (this.audioTrack == null) {
                            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.owner.mp3Encoder.getSampleRate(), this.owner.mp3Encoder.getChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm.length * 4, AudioTrack.MODE_STREAM);
                            this.audioTrack.play();
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = 0;
                            this.owner.handler.sendMessage(message);
                        }
                        this.audioTrack.write(pcm, 0, pcm.length);
                        this.audioTrack.flush();
                        if (this.owner.listenerRef != null && this.owner.listenerRef.get() != null) {
                            ((StreamListener) this.owner.listenerRef.get()).onAudioData(pcm);
                        }
                    }
                }
            } else {
                playOggStream();
            }
            // Reached when running was cleared and the read loop ended without throwing.
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
            if (this.input != null) {
                try {
                    this.input.close();
                } catch (IOException ignored) {
                }
                this.input = null;
            }
            Message stoppedMessage = new Message();
            stoppedMessage.what = 1;
            stoppedMessage.arg1 = 1;
            this.owner.handler.sendMessage(stoppedMessage);
        } catch (IOException e) {
            // Only report an error when the stream broke while still playing
            if (this.running) {
                Message errorMessage = new Message();
                errorMessage.what = 0;
                errorMessage.arg1 = 1;
                this.owner.handler.sendMessage(errorMessage);
            }
            // Cleared so that the thread counts as stopped from here on.
            this.running = false;
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
            if (this.input != null) {
                try {
                    this.input.close();
                } catch (IOException ignored) {
                }
                this.input = null;
            }
            Message stoppedMessage = new Message();
            stoppedMessage.what = 1;
            stoppedMessage.arg1 = 1;
            this.owner.handler.sendMessage(stoppedMessage);
        } catch (Throwable th) {
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
            if (this.input != null) {
                try {
                    this.input.close();
                } catch (IOException ignored) {
                }
                this.input = null;
            }
            Message stoppedMessage = new Message();
            stoppedMessage.what = 1;
            stoppedMessage.arg1 = 1;
            this.owner.handler.sendMessage(stoppedMessage);
            // After the same cleanup, the unexpected failure is rethrown and ends the thread.
            throw th;
        }
    }
}
