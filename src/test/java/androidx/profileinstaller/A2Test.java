/*
 * Builds a_2 with the Robolectric application and 0, runs it on the test thread, then waits for
 * the profile file in the app's files directory. The test passes only if the file exists and its
 * text differs from the test thread's name.
 */
package androidx.profileinstaller;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class A2Test {
    @Test
    public void profileIsWrittenOnABackgroundThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File profile = new File(context.getFilesDir(), ProfileInstaller.PROFILE_FILE);
        new a_2(context, 0).run();
        // At most 200 polls of 10 ms each, so about two seconds before giving up; the loop exits
        // as soon as the file appears.
        for (int i = 0; i < 200 && !profile.exists(); i++) {
            Thread.sleep(10);
        }
        // The file can exist before its text is complete, so there is a further 50 ms wait before
        // it is read.
        Thread.sleep(50);
        assertTrue(profile.exists());
        assertNotEquals(Thread.currentThread().getName(), Files.readString(profile.toPath()));
    }
}
