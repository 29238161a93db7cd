/*
 * Tests ThingVideoCaptureDevice on Robolectric's camera2 shadows, extended to behave like a phone.
 * A capture session answers on the caller's looper. A repeating request pushes one frame to each
 * target surface. ImageReader images come with padded rows and chroma samples two bytes apart.
 * sample() gives each byte a value from its plane, row and column, so i420() can build the exact
 * planar frame the device must produce from those padded planes. The test registers two cameras of
 * different sizes and checks the permission gate, the format reported to the callback, camera
 * switching, and a restart from a thread with no looper.
 */
package com.calverex.smart.camera.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ThingVideoCaptureDeviceTest.PhoneCamera.class, ThingVideoCaptureDeviceTest.PhoneCameraSession.class,
        ThingVideoCaptureDeviceTest.PhoneCameraImage.class})
public class ThingVideoCaptureDeviceTest {
    /** The bytes at the end of each row of the phone camera's planes. */
    private static final int PAD = 8;

    /** The phone's camera, which, as the platform does, answers a session on the caller's looper when given no handler. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class PhoneCamera extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on the caller's looper, so a session started on
            // the main thread is configured when the main looper is idled.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A session of the phone's camera: a repeating request sends one frame to each of its targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class PhoneCameraSession extends ShadowCameraCaptureSessionImpl {
        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
            // Posting an empty canvas to each target makes one frame appear on it. The returned 1
            // is the sequence id.
            for (Surface target : request.getTargets()) {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
            return 1;
        }
    }

    /** The phone camera's YUV_420_888 frame: padded rows, chroma samples two bytes apart, as phones give them. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class PhoneCameraImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = type.getDeclaredConstructor(type.getEnclosingClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 3);
            int w = getWidth(), h = getHeight();
            // For a 32x24 frame every row stride is 40, and U and V hold 16x12 samples two bytes
            // apart.
            Array.set(planes, 0, plane.newInstance(image, w + PAD, 1, plane(w, h, 1, 0)));
            Array.set(planes, 1, plane.newInstance(image, w + PAD, 2, plane(w / 2, h / 2, 2, 1)));
            Array.set(planes, 2, plane.newInstance(image, w + PAD, 2, plane(w / 2, h / 2, 2, 2)));
            return planes;
        }

        private ByteBuffer plane(int samples, int rows, int pixelStride, int component) {
            int rowStride = getWidth() + PAD;
            // The buffer ends at the last sample, not at the end of a full padded row. For Y of
            // 32x24 it is 40*23 + 31 + 1 = 952 bytes, and for U 40*11 + 15*2 + 1 = 471.
            byte[] data = new byte[rowStride * (rows - 1) + (samples - 1) * pixelStride + 1];
            // Padding and chroma gaps hold 0xEE, so any byte the device copies from them breaks
            // the comparison with i420().
            Arrays.fill(data, (byte) 0xEE);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < samples; c++) {
                    data[r * rowStride + c * pixelStride] = sample(component, r, c);
                }
            }
            return ByteBuffer.wrap(data);
        }
    }

    private static byte sample(int component, int row, int column) {
        // Component 1, row 2, column 5 gives 60 + 6 + 5 = 71. Larger sums wrap in the byte cast
        // the same way on both sides.
        return (byte) (component * 60 + row * 3 + column);
    }

    private static CameraCharacteristics camera(int width, int height) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        int format = 0x22; // the format of a SurfaceTexture's stream
        // The map offers a single size for that format, at 33,333,333 ns per frame, so the device
        // must use it whatever size it asks for.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(format, width, height, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(format, width, height, 33_333_333L)},
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        return characteristics;
    }

    /** An I420 frame as the phone camera's frame must become: all Y, then all U, then all V. */
    private static byte[] i420(int w, int h) {
        // w*h*3/2 bytes: 32x24 gives 768 Y bytes and 192 each of U and V, 1152 in all.
        byte[] frame = new byte[w * h * 3 / 2];
        int i = 0;
        for (int component = 0; component < 3; component++) {
            int cw = component == 0 ? w : w / 2, ch = component == 0 ? h : h / 2;
            for (int r = 0; r < ch; r++) {
                for (int c = 0; c < cw; c++) {
                    frame[i++] = sample(component, r, c);
                }
            }
        }
        return frame;
    }

    @Test
    public void capturesI420FramesFromEitherCamera() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        Shadows.shadowOf(cameras).addCamera("0", camera(32, 24));
        Shadows.shadowOf(cameras).addCamera("1", camera(48, 36));
        List<String> frames = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        ThingVideoCaptureDevice device = new ThingVideoCaptureDevice(app, (frame, format, width, height, yStride, uStride, vStride, rotation, ts) -> {
            frames.add(format + " " + width + "x" + height + " " + yStride + "/" + uStride + "/" + vStride);
            data.add(frame.array());
        });

        // 16x12 is asked for, yet the frames below come at the camera's only size.
        assertEquals(0, device.initialize(16, 12, 15, 0));
        assertEquals(-1, device.startCapture()); // no CAMERA permission yet
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, device.startCapture());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The strides equal the plane widths, 32 not 40, because the device repacks the planes
        // without PAD.
        assertEquals(List.of("0 32x24 32/16/16"), frames);
        assertArrayEquals(i420(32, 24), data.get(0));

        // Moves to camera 1, whose 48x36 size the reported strides follow.
        device.switchCamera();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 48x36 48/24/24", frames.get(1));
        assertArrayEquals(i420(48, 36), data.get(1));
        assertEquals(0, device.stopCapture());

        // Started again from a thread without a looper, as the native layer does.
        List<Integer> started = new ArrayList<>();
        // Returns 0 and resumes with the last selected camera. Its frame is delivered once the
        // main looper is idled.
        Thread starter = new Thread(() -> started.add(device.startCapture()));
        starter.start();
        starter.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), started);
        assertEquals("0 48x36 48/24/24", frames.get(2));
        assertEquals(0, device.stopCapture());
    }
}
