/*
 * Loads native libraries through System.loadLibrary.
 */
package com.calverex.smart.audioengine;

import com.calverex.smart.audioengine.toolkit.api.ILibLoader;

/** Loads from the app's native libraries; one that is missing throws an Exception. */
public class DefaultLibLoader implements ILibLoader {
    @Override
    public void loadLibrary(String libName) throws Exception {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
