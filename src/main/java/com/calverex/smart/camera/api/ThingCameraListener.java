package com.calverex.smart.camera.api;

import java.nio.ByteBuffer;

/** What the native session reports: its status, its decoded frames and the speaker's echo. */
public interface ThingCameraListener {
    /** A negative status means that the session is gone. */
    void onSessionStatusChanged(int sessionId, int channel, int sessionStatus);

    /** One I420 frame. */
    void onReceiveFrameYUVData(int sessionId, ByteBuffer frame, int width, int height, long timestamp);

    /** PCM of the camera's sound as the phone's speaker played it back into the microphone. */
    void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate);
}
