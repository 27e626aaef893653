/*
 * An EditText with a clear icon at its end, shown while it has focus and text; tapping the icon
 * empties the field. The icon is the end compound drawable of the layout, or the platform's
 * clear icon when there is none.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

public class ClearEditText extends AppCompatEditText implements TextWatcher {
    public Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 of the relative compound drawables is the end slot. The layout's end drawable is
        // taken once here, before the constructor hides it.
        clearDrawable = getCompoundDrawablesRelative()[2];
        if (clearDrawable == null) {
            clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        }
        if (clearDrawable != null) {
            // The icon gets a 20 dp square. Bounds must be set because
            // setCompoundDrawablesRelative draws with the drawable's existing bounds.
            int size = (int) (20 * getResources().getDisplayMetrics().density);
            clearDrawable.setBounds(0, 0, size, size);
        }
        // The icon starts hidden and appears only when updateClearIcon finds focus and text.
        setClearIconVisible(false);
        addTextChangedListener(this);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Only the end slot is swapped; the start, top and bottom drawables are passed back
        // unchanged.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    public final void updateClearIcon() {
        // The icon shows only with focus and at least one character, so an empty or unfocused
        // field never shows it.
        setClearIconVisible(isFocused() && getText() != null && getText().length() > 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The end drawable is present only while visible, so a hidden icon never captures taps.
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // The hit area is the icon's width plus the end padding, measured from the end edge.
            // In LTR, with width 400, paddingEnd 16 and an icon 40 wide, x must be 344 or more. In
            // RTL the area is mirrored at the start. Only ACTION_UP is tested, so DOWN and MOVE
            // still reach the EditText.
            boolean onIcon = rtl
                    ? x <= getPaddingStart() + end.getBounds().width()
                    : x >= getWidth() - getPaddingEnd() - end.getBounds().width();
            if (onIcon) {
                // setText("") fires onTextChanged, which hides the icon again. Returning true
                // consumes the UP event, so the cursor is not moved by it.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Called after super, so isFocused already reflects the new focus state.
        updateClearIcon();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including setText from code, so the icon tracks empty and non-empty
        // text.
        updateClearIcon();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
