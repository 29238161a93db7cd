// Stand-in for the recorder's native MP3 encoder library: it writes what it is given, each
// 16-bit sample as two little-endian bytes, with no compression.
package com.plugin.record_mp3_plus.record;

public final class Mp3Encoder {
    private Mp3Encoder() {
    }

    /** The size of an output buffer that holds the encoding of the given number of samples. */
    public static int bufferSize(int samples) {
        return samples * 2;
    }

    /** Encodes the first samples of pcm into out; answers the number of bytes written. */
    public static int encode(short[] pcm, int samples, byte[] out) {
        for (int i = 0; i < samples; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return samples * 2;
    }
}
