// The host's media metadata reader (a stand-in for the phone's, which reads it from the file):
// a Robolectric shadow of MediaMetadataRetriever that answers the video's width, height and
// duration from an MP4 file's header (its movie and track header boxes).
package com.norrilor.smart_homes;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            while (true) {
                int size = in.readInt();
                String type = type(in);
                if (!type.equals("moov")) {
                    in.skipNBytes(size - 8);
                    continue;
                }
                byte[] moov = new byte[size - 8];
                in.readFully(moov);
                ByteBuffer mvhd = box(ByteBuffer.wrap(moov), "mvhd");
                ByteBuffer tkhd = box(box(ByteBuffer.wrap(moov), "trak"), "tkhd");
                // Unlike the platform's retriever, which reads every key from the file, only
                // duration, width and height are answered here. They are read at the version 0
                // offsets of the movie header and the first track header, so 90000 units at a
                // timescale of 600 give 150000 ms.
                long durationMs = (mvhd.getInt(16) & 0xffffffffL) * 1000 / mvhd.getInt(12);
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(tkhd.getInt(76) >>> 16));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(tkhd.getInt(80) >>> 16));
                break;
            }
        } catch (IOException e) {
            // Not an MP4 with a movie header: nothing is known of it.
        }
        super.setDataSource(path);
    }

    private static String type(DataInputStream in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, StandardCharsets.US_ASCII);
    }

    /** The payload of the first child box of the given type. */
    private static ByteBuffer box(ByteBuffer parent, String type) throws IOException {
        while (parent.remaining() >= 8) {
            int size = parent.getInt();
            byte[] name = new byte[4];
            parent.get(name);
            ByteBuffer payload = parent.slice().limit(size - 8);
            if (new String(name, StandardCharsets.US_ASCII).equals(type)) {
                return payload;
            }
            parent.position(parent.position() + size - 8);
        }
        throw new IOException("no " + type + " box");
    }
}
