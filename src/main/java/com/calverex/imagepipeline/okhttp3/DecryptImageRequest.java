/*
 * Extends ImageRequest with a decryption key and turns an encrypted response body into a decrypted
 * stream. decryptStream has decryptHead read a fixed header, which fills a 16-byte IV and returns
 * a level number. It maps that number to an EncryptLevel and hands the body, level, IV and key to
 * DecryptFilter.buildStream. The extraDiskCacheDisabled flag is only stored here.
 */
package com.calverex.imagepipeline.okhttp3;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calverex.smart.android.common.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;

public class DecryptImageRequest extends ImageRequest {

    private static final String TAG = DecryptImageRequest.class.getSimpleName();

    private byte[] key;

    private boolean extraDiskCacheDisabled;

    @Deprecated
    public DecryptImageRequest(ImageRequestBuilder builder, String token, String random, byte[] key) {
        this(builder, key);
    }

    public DecryptImageRequest(ImageRequestBuilder builder, byte[] key) {
        super(builder);
        this.key = key;
    }

    public boolean isValid() {
        return key != null;
    }

    /**
     * Reads at most the first four bytes as a little-endian int: {2, 0, 0, 0} gives 2 and {0, 1}
     * gives 256. An empty array throws IOException.
     */
    private int byteArray2Int(byte[] bytes) throws IOException {
        int length = Math.min(bytes.length, 4);
        if (length < 1) {
            throw new IOException("version length error");
        }
        int i, t = 0;
        for(i = length - 1; i >= 0; i--) {
            t <<= 8;
            t += (bytes[i] & 0xff);
        }
        return t;
    }

    /**
     * Reads the encrypted data head and fills in the iv.
     *
     * @return EncryptLevel.value()
     */
    private int decryptHead(InputStream encryptInputStream, byte[] iv) throws IOException {
        // 4Byte 头部信息
        byte[] versionBytes = new byte[4];
        encryptInputStream.read(versionBytes);
        int version = byteArray2Int(versionBytes);

        // A short read of the IV, including -1 at end of stream, throws.
        int ivReadBytes = encryptInputStream.read(iv);
        if (ivReadBytes != iv.length) {
            throw new IOException("iv length error");
        }
        // For the 16-byte IV from decryptStream, the header is 4 version bytes, 16 IV bytes, 4
        // skipped, 1 type byte and 39 skipped, 64 bytes in all.
        encryptInputStream.skip(4);

        int encryptType;
        // Only version 2 reads the type byte; other versions skip it and assume AES.
        if (version == 2) {
            encryptType = encryptInputStream.read();
        } else {
            encryptInputStream.skip(1);
            encryptType = EncryptLevel.AES.value();
        }
        encryptInputStream.skip(39);
        L.d(TAG, String.format("decryptHead version:%1$s, level:%2$s", version, encryptType));
        return encryptType;
    }

    public InputStream decryptStream(ResponseBody encryptResponseBody) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        InputStream encryptInputStream = encryptResponseBody.byteStream();
        int encryptType = decryptHead(encryptInputStream, iv);
        EncryptLevel encryptLevel = EncryptLevel.valueOf(encryptType);
        L.d(TAG, "encryptLevel is " + encryptLevel);
        return DecryptFilter.buildStream(encryptResponseBody.byteStream(), encryptLevel, iv, key);
    }

    public byte[] getKey() {
        return key;
    }

    public boolean isExtraDiskCacheDisabled() {
        return extraDiskCacheDisabled;
    }

    public void setExtraDiskCacheDisabled(boolean extraDiskCacheDisabled) {
        this.extraDiskCacheDisabled = extraDiskCacheDisabled;
    }
}
