/*
 * Packs a task selector and up to four untyped arguments into one Runnable, so a single class can
 * stand in wherever a Runnable is taken. run switches on a, casts b through e to the types the
 * chosen branch expects and makes one call with them. A wrong argument type for that branch fails
 * with ClassCastException only when run executes, not at construction. The branches cover
 * media-source event delivery for two player libraries, a disk-cache write, a Flutter error reply,
 * saving a recorded video and three SDK calls.
 */
package androidx.media3.exoplayer.source

import android.media.MediaMetadataRetriever
import android.util.Log
import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.cache.BufferedDiskCache
import com.facebook.imagepipeline.image.EncodedImage
import com.norrilor.smart_homes.CameraPanelActivity
import com.norrilor.smart_homes.RecordClickRunnable
import com.norrilor.smart_homes.util.BitmapUtil
import com.calverex.sdk.hardware.LanControlCallback
import com.calverex.sdk.home.HomeCacheModel
import com.calverex.sdk.home.HomeOperationCallback
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean
import com.calverex.smart.camera.middleware.p2p.ThingSmartCameraP2P
import com.calverex.smart.home.sdk.bean.HomeBean
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/** Runs one of several posted tasks, selected by [a], on up to four captured arguments. */
class h(
    @JvmField val a: Int,
    @JvmField val b: Any?,
    @JvmField val c: Any?,
    @JvmField val d: Any?,
    @JvmField val e: Any?
) : Runnable {
    override fun run() {
        // Any a other than 0 to 6, negative values included, falls to the last branch, which
        // connects b as a ThingSmartCameraP2P using c, d and e.
        when (a) {
            // Only the window index is taken from the dispatcher in b; c receives it together with
            // the period id and load data, either of which may be null.
            0 -> {
                (c as MediaSourceEventListener)
                    .R(
                        (b as MediaSourceEventListener.EventDispatcher).windowIndex,
                        d as MediaSource.MediaPeriodId?,
                        e as MediaLoadData?
                    )
            }

            // The finally block runs whether f returns or throws, so the staging-area call and
            // EncodedImage.b happen in both cases; with a null e the !! throws inside finally, and
            // that exception replaces any thrown by f.
            1 -> {
                val cache = c as BufferedDiskCache
                val key = d as CacheKey
                val image = e as EncodedImage?
                try {
                    cache.f(key, image)
                } finally {
                    cache.stagingArea.d(key, image!!)
                    EncodedImage.b(image)
                }
            }

            // Reports a failure to the Flutter side through MethodChannel.Result.error: c is the
            // error code, d the optional message and e the optional details.
            2 -> {
                (b as MethodChannel.Result).error(
                    c as String,
                    d as String?,
                    e
                )
            }

            // Same shape as case 0, but for the com.google.android.exoplayer2 listener and types,
            // with the call going to c0.
            3 -> {
                (c as com.google.android.exoplayer2.source.MediaSourceEventListener)
                    .c0(
                        (b as com.google.android.exoplayer2.source.MediaSourceEventListener.EventDispatcher).windowIndex,
                        d as com.google.android.exoplayer2.source.MediaSource.MediaPeriodId?,
                        e as com.google.android.exoplayer2.source.MediaLoadData?
                    )
            }

            // The metadata read, the save and the scheduling all run synchronously on whatever
            // thread runs this task; only the dialog step is deferred to the activity's handler.
            4 -> {
                val videoPath = c as String
                val activity = d as CameraPanelActivity
                val progressDialog = e as Ref.ObjectRef<*>
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(videoPath)
                // extractMetadata returns strings or null; Integer.valueOf throws on a null or
                // non-numeric value, and then nothing is saved and nothing is posted. The
                // retriever is released before that, once the three values are read.
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                retriever.release()
                Log.e("durantioin", java.lang.String.valueOf(duration))
                // Integer division truncates: a duration of 12999 ms is passed as 12 seconds, and
                // anything under 1000 ms as 0.
                BitmapUtil.saveVideoToGallery(
                    activity,
                    videoPath,
                    Integer.valueOf(width).toInt(),
                    Integer.valueOf(height).toInt(),
                    // The retriever gives milliseconds; BitmapUtil takes seconds.
                    Integer.valueOf(duration).toInt() / 1000
                )
                // The dialog is dismissed a second after the save returns.
                activity.handler.postDelayed(RecordClickRunnable(progressDialog), 1000L)
            }

            // b is passed as the first argument of the static deliver rather than used as the
            // receiver; the three strings go through unchanged and may be null.
            5 -> {
                LanControlCallback.deliver(
                    b as LanControlCallback,
                    c as String?,
                    d as String?,
                    e as String?
                )
            }

            // The callback, home and list data from c, d and e may each be null and are handed to
            // deliverHome on b as they are.
            6 -> {
                (b as HomeCacheModel.SecondaryParseCallback).deliverHome(
                    c as HomeOperationCallback<*>?,
                    d as HomeBean?,
                    e as ThingSecondaryListDataBean?
                )
            }

            else -> {
                (b as ThingSmartCameraP2P).doConnectWithBean(
                    c as String?,
                    d as CameraInfoBean?,
                    e as OperationDelegateCallBack?
                )
            }
        }
    }
}
