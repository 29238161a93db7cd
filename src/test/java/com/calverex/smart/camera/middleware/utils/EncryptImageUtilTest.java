/*
 * Checks that covers served over HTTP or read from disk reach a DecryptImageView decrypted. A
 * loopback HttpServer serves byte arrays from a map, Fresco is set up with its OkHttp pipeline for
 * each test, and encrypt builds the header-plus-ciphertext layout for each cipher type. The view's
 * drawable is then polled until a bitmap appears, and the PNG's width and height tell which image
 * arrived.
 */
package com.calverex.smart.camera.middleware.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.calverex.drawee.view.DecryptImageView;
import com.calverex.imagepipeline.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EncryptImageUtilTest {
    /**
     * 16 bytes make an AES-128 key; ChaCha20 needs the 32-byte key below.
     */
    private static final String AES_KEY = "0123456789abcdef";
    private static final String CHACHA_KEY = "0123456789abcdef0123456789abcdef";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps request path to body; it is a concurrent map because the server handles requests on its
     * own thread.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which serve reads back to build URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with no body; -1 is HttpServer's length for an empty response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        Fresco.initialize(app, OkHttpImagePipelineConfigFactory.newBuilder(app, null).build());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String path, byte[] body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A PNG whose size tells it apart. */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The served layout: a 64-byte header (version 2, iv, cipher type), then the encrypted image. */
    private static byte[] encrypt(byte[] image, int type, String transformation, String algorithm, String key) throws Exception {
        // The first four IV bytes stay zero and bytes 4 to 15 hold i*7, so every image gets the
        // same IV.
        byte[] iv = new byte[16];
        for (int i = 4; i < 16; i++) {
            iv[i] = (byte) (i * 7);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        // GCM (type 4) uses the full 16-byte IV with a 128-bit tag, ChaCha20 (type 2) takes bytes
        // 4 to 15 as its 12-byte nonce, and CBC (type 3) uses all 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), algorithm),
                type == 4 ? new GCMParameterSpec(128, iv) : new IvParameterSpec(type == 2 ? java.util.Arrays.copyOfRange(iv, 4, 16) : iv));
        // Little-endian: the version int 2, the 16-byte IV, an int 0, then the type byte at offset
        // 24; the rest of the 64 bytes stay zero.
        ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put(iv).putInt(0).put((byte) type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(cipher.doFinal(image));
        return out.toByteArray();
    }

    /** The bitmap that the view shows once the pipeline has answered. */
    private static Bitmap shown(DecryptImageView view) throws InterruptedException {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms; it returns as soon as the
        // current drawable is a BitmapDrawable and fails after about three seconds otherwise.
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Drawable current = view.getDrawable().getCurrent();
            if (current instanceof BitmapDrawable) {
                return ((BitmapDrawable) current).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no image shown");
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void encryptedCoversAreDecryptedAndShown() throws Exception {
        String[][] ciphers = {{"3", "AES/CBC/PKCS5Padding", "AES", AES_KEY}, {"4", "AES/GCM/NoPadding", "AES", AES_KEY},
                {"2", "ChaCha20/NONE/NoPadding", "ChaCha20", CHACHA_KEY}};
        for (int i = 0; i < ciphers.length; i++) {
            String[] c = ciphers[i];
            // Each cover is 10+i wide, so i=1 (GCM) must come back as 11x7; the transformation is
            // the assertion message, so a failure names the cipher.
            String url = serve("/cover" + i + ".jpg", encrypt(png(10 + i, 7), Integer.parseInt(c[0]), c[1], c[2], c[3]));
            DecryptImageView view = new DecryptImageView(app);
            EncryptImageUtil.showCoverImage(url, c[3], view);
            assertEquals(c[1], (10 + i) + "x7", size(shown(view)));
        }

        // A wrong key fails GCM's tag: the view shows the default cover instead
        DecryptImageView failed = new DecryptImageView(app);
        EncryptImageUtil.showCoverImage(serve("/wrong.jpg", encrypt(png(8, 8), 4, "AES/GCM/NoPadding", "AES", AES_KEY)), "fedcba9876543210", failed);
        assertEquals("48x48", size(shown(failed)));

        DecryptImageView plain = new DecryptImageView(app);
        // An unencrypted PNG comes back at its own 9x4 size.
        EncryptImageUtil.showCoverImage(serve("/plain.png", png(9, 4)), "", plain);
        assertEquals("9x4", size(shown(plain)));

        File local = folder.newFile("snapshot.jpg");
        Files.write(local.toPath(), encrypt(png(6, 5), 3, "AES/CBC/PKCS5Padding", "AES", AES_KEY));
        DecryptImageView saved = new DecryptImageView(app);
        // A local path with a suffix is decrypted and set on the view at once: the drawable is
        // read directly, without polling the looper.
        EncryptImageUtil.showCoverImage(local.getPath() + "_1700000000", AES_KEY, saved);
        assertEquals("6x5", size(((BitmapDrawable) saved.getDrawable()).getBitmap()));
    }
}
