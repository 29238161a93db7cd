/*
 * Runnable whose branch is fixed by the kind given to the constructor. A failing Callable ends run
 * with an unchecked exception, while a failing close is only logged at WARNING and never escapes
 * run.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Throwables;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.logging.Level;

/** Runs a Callable (kind 1) or quietly closes a Closeable (any other kind). */
public final class c implements Runnable {
    public final int a;
    public final Object b;

    /**
     * Neither argument is checked; a target that does not match the kind fails with
     * ClassCastException only when run executes.
     */
    public c(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 1:
                Callable callable = (Callable) this.b;
                try {
                    callable.call();
                    // Without this break, a successful call would fall into the default branch and
                    // cast the Callable to Closeable.
                    break;
                } catch (Exception e) {
                    Platform.restoreInterruptIfIsInterruptedException(e);
                    // RuntimeException is rethrown unchanged; checked exceptions are wrapped in a
                    // RuntimeException on the next line.
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }
            default:
                Closeable closeable = (Closeable) this.b;
                // A new LazyLogger is built from ClosingFuture.class on every close.
                LazyLogger lazyLogger = new LazyLogger(ClosingFuture.class);
                try {
                    closeable.close();
                } catch (Exception e) {
                    Platform.restoreInterruptIfIsInterruptedException(e);
                    lazyLogger.get().log(Level.WARNING, "thrown by close()", e);
                }
        }
    }
}
