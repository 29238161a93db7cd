/*
 * Records through the record_mp3_plus channel of a live MainActivity, with ShadowAudioRecord
 * feeding the recorder, and checks that the file grows, freezes and resumes as the calls say.
 * setUp installs a source that sleeps 5 ms per read and fills every sample with 0x1234, so the
 * writer makes steady progress on its own thread. Setting microphone to a negative value turns
 * every read into that error. Tests call the channel, then wait on the file length or on messages
 * sent to Dart; settledLength tells a stopped writer from a running one.
 */
package com.plugin.record_mp3_plus;

import static com.norrilor.smart_homes.CameraPanelActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;

import com.norrilor.smart_homes.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class RecordMp3PluginTest {
    private static final String CHANNEL = "record_mp3_plus";
    private ActivityController<MainActivity> main;
    private BinaryMessenger messenger;
    private File file;
    /** What the microphone answers to a read: a buffer's worth of sound every 5 ms, or an error. */
    private volatile int microphone = 0;
    private final List<String> answered = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // The 5 ms pause paces reads like a live source. Without it, each read returns
                    // at once and the file grows with no pause at all.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0x1234);
                // A negative microphone value is returned as the read's error code; otherwise each
                // read reports the whole request as filled.
                return microphone < 0 ? microphone : sizeInShorts;
            }
        });
        main = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        file = new File(main.get().getFilesDir(), "voice.mp3");
    }

    private void call(String method, Object arguments) {
        messenger.call(CHANNEL, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                // Only successes are recorded, in call order. error and notImplemented throw, so
                // any such answer fails the test.
                answered.add(method);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                throw new AssertionError(errorMessage);
            }

            public void notImplemented() {
                throw new AssertionError(method);
            }
        });
    }

    /** The file's length once the writer has stopped adding to it. */
    private long settledLength() throws InterruptedException {
        long length;
        // The loop compares two lengths taken 60 ms apart. At one read per 5 ms, a running writer
        // would add about a dozen buffers in that window, so equal lengths mean it has stopped.
        do {
            length = file.length();
            Thread.sleep(60);
        } while (file.length() != length);
        return length;
    }

    @Test
    public void startPauseResumeStop() throws Exception {
        call("start", Map.of("path", file.getPath()));
        await(() -> file.length() > 0);
        call("pause", null);
        long paused = settledLength();
        // One more 60 ms window after settling shows that pause really holds the file, not that
        // the writer is merely slow.
        Thread.sleep(60);
        assertEquals(paused, file.length());
        call("resume", null);
        await(() -> file.length() > paused);
        call("stop", null);
        long stopped = settledLength();
        Thread.sleep(60);
        assertEquals(stopped, file.length());
        assertEquals(List.of("start", "pause", "resume", "stop"), answered);
        // Every sample is 0x1234, so a first pair of 0x34, 0x12 shows the samples were written low
        // byte first at the very start of the file.
        byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), 2);
        assertArrayEquals(new byte[]{0x34, 0x12}, head);
    }

    @Test
    public void recorderErrorsReachDart() throws Exception {
        microphone = AudioRecord.ERROR_INVALID_OPERATION;
        call("start", Map.of("path", file.getPath()));
        await(() -> messenger.sentToDart.stream().anyMatch(c -> c[1].equals("onRecordError") && c[2].equals(15)));

        // microphone is reset first, so this second failure can come only from the path, which
        // sits in a missing folder beneath voice.mp3.
        microphone = 0;
        call("start", Map.of("path", new File(file, "no-such-folder/voice.mp3").getPath()));
        await(() -> messenger.sentToDart.stream().anyMatch(c -> c[1].equals("onRecordError") && c[2].equals(20)));
    }

    @Test
    public void detachingStopsTheRecording() throws Exception {
        call("start", Map.of("path", file.getPath()));
        await(() -> file.length() > 0);
        // Destroying the activity must remove the channel handler and stop the writer without any
        // stop call.
        main.pause().stop().destroy();
        assertFalse(messenger.hasHandler(CHANNEL));
        long stopped = settledLength();
        Thread.sleep(60);
        assertEquals(stopped, file.length());
    }
}
