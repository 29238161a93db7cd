// Stand-in for media3 (an AAR): the media source listener member that the app's posted task calls, under
// the name it calls it by (the downstream format change), and the dispatcher's window index.
package androidx.media3.exoplayer.source;

public interface MediaSourceEventListener {
    void R(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);

    class EventDispatcher {
        public final int windowIndex;

        public EventDispatcher(int windowIndex) {
            this.windowIndex = windowIndex;
        }
    }
}
