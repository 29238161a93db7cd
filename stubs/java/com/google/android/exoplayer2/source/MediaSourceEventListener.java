// Stand-in for ExoPlayer 2 (an AAR): the media source listener member that the app's posted task calls, under
// the name it calls it by (the downstream format change), and the dispatcher's window index.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
    void c0(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);

    class EventDispatcher {
        public final int windowIndex;

        public EventDispatcher(int windowIndex) {
            this.windowIndex = windowIndex;
        }
    }
}
