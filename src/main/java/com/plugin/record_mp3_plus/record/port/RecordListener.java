package com.plugin.record_mp3_plus.record.port;

/** What an MP3Recorder reports, on the main thread. */
public interface RecordListener {
    /** The microphone could not be opened. */
    void onRecordError5();

    /** The microphone did not start recording. */
    void onRecordError10();

    /** Reading from the microphone failed. */
    void onRecordError15();

    /** The file could not be written. */
    void onRecordError20();

    /** A stopped recording is complete in its file. */
    void onRecordComplete();

    /** More sound was written to the file. */
    void onRecordUpdate();
}
