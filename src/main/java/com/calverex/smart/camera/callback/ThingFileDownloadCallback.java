/*
 * Adds a per-file result to a progressive task's callbacks.
 */
package com.calverex.smart.camera.callback;

/** A download of several files, each reported as it is saved. */
public interface ThingFileDownloadCallback extends ThingProgressiveCallback {
    void onFileFinished(String fileName, int errCode);
}
