/*
 * Runs c's run() with a first argument of 1 or 0 and checks the outcomes the test expects. A
 * Callable runs once, an unchecked exception it throws comes back unchanged, and a checked one
 * comes back as a RuntimeException's cause. A Closeable is closed without its IOException
 * escaping.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CTest {
    @Test
    public void runsACallableAndRethrowsWhatItThrows() {
        List<String> ran = new ArrayList<>();
        new c(1, (java.util.concurrent.Callable<Void>) () -> {
            ran.add("call");
            return null;
        }).run();
        assertEquals(List.of("call"), ran);
        IllegalStateException unchecked = new IllegalStateException("x");
        try {
            new c(1, (java.util.concurrent.Callable<Void>) () -> {
                throw unchecked;
            }).run();
            fail();
        } catch (IllegalStateException e) {
            // assertSame proves that the very same exception object arrives, not a wrapper around
            // it.
            assertSame(unchecked, e);
        }
        try {
            new c(1, (java.util.concurrent.Callable<Void>) () -> {
                throw new IOException("io");
            }).run();
            fail();
        } catch (RuntimeException e) {
            // Only the cause is checked, so any RuntimeException that wraps the IOException
            // passes.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void closesQuietly() {
        List<String> closed = new ArrayList<>();
        new c(0, (java.io.Closeable) () -> {
            closed.add("closed");
            // Because close throws, reaching the assert below proves that run() returned normally
            // even though closing failed.
            throw new IOException("close failed");
        }).run();
        assertEquals(List.of("closed"), closed);
    }
}
