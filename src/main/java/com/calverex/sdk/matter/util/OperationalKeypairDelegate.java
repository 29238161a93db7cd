/*
 * Supplies the controller's operational public key. On first use it generates an EC key pair on
 * secp256r1 and stores both halves Base64-encoded in KeyValueStore. On every call it rebuilds the
 * public key from its stored X.509 form and returns it as an uncompressed 65-byte point.
 */
package com.calverex.sdk.matter.util;

import chip.devicecontroller.KeypairDelegate;

import com.calverex.sdk.matterlib.KeyValueStore;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** The app's operational key pair (EC P-256), made once and kept in the Matter store. */
public enum OperationalKeypairDelegate implements KeypairDelegate {
    INSTANCE;
    private static final String PUBLIC_KEY = "OPERATIONAL_PUBLIC_KEY";
    private static final String PRIVATE_KEY = "OPERATIONAL_PRIVATE_KEY";

    @Override
    public synchronized byte[] getPublicKey() throws KeypairException {
        try {
            String stored = KeyValueStore.get(PUBLIC_KEY);
            if (stored == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                java.security.KeyPair pair = generator.generateKeyPair();
                // The private key is stored before the public one, so a stored public key means
                // its private half was written too.
                KeyValueStore.put(PRIVATE_KEY, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                stored = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
                KeyValueStore.put(PUBLIC_KEY, stored);
            }
            ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(stored)));
            // Uncompressed SEC1 layout: 0x04, then X in bytes 1-32 and Y in bytes 33-64, each
            // big-endian and left-padded with zeros.
            byte[] point = new byte[65];
            point[0] = 0x04;
            copy(key.getW().getAffineX(), point, 1);
            copy(key.getW().getAffineY(), point, 33);
            return point;
        } catch (Exception e) {
            throw new KeypairException("no operational key", e);
        }
    }

    private static void copy(BigInteger coordinate, byte[] into, int offset) {
        byte[] bytes = coordinate.toByteArray();
        int length = Math.min(bytes.length, 32);
        // toByteArray is signed, so a coordinate with its top bit set comes as 33 bytes with a
        // leading zero, and that zero is dropped; a 31-byte coordinate lands one byte further
        // right behind a zero pad.
        System.arraycopy(bytes, bytes.length - length, into, offset + 32 - length, length);
    }
}
