/*
 * Turns an encrypted image file on disk into a Bitmap. The file is wrapped as an OkHttp
 * ResponseBody sized by the file's length, and DecryptImageRequest decrypts that body's stream
 * with the key's bytes. BitmapFactory then decodes the decrypted bytes.
 */
package com.calverex.smart.camera.middleware.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calverex.imagepipeline.okhttp3.DecryptImageRequest;
import com.calverex.smart.android.common.utils.L;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.InputStream;

import okhttp3.ResponseBody;
import okio.Okio;

/** Decrypts an image file saved in the layout that the cloud serves: a 64-byte header, then the data. */
public final class ImageEncryptionUtil {
    private ImageEncryptionUtil() {
    }

    /** The image, or null when the file can't be read, decrypted or decoded. */
    public static Bitmap decryptImage(String path, String key) {
        File file = new File(path);
        // The request is built from the file's Uri, and the key goes in as the bytes of the key
        // string.
        DecryptImageRequest request = new DecryptImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file)), key.getBytes());
        // Try-with-resources closes the decrypting stream and then the body, and with it the file
        // source, even when reading or decoding fails.
        try (ResponseBody body = ResponseBody.create(null, file.length(), Okio.buffer(Okio.source(file)));
             InputStream in = request.decryptStream(body)) {
            byte[] bytes = in.readAllBytes();
            // decodeByteArray returns null when the decrypted bytes are not a decodable image, so
            // a wrong key can also end in null without an exception.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            L.e("ImageEncryptionUtil", "decryptImage " + path + ": " + e);
            return null;
        }
    }
}
