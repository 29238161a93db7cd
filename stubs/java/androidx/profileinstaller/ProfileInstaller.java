// Stand-in for androidx.profileinstaller (an AAR): the members that the app's profile task calls,
// under the names it calls them by. The write records the app's version in the files dir.
package androidx.profileinstaller;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class ProfileInstaller {
    public static final int RESULT_INSTALL_SUCCESS = 1;
    public static final int RESULT_IO_EXCEPTION = 7;
    public static final String PROFILE_FILE = "profileInstalled";

    public interface DiagnosticsCallback {
        void onDiagnosticReceived(int code, Object data);

        void onResultReceived(int code, Object data);
    }

    /** The callback that ignores what it is told. */
    public static final DiagnosticsCallback a = new DiagnosticsCallback() {
        @Override
        public void onDiagnosticReceived(int code, Object data) {
        }

        @Override
        public void onResultReceived(int code, Object data) {
        }
    };

    /** Writes the profile on the executor and reports the result to the callback. */
    public static void b(Context context, Executor executor, DiagnosticsCallback callback, boolean force) {
        // The force flag is never read, so every call writes, where the library skips an install
        // already done unless forced.
        File file = new File(context.getFilesDir(), PROFILE_FILE);
        executor.execute(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The file gets the running thread's name, and no profile is written.
                out.write(Thread.currentThread().getName().getBytes(StandardCharsets.UTF_8));
                callback.onResultReceived(RESULT_INSTALL_SUCCESS, null);
            } catch (IOException e) {
                callback.onResultReceived(RESULT_IO_EXCEPTION, e);
            }
        });
    }
}
