/*
 * Shows Material snackbars with an action button. The resource variant resolves its two strings
 * and forwards them with 15000 ms, and the action variant adds fixed colors. Both end in
 * showSnackbar, which creates the bar, chains the three colors and the action onto it and shows
 * it.
 */
package com.wellelio.nutapp.util;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

public class SnackUtils {

    public static void showSnackbarWithAction(
            @NonNull View anchorView, @NonNull String message,
            @NonNull String actionText, int duration,
            @NonNull View.OnClickListener listener) {

        showSnackbar(
                anchorView, message, Color.BLACK, duration, 0xFFFFE7CF, actionText, 0xCCF98913, listener
        );
    }

    public static void showSnackbarResources(
            @NonNull View anchorView, @StringRes int messageRes,
            @StringRes int actionRes, @NonNull View.OnClickListener listener) {

        // A null view, or a view without a context, returns silently before any string is looked
        // up.
        if (anchorView == null || anchorView.getContext() == null) return;

        showSnackbarWithAction(
                anchorView, anchorView.getContext().getString(messageRes),
                anchorView.getContext().getString(actionRes), 15000, listener
        );
    }

    public static void showSnackbar(
            @NonNull View anchorView,
            @NonNull String message, @ColorInt int messageColor, int messageDurationMillis,
            @ColorInt int bgColor, @Nullable String actionText, @ColorInt int actionColor,
            @NonNull View.OnClickListener listener) {

        Snackbar snackbar;
        // A positive duration builds the bar as LENGTH_INDEFINITE and passes the milliseconds on
        // to setDuration. Zero or a negative value is handed to make unchanged, so it must be one of
        // Snackbar's own constants, such as LENGTH_SHORT.
        if (messageDurationMillis > 0) {
            snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_INDEFINITE)
                    .setDuration(messageDurationMillis);
        } else {
            snackbar = Snackbar.make(anchorView, message, messageDurationMillis);
        }
        snackbar
                .setTextColor(messageColor)
                .setBackgroundTint(bgColor)
                .setAction(actionText, listener)
                .setActionTextColor(actionColor)
                .show();
    }
}
