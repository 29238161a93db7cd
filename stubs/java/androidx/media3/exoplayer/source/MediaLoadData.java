// Stand-in for media3 (an AAR): what a media load carried.
package androidx.media3.exoplayer.source;

public class MediaLoadData {
    public final int dataType;

    public MediaLoadData(int dataType) {
        this.dataType = dataType;
    }
}
