/*
 * Streams camera2 preview frames from one of two cameras as planar I420 byte arrays, handed either
 * to a Java VideoCaptureCallback or to a native method tied to a handle. The call order matters:
 * initialize sets the requested size, frame rate and camera id, and picks a preview size.
 * startCapture checks the permission and opens the camera. onOpened then runs startPreview, which
 * builds the request, the ImageReader and the session, and onConfigured starts the repeating
 * request. Each frame is repacked in the reader listener, and stopCapture releases the session,
 * device and reader. mCameraName, mPreviewSize and mFrameRate written during initialization are
 * read later on the main-looper handler.
 */
package com.calverex.smart.camera.bean;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calverex.smart.camera.ThingCameraSDKManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class ThingVideoCaptureDevice {

    /**
     * Log tag passed to the SDK logger in every message here.
     */
    public static final String TAG = "ThingVideoCaptureDevice";
    /** The camera's callbacks and frames come on the main thread, whichever thread starts capture. */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Used as both ends of the auto-exposure target FPS range, so the camera is asked for a fixed
     * rate.
     */
    private int mFrameRate;
    /**
     * Requested frame size; getOptimalSize treats it as a minimum and an aspect-ratio target, not
     * an exact output size.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Camera id string looked up in CameraManager; set by initialize_ and also read by getRotation
     * and startCapture, so those need initialize to have run first.
     */
    private String mCameraName;
    /*
     * 0-backcamera
     * 1-front camera
     * */
    private int mCameraId = 0;
    /**
     * The camera is chosen by these id strings alone; initialize_ returns -1 when the id is absent
     * from the device's list.
     */
    private String CAMERA_BACK = "0";
    private String CAMERA_FRONT = "1";
    /**
     * Set in onOpened and cleared in stopCapture; startPreview dereferences it, so it only runs
     * from onOpened.
     */
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mCaptureBuilder;
    private CaptureRequest mCaptureRequest;
    private CameraCaptureSession mCameraSession;
    /**
     * Chosen in initialize_; its dimensions size the ImageReader, so every frame has this width
     * and height.
     */
    private Size mPreviewSize;
    private ImageReader mReader;
    /**
     * Direct buffer reused across frames on the native path; allocated lazily and dropped in
     * stopCapture so a new session can size it afresh.
     */
    private ByteBuffer captureFrame = null;

    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
    };
    /**
     * Device callbacks arrive on mHandler; only onOpened drives the pipeline, while disconnect and
     * error are just logged and leave mCameraDevice as it is.
     */
    private CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            ThingCameraSDKManager.Builder().getILog().i(TAG, "CameraDevice.StateCallback onOpened!");
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            ThingCameraSDKManager.Builder().getILog().i(TAG, "CameraDevice.StateCallback onDisconnected!");
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            ThingCameraSDKManager.Builder().getILog().i(TAG, "CameraDevice.StateCallback onError:" + error);
        }
    };
    private CameraCaptureSession.StateCallback mCaptureStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Building here, after startPreview has added the reader surface as a target, makes
            // the repeating request deliver frames into mReader.
            mCaptureRequest = mCaptureBuilder.build();
            mCameraSession = session;
            try {
                mCameraSession.setRepeatingRequest(mCaptureRequest, null, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On failure nothing is retried or reported, so no frames ever reach the listener.
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        }
    };
    /**
     * Zero for the Context constructor; frames go to onVideoCaptureFrameRecv only when it is
     * nonzero and no Java callback is set.
     */
    private final long nativeHandle;
    private final VideoCaptureCallback videoCaptureCallback;
    private final Context context;

    /**
     * Used with a native handle: no Java callback, and the context is the SDK manager's
     * application context.
     */
    public ThingVideoCaptureDevice(long nativeHandle) {
        videoCaptureCallback = null;
        this.nativeHandle = nativeHandle;
        mCameraId = 0;
        this.context = ThingCameraSDKManager.appContext;
    }

    /**
     * Maps mCameraId 0 to "0" and any other value to "1", then searches the device's id list. It
     * returns 0 after choosing mPreviewSize from the SurfaceTexture output sizes, or -1 if the id
     * is missing or camera access fails.
     */
    public int initialize_() {
        String cameraCode;
        if (mCameraId == 0) {
            cameraCode = CAMERA_BACK;
        } else {
            cameraCode = CAMERA_FRONT;
        }
        mCameraName = cameraCode;
        String mobileBrand = Build.BRAND;
        ThingCameraSDKManager.Builder().getILog().i(TAG, "ThingVideoCaptureDevice::initialize mobile brand:" + mobileBrand + " camera name:" + mCameraName);
        ThingCameraSDKManager.Builder().getILog().i(TAG, "openCamera width:" + mFrameWidth + " height:" + mFrameHeight);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            cameraManager.getCameraIdList();
            for (String cameraId : cameraManager.getCameraIdList()) {
                if (cameraId.equals(mCameraName)) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    mPreviewSize = getOptimalSize(map.getOutputSizes(SurfaceTexture.class), mFrameWidth, mFrameHeight);
                    ThingCameraSDKManager.Builder().getILog().i(TAG, "preview Size: width:" + mPreviewSize.getWidth() + " height:" + mPreviewSize.getHeight());
                    return 0;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Java-callback variant: nativeHandle is 0, so frames reach only the given callback.
     */
    public ThingVideoCaptureDevice(Context context, VideoCaptureCallback callback) {
        this.nativeHandle = 0;
        this.videoCaptureCallback = callback;
        mCameraId = 0;
        this.context = context;
    }

    /**
     * Walks the ContextWrapper base-context chain to an Activity; returns null when there is none,
     * which makes startCapture skip the permission prompt.
     */
    private static Activity findActivity(Context context) {
        if(context instanceof Activity) {
            return (Activity)context;
        } else {
            return context instanceof ContextWrapper ? findActivity(((ContextWrapper)context).getBaseContext()) : null;
        }
    }
    /**
     * Tries up to three passes in the camera's listed order, then a fallback. Pass 1 wants the
     * same aspect ratio, strictly larger than the request, width at most 1280; when rotation is 90
     * or 270 the request is compared transposed. Pass 2 takes the first size whose height exceeds
     * both requested sides and whose width is at least 1280. Pass 3 takes the smallest-area size
     * covering the request in both orientations. The fallback is cameraSizes[0].
     */
    private Size getOptimalSize(Size[] cameraSizes, int width, int height) {
        List<Size> fitSizes = new ArrayList<>();

        for (Size os : cameraSizes) {
            ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera supported size width:" + os.getWidth() + " height:" + os.getHeight());
        }
        Size[] candidates;
        int count;
        int index;
        Size os;
        if (getRotation() != 90 && getRotation() != 270) {
            candidates = cameraSizes;
            count = cameraSizes.length;

            for(index = 0; index < count; ++index) {
                os = candidates[index];
                // Example at rotation 0 for 640x480: 1280x960 gives 960*640 == 1280*480 == 614400,
                // exceeds both sides and is within 1280, so it is returned.
                if (os.getHeight() * width == os.getWidth() * height && os.getWidth() > width && os.getHeight() > height && os.getWidth() <= 1280) {
                    ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera size width:" + os.getWidth() + " height:" + os.getHeight() + " selected." );
                    return os;
                }
            }
        } else {
            candidates = cameraSizes;
            count = cameraSizes.length;

            for(index = 0; index < count; ++index) {
                os = candidates[index];
                // Transposed check, e.g. a 480x640 request with 1280x960: 1280*480 == 960*640,
                // 1280 > 640 and 960 > 480, so it matches.
                if (os.getWidth() * width == os.getHeight() * height && os.getWidth() > height && os.getHeight() > width && os.getWidth() <= 1280) {
                    ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera size width:" + os.getWidth() + " height:" + os.getHeight() + " selected." );
                    return os;
                }
            }
        }

        candidates = cameraSizes;
        count = cameraSizes.length;

        for(index = 0; index < count; ++index) {
            os = candidates[index];
            ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera supported size width:" + os.getWidth() + " height:" + os.getHeight());
            if (os.getHeight() > width && os.getHeight() > height && os.getWidth() >= 1280) {
                ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera size width:" + os.getWidth() + " height:" + os.getHeight() + " selected." );
                return os;
            }
        }

        candidates = cameraSizes;
        count = cameraSizes.length;

        for(index = 0; index < count; ++index) {
            os = candidates[index];
            ThingCameraSDKManager.Builder().getILog().i(TAG, "The camera supported size width:" + os.getWidth() + " height:" + os.getHeight());
            // Requiring both width and height to cover both requested sides keeps the size large
            // enough whichever way the frame is rotated.
            if (os.getWidth() >= width && os.getHeight() >= height && os.getWidth() >= height && os.getHeight() >= width) {
                fitSizes.add(os);
            }
        }

        // Comparing by area picks the smallest qualifying size; if no size qualified, the first
        // listed camera size is returned.
        if (fitSizes.size() > 0) {
            return Collections.min(fitSizes, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight()
                            - rhs.getWidth() * rhs.getHeight());
                }
            });
        } else if (fitSizes.size() > 0) {
            return fitSizes.get(0);
        } else
            return cameraSizes[0];
    }

    /**
     * Rotation in degrees combining the sensor orientation with the display rotation. Example: a
     * back camera with sensor 90 and display ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front
     * camera with sensor 270 and the same display gives (270 + 90) % 360 = 0. Returns 0 if camera
     * access fails.
     */
    private int getRotation() {
        int rotation = 0;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(mCameraName);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // The front camera adds the display angle and the back camera subtracts it; the +360
            // keeps the back-camera result non-negative before the modulo.
            if (mCameraName.equals(CAMERA_FRONT)) {
                rotation = (sensorOrientation + degrees) % 360;
            } else {
                rotation = (sensorOrientation - degrees + 360) % 360;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    private void startPreview() {
        try {
            // Runs from onOpened; it sets up the request, the reader and its listener, then asks
            // for a session whose onConfigured starts streaming.
            mCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

            // Uses mFrameRate from initialize; a value the camera does not support in its FPS
            // ranges is not checked here.
            mCaptureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(mFrameRate, mFrameRate));

            mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);

            // At most two images are buffered; acquireLatestImage below skips older pending
            // frames, so slow processing drops frames instead of queueing them.
            mReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();   // 最新有效帧
                    if (image != null){
                        Image.Plane[] planes = image.getPlanes();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int[] strides = new int[planes.length];
                        for (int i = 0; i < planes.length; i++) {
                            // The strides of the repacked tmp buffer: rows of width Y samples,
                            // then width / 2 U and V samples.
                            strides[i] = i == 0 ? width : width / 2;
                        }

                        // 3/2 of the pixel count holds a full Y plane plus quarter-size U and V
                        // planes, e.g. 640x480 gives 460800 bytes.
                        byte[] tmp = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                        byte[] bytes = null;
                        try {
                            //YUV_420_888 格式转YUV420_PLANAR
                            int ySize = width * height;

                            // YUV_420_888 reports 12 bits per pixel, so this is ySize * 12 / 8,
                            // the same length as tmp.
                            bytes = new byte[ySize * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
                            //u分量和v分量的缓存数组
                            byte[] uPlane = new byte[ySize / 4];
                            byte[] vPlane = new byte[ySize / 4];

                            //重新布局
                            int offsetY = 0;
                            int offsetU = 0;
                            int offsetV = 0;
                            // Each plane is copied into a tightly packed layout by skipping the
                            // row padding and, for chroma, the interleave given by the pixel
                            // stride.
                            for (int i = 0; i < planes.length; i++) {
                                byte[] data;
                                int offsetData = 0;
                                ByteBuffer buffer = null;
                                //每个像素间的间隔
                                int pixelsStride = planes[i].getPixelStride();
                                //每行数据所占字节数（含填充）
                                int rowStride = planes[i].getRowStride();
                                //每行宽度
                                int rowWidth = image.getWidth();
                                //选择i值来确定选择YUV中的哪一个色域
                                switch (i) {
                                    case 0:
                                        buffer = planes[i].getBuffer();
                                        data = new byte[buffer.capacity()];
                                        buffer.get(data);
                                        //拼接y分量
                                        for (int m = 0; m < height; m++) {
                                            // Copies only rowWidth bytes per row but advances the
                                            // source by rowStride, dropping any padding at the end
                                            // of each row.
                                            System.arraycopy(data, offsetData, bytes, offsetY, rowWidth);
                                            offsetData += rowStride;
                                            offsetY += rowWidth;
                                        }
                                        break;
                                    case 1:
                                        buffer = planes[i].getBuffer();
                                        data = new byte[buffer.capacity()];
                                        buffer.get(data);
                                        //拼接u分量
                                        for (int m = 0; m < height / 2; m++) {
                                            for (int j = 0; j < rowWidth / 2; j++) {
                                                uPlane[offsetU] = data[offsetData];
                                                offsetData += pixelsStride;
                                                offsetU++;
                                            }

                                            // Moves the source to the next chroma row: with pixel
                                            // stride 2 the inner loop advanced width bytes, with
                                            // stride 1 it advanced width / 2, and the remainder up
                                            // to rowStride is skipped. Example: width 640,
                                            // rowStride 640, stride 2 advances 640 and adds 0.
                                            if (pixelsStride == 2) {
                                                offsetData += rowStride - rowWidth;
                                            } else if (pixelsStride == 1) {
                                                offsetData += rowStride - rowWidth / 2;
                                            }
                                        }
                                        break;
                                    case 2:
                                        buffer = planes[i].getBuffer();
                                        data = new byte[buffer.capacity()];
                                        buffer.get(data);
                                        //拼接v分量
                                        offsetData = 0;
                                        for (int m = 0; m < height / 2; m++) {
                                            for (int j = 0; j < rowWidth / 2; j++) {
                                                vPlane[offsetV] = data[offsetData];
                                                offsetData += pixelsStride;
                                                offsetV++;
                                            }
                                            if (pixelsStride == 2) {
                                                offsetData += rowStride - rowWidth;
                                            } else if (pixelsStride == 1) {
                                                offsetData += rowStride - rowWidth / 2;
                                            }
                                        }
                                        break;
                                }
                            }
                            image.close();
                            //将u分量和v分量依次拼接在y分量之后
                            System.arraycopy(uPlane, 0, bytes, offsetY, ySize / 4);
                            System.arraycopy(vPlane, 0, bytes, offsetY + ySize / 4, ySize / 4);

                        } catch (Exception e) {
                            image.close();
                            Log.i("ImageUtil", e.toString());
                            return;
                        }

                        // Copies the packed frame into tmp, which the delivery code below wraps or
                        // copies from.
                        System.arraycopy(bytes, 0, tmp, 0, tmp.length);

                        image.close();

                        // A callback set through the Context constructor takes precedence over the
                        // native handle. The format is I420, the planar layout built above.
                        if (videoCaptureCallback != null) {
                            ByteBuffer buffer = ByteBuffer.wrap(tmp);
                            int rotation = getRotation();
                            videoCaptureCallback.onFrameCaptured(buffer, I420, width, height, strides[0], strides[1], strides[2], rotation, System.currentTimeMillis());
                        } else if (nativeHandle != 0) {
                            // Allocated once at the first frame's size and reused; stopCapture
                            // nulls it so a camera switch with a different preview size allocates
                            // a matching buffer.
                            if (captureFrame == null) {
                                captureFrame = ByteBuffer.allocateDirect(tmp.length);
                            }
                            captureFrame.clear();
                            captureFrame.put(tmp);
                            // Rotation is recomputed for every frame, so turning the display while
                            // streaming changes the value passed with later frames.
                            int rotation = getRotation();
                            onVideoCaptureFrameRecv(captureFrame, ImageFormat.YUV_420_888, width, height,
                                    strides[0], strides[1], strides[2], rotation, System.currentTimeMillis(), nativeHandle);
                        }
                    }
                }
            }, mHandler);
            // The reader surface must be a target before createCaptureSession, or the request
            // built in onConfigured would have no output.
            mCaptureBuilder.addTarget(mReader.getSurface());

            // A null handler delivers session callbacks on the calling thread's looper, which here
            // is the main looper because this runs from onOpened.
            mCameraDevice.createCaptureSession(Arrays.asList(mReader.getSurface()),
                    mCaptureStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the direct buffer of packed planes with the strides of that layout, the rotation in
     * degrees, a wall-clock timestamp in milliseconds and the handle given to the constructor.
     */
    public native void onVideoCaptureFrameRecv(ByteBuffer bb, int format, int width, int height,
                                               int yStride, int uStride, int vStride, int rotation, long ts, long nativeHandle);

    public int deInitialize() {
        return stopCapture();
    }

    /**
     * Stores the request and camera id for later use by startPreview and switchCamera, then
     * returns initialize_'s 0 or -1.
     */
    public int initialize(int frameWidth, int frameHeight, int frameRate, int cameraId){
        mFrameRate = frameRate;
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        mCameraId = cameraId;
        return initialize_();
    }

    /**
     * Returns 0 once openCamera has been requested; the camera actually opens later in onOpened.
     * If the permission is missing it prompts when an Activity can be found and returns -1 without
     * waiting, so the caller has to call again after the grant.
     */
    public int startCapture() {
        ThingCameraSDKManager.Builder().getILog().i(TAG, "startCapture enter");
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = findActivity(context);
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
            }
            ThingCameraSDKManager.Builder().getILog().i(TAG, "startCapture requestPermissions failed");
            return -1;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameraManager != null) {
                cameraManager.openCamera(mCameraName, mDeviceStateCallback, mHandler);
                ThingCameraSDKManager.Builder().getILog().i(TAG, "startCapture succeeded.");
                return 0;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Stops the repeating request before closing the session, then closes the device and the
     * reader; it returns 0 even if stopping the session threw, and may be called when nothing is
     * open.
     */
    public int stopCapture() {
        ThingCameraSDKManager.Builder().getILog().i(TAG, "stopCapture.");
        if (mCameraSession != null) {
            try {
                mCameraSession.stopRepeating();
                mCameraSession.close();
                mCameraSession = null;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
        if (captureFrame != null) {
            captureFrame = null;
        }
        return 0;
    }

    /**
     * Alternates the id between 0 and 1, reuses the stored size and rate, and restarts capture
     * only when the other camera id exists.
     */
    public void switchCamera() {
        stopCapture();
        mCameraId = (mCameraId == 0) ? 1 : 0;
        if (initialize(mFrameWidth, mFrameHeight, mFrameRate, mCameraId) == 0) {
            startCapture();
        }
    }

    /**
     * Format codes for VideoCaptureCallback; the frames delivered to the callback here are always
     * marked I420.
     */
    public static final int I420 = 0;
    public static final int NV12 = 1;

    /**
     * Implemented by the host app to receive each repacked frame on the main thread together with
     * its plane strides, rotation and timestamp.
     */
    public interface VideoCaptureCallback {
        void onFrameCaptured(ByteBuffer yuvFrame, int format, int width, int height, int yStride,
                             int uStride, int vStride, int rotation, long ts);
    }
}
