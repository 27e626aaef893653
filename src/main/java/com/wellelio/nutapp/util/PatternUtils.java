/*
 * Input rules of the account forms: e-mail addresses and passwords.
 */
package com.wellelio.nutapp.util;

import java.util.regex.Pattern;

public class PatternUtils {
    /**
     * A local part, "@", then one or more dot-separated labels ending in a top-level domain of at
     * least two letters.
     */
    public static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");
    /**
     * 6 to 20 visible ASCII characters (letters, digits, symbols); no spaces.
     */
    public static final Pattern PASSWORD = Pattern.compile("[\\x21-\\x7e]{6,20}");

    private PatternUtils() {
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isValidEmail(String email) {
        return isEmail(email);
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
