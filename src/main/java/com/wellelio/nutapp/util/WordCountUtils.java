/*
 * Counts a display length in which code points 0 to 255 count 1 and all others count 2, e.g. "a中"
 * gives 3.
 */
package com.wellelio.nutapp.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import timber.log.Timber;

public class WordCountUtils {

    @SuppressWarnings("unused")
    public static int getMixedStringLength(@Nullable String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        int length = 0;

        for (int i = 0; i < str.length(); i++) {
            // The loop steps by char, so a surrogate pair is counted at both of its chars, 2 each,
            // giving 4.
            int codePoint = Character.codePointAt(str, i);
            if (codePoint >= 0 && codePoint <= 255) {
                length++;
            } else {
                length += 2;
            }
        }

        Timber.d("计算混合字符串长度＝" + length);

        return length;
    }
}
