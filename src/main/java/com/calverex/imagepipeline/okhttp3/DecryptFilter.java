/*
 * Wraps a response stream in a CipherInputStream that decrypts as the caller reads, choosing the
 * parameter spec from the level. NONE passes the stream through untouched. The transformation and
 * the key algorithm both come from the level, so a new level needs only those two names, plus a
 * branch here if it uses its iv differently.
 */
package com.calverex.imagepipeline.okhttp3;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts an image body with the cipher that its header named. */
public final class DecryptFilter {
    private DecryptFilter() {
    }

    /**
     * AES-CBC takes the 16-byte iv as it is; AES-GCM takes it as its nonce, with a 128-bit tag
     * after the data; ChaCha20 takes its last 12 bytes as the nonce, the first 4 being its block
     * counter, which starts at 0.
     */
    public static InputStream buildStream(InputStream in, EncryptLevel level, byte[] iv, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // No cipher is built for NONE, so its iv and key are never looked at.
        if (level == EncryptLevel.NONE) {
            return in;
        }
        AlgorithmParameterSpec spec = level == EncryptLevel.GCM ? new GCMParameterSpec(128, iv)
                : new IvParameterSpec(level == EncryptLevel.ChaCha20 ? Arrays.copyOfRange(iv, 4, 16) : iv);
        Cipher cipher = Cipher.getInstance(level.getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, level.getAlgorithm()), spec);
        // Only init's checks on the key and the parameters run here; the data itself is decrypted
        // as the stream is read.
        return new CipherInputStream(in, cipher);
    }
}
