/*
 * Checks the input rules for sign-up fields: email shape, password length and characters, and
 * phone numbers per country code.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternUtilsTest {
    @Test
    public void emailNeedsNameDomainAndTopLevelDomain() {
        assertTrue(PatternUtils.isEmail("alice.b+1@mail.example.com"));
        // A domain without a dot and an empty name part are both rejected; isValidEmail returns
        // false on null rather than throwing.
        assertFalse(PatternUtils.isEmail("alice@example"));
        assertFalse(PatternUtils.isEmail("@example.com"));
        assertFalse(PatternUtils.isValidEmail(null));
    }

    @Test
    public void passwordIsSixToTwentyVisibleCharacters() {
        assertTrue(PatternUtils.isValidPassword("abc12!"));
        // Five characters is too short and an inner space is refused. The last case is 21
        // characters, one over the limit of 20.
        assertFalse(PatternUtils.isValidPassword("abc12"));
        assertFalse(PatternUtils.isValidPassword("abc 123"));
        assertFalse(PatternUtils.isValidPassword("a1234567890123456789x"));
    }

    @Test
    public void mainlandPhonesHaveElevenDigitsFromOne() {
        // A number for +86 passes with 11 digits starting with 1; one digit short fails.
        assertTrue(GeneralUtil.isValidPhone("+86", "13812345678"));
        assertFalse(GeneralUtil.isValidPhone("86", "23812345678"));
        assertFalse(GeneralUtil.isValidPhone("+86", "1381234567"));
        // The +44 number passes, while "79-11" is rejected.
        assertTrue(GeneralUtil.isValidPhone("+44", "7911123456"));
        assertFalse(GeneralUtil.isValidPhone("+44", "79-11"));
    }
}
