/*
 * Static factories for two platform value objects: a recents-screen task description and a regular
 * camera capture session configuration.
 */
package com.calverex.smart.android.common.connecthelper;

import android.app.ActivityManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public abstract class TaskSessionFactory {
    public static ActivityManager.TaskDescription createTaskDescription(String label, int colorPrimary) {
        // The icon resource argument is 0, so only the label and primary colour are set.
        return new ActivityManager.TaskDescription(label, 0, colorPrimary);
    }

    public static SessionConfiguration createSessionConfiguration(ArrayList<OutputConfiguration> arrayList, ExecutorService executorService, CameraCaptureSession.StateCallback stateCallback) {
        // SESSION_REGULAR selects a normal capture session. State callbacks run on the given
        // executor.
        return new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, arrayList, executorService, stateCallback);
    }

    public static void noOp() {
    }
}
