/*
 * Deletes the content at a uri through the ContentResolver delete overload that takes a Bundle of
 * query arguments, passing none.
 */
package androidx.media3.exoplayer.source.mediaparser;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/** Calls that need API 30, kept apart from their callers. */
public abstract class a_2 {
    public static void t(ContentResolver resolver, Uri uri) {
        resolver.delete(uri, (Bundle) null);
    }
}
