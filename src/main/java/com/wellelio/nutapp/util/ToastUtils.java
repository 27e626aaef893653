/*
 * Shows short toasts centered on screen, using an inflated custom layout with an optional icon.
 * The warning and update variants fix the icon, and the resource variants resolve a string first.
 * Every path ends in showCustomToast, which runs the null, finishing-Activity and inflater checks
 * before building the toast.
 */
package com.wellelio.nutapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;

public class ToastUtils {
    public static void showUpdateWarnToastResource(@NonNull Context context, @StringRes int resId) {
        showToastWithIconResource(context, R.drawable.ic_toast_update_warn, resId);
    }

    public static void showUpdateWarnToast(@NonNull Context context, @NonNull String message) {
        showCustomToast(context, R.drawable.ic_toast_update_warn, message);
    }

    public static void showWarnToastResource(@NonNull Context context, @StringRes int resId) {
        showToastWithIconResource(context, R.drawable.img_list_toast_warn2, resId);
    }

    public static void showWarnToast(@NonNull Context context, @NonNull String message) {
        showCustomToast(context, R.drawable.img_list_toast_warn2, message);
    }

    public static void showToastResource(@NonNull Context context, @StringRes int resId) {
        // Icon 0 means no image is set, because showCustomToast applies only ids above 0, so the
        // image view keeps whatever the layout inflated.
        showToastWithIconResource(context, 0, resId);
    }

    public static void showToast(@NonNull Context context, @NonNull String message) {
        showCustomToast(context, 0, message);
    }

    public static void showDebugToast(@NonNull Context context, @NonNull String message) {
        // Nothing is shown unless debug is enabled, so callers need no check of their own.
        if (MyUserManager.getInstance().isDebugEnabled()) {
            showToast(context, "DEBUG: " + message);
        }
    }

    public static void showToastWithIconResource(@NonNull Context context, @DrawableRes int iconResId, @StringRes int resId) {
        // Checked before getString, which would otherwise be called on a null context.
        if (context == null) {
            return;
        }
        showCustomToast(context, iconResId, context.getString(resId));
    }

    public static void showCustomToast(@NonNull Context context, @DrawableRes int iconResId, @NonNull String message) {
        if (context == null) return;
        if (context instanceof Activity) {
            // A finishing Activity gets no toast, so a screen that is closing can still call this
            // with no effect.
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // 填充自定义的布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.toast_custom_view, null);
        ImageView imageView = layout.findViewById(R.id.iv_toast_image);
        TextView textView = layout.findViewById(R.id.tv_toast_text);

        if (iconResId > 0) {
            imageView.setImageResource(iconResId);
        }
        textView.setText(message);

        // 创建一个Toast对象
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0); // 设置显示在屏幕中央
        toast.setView(layout);
        toast.show();
    }
}
