/*
 * Lets native library loading be swapped out; DefaultLibLoader uses System.loadLibrary.
 */
package com.calverex.smart.audioengine.toolkit.api;

/** Loads a native library by its short name; a library that can't be loaded throws. */
public interface ILibLoader {
    void loadLibrary(String libName) throws Exception;
}
