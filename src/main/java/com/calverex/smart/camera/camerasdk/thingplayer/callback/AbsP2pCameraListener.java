package com.calverex.smart.camera.camerasdk.thingplayer.callback;

import java.nio.ByteBuffer;

/** A P2P camera's events; override the ones wanted. */
public abstract class AbsP2pCameraListener {
    /** A negative status means that the session is gone. */
    public void onSessionStatusChanged(Object camera, int channel, int sessionStatus) {
    }

    /** One I420 frame of what the camera shows. */
    public void onReceiveFrameYUVData(int sessionId, ByteBuffer frame, int width, int height, long timestamp) {
    }

    /** PCM of the camera's sound as the phone's speaker played it back into the microphone. */
    public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
    }
}
