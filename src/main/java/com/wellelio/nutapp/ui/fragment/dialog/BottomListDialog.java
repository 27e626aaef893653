/*
 * Shows a frameless dialog pinned to the bottom of the screen. The constructor applies the dialog
 * theme, onCreateDialog sets the window animation and bottom gravity, and onStart stretches the
 * window to full width with height fitted to the content. Callers attach a type listener and a
 * dismiss listener through chained setters, which the class keeps as public fields.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.wellelio.nutapp.R;

public class BottomListDialog extends DialogFragmentCompat {
    public BottomListTypeListener typeListener;
    public BottomListDismissListener dismissListener;

    public BottomListDialog() {
        // Set in the constructor because setStyle must run before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.MyDialogTheme);
    }

    public BottomListDialog withArguments(Bundle args) {
        setArguments(args);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.MyDialogAnimation);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Changes the window's attribute object in place, so the bottom gravity applies to
            // this window without a separate setAttributes call.
            windowParams.gravity = Gravity.BOTTOM;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After super.onStart the dialog is showing, so the full-width layout is applied to the
        // visible window.
        setWindowLayout();
    }

    public final void setWindowLayout() {
        // Null when there is no dialog yet, in which case the layout is left unchanged.
        Window window = getDialogWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

    }

    public BottomListDialog setDismissListener(BottomListDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }
    public BottomListDialog setTypeListener(BottomListTypeListener typeListener) {
        this.typeListener = typeListener;
        return this;
    }

    public void showBottomSheet(FragmentManager fm) {
        // Uses one fixed tag, so every bottom sheet shown this way shares it.
        show(fm, "bottom_sheet_dialog");
    }

    public interface BottomListDismissListener {
        void onDismiss();
    }

    public interface BottomListTypeListener {
        void onTypeSelected(String type, Bundle args);
    }
}
