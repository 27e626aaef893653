/*
 * Exposes encrypt, which is implemented in the native library that the static block loads when the
 * class is first initialized.
 */
package com.wellelio.nutapp.util;

// Don't change this class. Because it is called by jni.

public class TinyAESUtils {
    static {
        System.loadLibrary("tiny-aes-utils");
    }

    public native static byte[] encrypt(byte[] key, byte[] iv, byte[] mm_test_bytes);
}
