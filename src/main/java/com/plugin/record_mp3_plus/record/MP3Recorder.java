/*
 * Captures 16-bit mono PCM from the microphone and writes it through Mp3Encoder to a file,
 * reporting progress and the outcome to RecordListener on the main thread. The caller's thread
 * only sets flags. start launches a worker that loops while recording is true and skips writing
 * while status is PAUSE. Clearing recording ends the loop, after which the worker releases the
 * microphone and reports completion only if nothing failed and status was STOP.
 */
package com.plugin.record_mp3_plus.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.plugin.record_mp3_plus.record.port.RecordListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into an MP3 file on its own thread while {@link #recording} holds. The
 * status set through {@link #updateStatus} pauses and resumes the writing; a recording that ends
 * as STOP is complete.
 */
public class MP3Recorder {
    /**
     * 44100 Hz is the rate Android documents as supported by AudioRecord on every device.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * These volatile fields are written by the caller's thread and read by the worker, so each
     * change is seen on the worker's next check.
     */
    public volatile File file;
    public volatile RecordStatus status = RecordStatus.IDEL;
    public volatile boolean recording;
    private final RecordListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The worker from the last start, kept only so the next start can join it.
     */
    private Thread thread;

    public MP3Recorder(File file, RecordListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public void updateStatus(RecordStatus status) {
        this.status = status;
    }

    /** Starts recording into the file, once a recording that was ended has finished writing. */
    public void start() {
        // Waits for the previous worker to close its file and release the microphone before a new
        // one opens them; an interrupt ends the wait early and restores the interrupt flag.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Set before the thread starts, so the worker's first loop check already sees true.
        recording = true;
        updateStatus(RecordStatus.START);
        // Captured now, so changing the public file field later does not redirect this recording.
        File target = file;
        thread = new Thread(() -> record(target), "MP3Recorder");
        thread.start();
    }

    private void record(File target) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            recording = false;
            audioRecord.release();
            // recording is cleared before the error is posted, so the listener already sees the
            // recorder as stopped.
            report(listener::onRecordError5);
            return;
        }
        // getMinBufferSize counts bytes and each sample takes two, so a 3584-byte minimum, for
        // example, gives reads of 1792 shorts.
        short[] pcm = new short[bufferSize / 2];
        // Mp3Encoder.bufferSize sizes the output for one read of pcm.length samples, so each
        // encode fits in this one array.
        byte[] mp3 = new byte[Mp3Encoder.bufferSize(pcm.length)];
        Runnable end = null;
        try (OutputStream out = new FileOutputStream(target)) {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                // Setting end skips the loop, while the finally block still releases the
                // microphone.
                end = listener::onRecordError10;
            }
            // Stops at the first error or when another thread clears recording.
            while (end == null && recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    end = listener::onRecordError15;
                } else if (status != RecordStatus.PAUSE) {
                    // Encodes only the samples actually read, which can be fewer than pcm.length.
                    out.write(mp3, 0, Mp3Encoder.encode(pcm, read, mp3));
                    // One update is posted for each chunk written.
                    report(listener::onRecordUpdate);
                }
            }
        } catch (IOException e) {
            // Also catches failures to open or close the file, because the try-with-resources
            // covers both.
            end = listener::onRecordError20;
        } finally {
            recording = false;
            // stop is called only if recording actually began; the native recorder is released on
            // every path.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        // Completion needs both a clean end and status STOP; a loop that ends with status START or
        // PAUSE reports nothing, and COMPLETE is set before the callback is posted.
        if (end == null && status == RecordStatus.STOP) {
            updateStatus(RecordStatus.COMPLETE);
            end = listener::onRecordComplete;
        }
        if (end != null) {
            report(end);
        }
    }

    private void report(Runnable callback) {
        // Every listener call runs on the main thread, in the order this worker posts them.
        mainHandler.post(callback);
    }
}
