// Stand-in for Fresco's encoded image: bytes that can be closed once; b() closes one quietly.
package com.facebook.imagepipeline.image;

public class EncodedImage {
    private byte[] bytes;

    public EncodedImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public synchronized byte[] getBytes() {
        return bytes;
    }

    public synchronized boolean isValid() {
        return bytes != null;
    }

    public synchronized void close() {
        bytes = null;
    }

    public static void b(EncodedImage image) {
        if (image != null) {
            image.close();
        }
    }
}
