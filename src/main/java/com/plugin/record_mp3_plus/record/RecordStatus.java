/*
 * States of a recording that the plugin compares and sets through updateStatus.
 */
package com.plugin.record_mp3_plus.record;

public enum RecordStatus {
    IDEL,
    START,
    RESUME,
    PAUSE,
    BREAK,
    STOP,
    COMPLETE
}
