// Stand-in for ExoPlayer 2 (an AAR): the media period id type.
package com.google.android.exoplayer2.source;

public interface MediaSource {
    class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }
}
