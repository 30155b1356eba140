/*
 * Records push-to-talk voice clips. A touch down, if the callback allows, opens a mono 16-bit 44.1
 * kHz AudioRecord and an AAC encoder on voice.aac in the cache dir, then starts a worker thread
 * (run) that reads blocks and encodes them while the recording flag is set. Lifting or cancelling
 * the touch clears the flag and joins the thread. It then stops and releases the recorder, closes
 * the encoder and hands the path to the callback.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.gallalio.android.Encoder.AacEncoder;

import java.io.File;

/**
 * Push-to-talk: held down, records the microphone to an AAC file in the cache dir; released, hands
 * the file to the callback.
 */
public class RecordButton extends Button implements Runnable {
    private static final int SAMPLE_RATE = 44100;
    private RecordCallback callback;
    private final AacEncoder encoder = new AacEncoder();
    private AudioRecord record;
    private Thread thread;
    /**
     * Volatile because the worker thread reads it in its loop while the UI thread clears it.
     */
    private volatile boolean recording;
    private String path;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setRecordCallback(RecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (callback != null && callback.canStartRecording()) {
                    startRecording();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a successful start sets this, and a start needs a non-null callback, so the
                // callback call below has one.
                if (recording) {
                    stopRecording();
                    callback.onRecordFinished(path);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startRecording() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        path = new File(getContext().getCacheDir(), "voice.aac").getAbsolutePath();
        // The encoder is only opened if the recorder initialized. On either failure the recorder
        // is released and recording stays false, so the touch's release hands nothing to the
        // callback.
        if (record.getState() != AudioRecord.STATE_INITIALIZED || !encoder.open(path, SAMPLE_RATE, 1)) {
            record.release();
            return;
        }
        record.startRecording();
        recording = true;
        thread = new Thread(this);
        thread.start();
    }

    private void stopRecording() {
        recording = false;
        try {
            // Joining first lets the worker finish its last read and encode before the recorder is
            // released and the encoder closed.
            thread.join();
        } catch (InterruptedException e) {
        }
        record.stop();
        record.release();
        encoder.close();
    }

    @Override
    public void run() {
        short[] samples = new short[2048];
        while (recording) {
            int read = record.read(samples, 0, samples.length);
            if (read > 0) {
                encoder.encodeShorts(samples, read);
            }
        }
    }
}
