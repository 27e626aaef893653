/*
 * Stand-in for com.bytedance.boost_multidex.BoostMultiDex (not served by any registry): speeds up
 * loading secondary dex files on Android 4.x. Android 5 and later load every dex file natively,
 * and so does the JVM host here, so install has nothing to do.
 */
package com.bytedance.boost_multidex;

import android.content.Context;

public class BoostMultiDex {
    public static void install(Context context) {
    }
}
