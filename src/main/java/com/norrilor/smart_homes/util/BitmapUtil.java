/*
 * Publishes an existing MP4 file to the device video gallery. A single set of media-store columns
 * is built from the file and inserted as a new video row. On API 29 and later the file's bytes are
 * then copied into that row and the pending flag is cleared; below 29 the row simply names the
 * file path. If there is no content resolver, or the insert or copy throws, the path goes to the
 * media scanner instead. A path with no file behind it does nothing.
 */
package com.norrilor.smart_homes.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.norrilor.smart_homes.CameraPanelActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class BitmapUtil {
    /**
     * durationSeconds is stored in milliseconds, e.g. 12 becomes 12000; width and height are
     * stored as given.
     */
    public static void saveVideoToGallery(CameraPanelActivity cameraPanelActivity, String filePath, int width, int height, int durationSeconds) {
        Uri uri = null;
        File file = new File(filePath);
        if (file.exists()) {
            long currentTimeMillis = System.currentTimeMillis();
            // The capacity of 11 matches the columns put below when the pre-29 path column is
            // included.
            ContentValues contentValues = new ContentValues(11);
            // From API 29 the media store refuses a row that names its own file path.
            if (Build.VERSION.SDK_INT < 29) {
                contentValues.put("_data", filePath);
            }
            contentValues.put("title", file.getName());
            contentValues.put("duration", durationSeconds * 1000);
            contentValues.put("width", width);
            contentValues.put("height", height);
            contentValues.put("_size", file.length());
            contentValues.put("datetaken", currentTimeMillis);
            contentValues.put("_display_name", file.getName());
            // The two date columns are in seconds while datetaken stays in milliseconds, e.g.
            // 90500 ms gives 90.
            contentValues.put("date_modified", currentTimeMillis / 1000);
            contentValues.put("date_added", currentTimeMillis / 1000);
            contentValues.put("mime_type", "video/mp4");
            ContentResolver contentResolver = cameraPanelActivity.getContentResolver();
            if (contentResolver != null) {
                try {
                    Uri insertedUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                    try {
                        // Below API 29 the row names the file itself, which is then in the gallery
                        // as it is: opening the row for writing would empty the video.
                        if (Build.VERSION.SDK_INT >= 29) {
                            OutputStream openOutputStream = contentResolver.openOutputStream(insertedUri);
                            FileInputStream fileInputStream = new FileInputStream(filePath);
                            // Copies one byte per read and write call until read returns -1 at the
                            // end of the file.
                            while (true) {
                                int read = fileInputStream.read();
                                if (read == -1) {
                                    break;
                                }
                                openOutputStream.write(read);
                            }
                            fileInputStream.close();
                            openOutputStream.close();
                            // The same ContentValues is cleared and reused, so the update changes
                            // only is_pending and date_expires.
                            contentValues.clear();
                            contentValues.put("is_pending", 0);
                            contentValues.putNull("date_expires");
                            // Setting is_pending to 0 lets other apps see the row now that its
                            // data is written.
                            contentResolver.update(insertedUri, contentValues, null, null);
                        }
                        // uri is set only once the video is in the gallery; after a failed copy
                        // the scanner fallback below runs.
                        uri = insertedUri;
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= 30) {
                            androidx.media3.exoplayer.source.mediaparser.a_2.t(contentResolver, insertedUri);
                        }
                    }
                } catch (Exception e) {
                    // A failed insert leaves uri null, so the scanner fallback runs.
                    e.printStackTrace();
                }
            }
            // Fall back to the media scanner when the video could not be inserted
            if (uri == null) {
                // The completion callback is empty, so nothing waits on or reacts to the scan.
                MediaScannerConnection.scanFile(cameraPanelActivity, new String[]{filePath}, new String[]{"video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override // android.media.MediaScannerConnection.OnScanCompletedListener
                    public final void onScanCompleted(String path, Uri scannedUri) {
                    }
                });
            }
        }
    }
}
