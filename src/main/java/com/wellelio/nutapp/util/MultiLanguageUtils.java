/*
 * The app language chosen in the settings: saved as language and country (both empty means follow
 * the system) and applied to each activity's resources as it is created.
 */
package com.wellelio.nutapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class MultiLanguageUtils {

    private MultiLanguageUtils() {
    }

    /**
     * The phone's own languages, unaffected by what the app applied to its resources.
     */
    public static LocaleListCompat getSystemLocales() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }

    public static void saveLanguage(Context context, String language, String country) {
        PrefUtils.setAppLanguage(context, language);
        PrefUtils.setAppCountry(context, country);
    }

    /**
     * True when the activity already shows the saved language, or no language is saved.
     */
    public static boolean isLocaleApplied(Activity activity) {
        String language = PrefUtils.getAppLanguage(activity);
        if (TextUtils.isEmpty(language)) {
            return true;
        }
        Locale current = activity.getResources().getConfiguration().locale;
        return language.equals(current.getLanguage())
                && PrefUtils.getAppCountry(activity).equals(current.getCountry());
    }

    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        Context app = context.getApplicationContext();
        if (app != null && app != context) {
            updateLocale(app.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    public static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void applyLanguage(Context context, String language, String country) {
        applyLocale(context, new Locale(language == null ? "" : language, country == null ? "" : country));
    }
}
