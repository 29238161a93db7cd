// Stand-in for media3 (an AAR): the media period id type.
package androidx.media3.exoplayer.source;

public interface MediaSource {
    class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }
}
