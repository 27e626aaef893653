/*
 * Shows a dialog built from a Builder's settings. onCreateDialog removes the title bar and makes
 * the window background transparent. onCreateView then inflates the common layout and fills the
 * title, a single content area and up to two buttons from the Builder. The Builder must be
 * attached through setBuilder or Builder.build before the fragment creates its dialog and views;
 * when it is null, the layout is shown unfilled and its buttons do nothing. A button click
 * dismisses the dialog and then calls the matching Builder listener, and every dismissal also
 * reports to the Builder's dismiss listener. Subclasses hook in through onCustomViewCreated and
 * the button-created callbacks, which run from inside onCreateView.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;

/**
 * 基础的Dialog DialogFragment类
 *
 * @see MyDialogInterface
 * <p>
 * 可以通过Builder来创建出一个基本的DialogFragment， 并且可以自定义内容区域的View、按钮点击事件、关闭事件等。
 */

public class BaseDialogFragment extends DialogFragmentCompat implements View.OnClickListener {
    // 参数
    public Builder builder;

    // UI
    public TextView titleView;
    public TextView messageView;
    public TextView tipsView;
    /**
     * These views are null until onCreateView runs. setPositiveButtonEnabled and
     * setPositiveButtonText check for that, and setPositiveButtonBackground catches the resulting
     * exception instead.
     */
    public Button positiveButton;
    public Button negativeButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // 没有Dialog时不以Dialog方式显示
        if (getDialog() == null) {
            // A fragment added without a dialog must not try to work as one, so the flag is
            // cleared before super.onActivityCreated reads it.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 按钮点击事件监听
     */
    @Override
    public void onClick(View v) {
        // 按钮默认会关闭该Dialog
        dismissAllowingStateLoss();
        // The builder cannot be null here, because this listener is only registered in
        // onCreateView after the builder check. The dismiss is started first, and the dismiss
        // listener runs through onDismiss when there is a dialog, or here when there is none. The
        // button listener runs last.
        if (getDialog() == null && builder.dismissListener != null) builder.dismissListener.onDialogDismiss(this);

        // 点击后的收尾工作
        switch (v.getId()) {
            // Dispatch goes by view id, so only the two layout buttons reach a listener. Each
            // button passes its DialogInterface constant; for example, the positive button passes
            // BUTTON_POSITIVE, which is -1.
            case R.id.btn_negative:
                if (builder.negativeListener != null) {
                    builder.negativeListener.onDialogButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            case R.id.btn_positive:
                if (builder.positiveListener != null) {
                    builder.positiveListener.onDialogButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            default:
                break;
        }
    }

    /*
     * 生命周期回调
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the window before any content is set. It is the only place where the builder's
     * touch-outside flag is applied.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 消除该Dialog的默认样式的标题
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before the dialog gets content, which is why it happens
        // here while the dialog is still new.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 其他配置
        if (builder != null) dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);

        // 背景透明
        final Window window = dialog.getWindow();
        if (window != null) {
            // Replaces the window's default background so that only the inflated layout draws.
            // getColor throws if no activity is attached, but the fragment is attached by the time
            // the dialog is created.
            window.setBackgroundDrawable(new ColorDrawable(getColor(android.R.color.transparent)));
        }

        // DialogFragment itself implements OnDismissListener, so this routes every close back into
        // onDismiss below.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    /**
     * Finds every view first, so the public fields are set even when no builder exists. It then
     * applies the builder's title, content, buttons and cancelable flag.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // 加载xml
        View layout = inflater.inflate(R.layout.dialog_common, container, false);

        // 初始化控件
        titleView = layout.findViewById(R.id.tv_title);
        messageView = layout.findViewById(R.id.tv_message);
        tipsView = layout.findViewById(R.id.tv_tips);
        FrameLayout contentLayout = layout.findViewById(R.id.fl_dialog_content);
        positiveButton = layout.findViewById(R.id.btn_positive);
        negativeButton = layout.findViewById(R.id.btn_negative);

        // 设置相关参数
        if (builder == null) {
            // Without a builder, the layout keeps its XML defaults and no click listener is
            // attached.
            return layout;
        }

        // 标题
        if (TextUtils.isEmpty(builder.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(builder.title);
        }

        // 内容区域
        if (builder.customView != null) {
            // Only one content source is used, chosen in the order custom view, then message, then
            // tips. For example, a builder that has both a message and tips shows only the
            // message.
            contentLayout.removeAllViews();
            // 避免customView添加至该FrameLayout时已有parent
            ViewParent parent = builder.customView.getParent(); // 此View是否有父View
            // The Builder inflates the custom view once, and it is reused when the view is
            // recreated, so it may still sit in the previous content layout. Adding a child that
            // already has a parent throws IllegalStateException.
            if (parent != null) ((ViewGroup) parent).removeView(builder.customView); // 从父View中移除
            contentLayout.addView(builder.customView);
            // Runs after the view is attached, so subclasses can look up children of the custom
            // view here.
            onCustomViewCreated(builder.customView);
        } else if (!TextUtils.isEmpty(builder.message)) {
            messageView.setText(builder.message);
            // Links inside a spanned message only respond to taps when a movement method is set.
            if (builder.linkMovement) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else if (!TextUtils.isEmpty(builder.tips)) {
            tipsView.setText(builder.tips);
            if (builder.linkMovement) {
                tipsView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // 底部按钮
        if (TextUtils.isEmpty(builder.positiveText)) {
            // Empty or null button text hides the button and attaches no listener. Leaving the
            // text unset is the only way to drop a button.
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(builder.positiveText);
            positiveButton.setOnClickListener(this);
            // Called after the text and click listener are set, so overrides can restyle the
            // button or change its state.
            onPositiveButtonCreated(positiveButton);
        }
        if (TextUtils.isEmpty(builder.negativeText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(builder.negativeText);
            negativeButton.setOnClickListener(this);
            onNegativeButtonCreated(negativeButton);
        }

        // 其他配置
        setCancelable(builder.cancelable);

        return layout;
    }

    /**
     * With a retained instance, the dismiss message is cleared so that destroying the view during
     * a configuration change does not send a dismiss that would close the kept dialog.
     */
    @Override
    public void onDestroyView() {
        // 保留实例时清除Dialog的dismiss消息
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reached for every way the dialog closes, such as back press or touch outside, as long as
        // a builder is set.
        if (builder != null && builder.dismissListener != null) builder.dismissListener.onDialogDismiss(this);
    }

    /**
     * Resolves a color resource through the attached activity. It throws IllegalStateException
     * before attach or after detach instead of returning a default.
     */
    @ColorInt
    public int getColor(@ColorRes int resId) {
        Context context = getActivity();
        if (context != null) {
            return ContextCompat.getColor(context, resId);
        } else {
            throw new IllegalStateException("Context is null.");
        }
    }

    /**
     * Empty by default. It runs only when the builder has a custom view, right after that view is
     * added to the content area.
     */
    public void onCustomViewCreated(View customView) {
    }

    /**
     * Runs only when the positive button has text; a hidden button never reaches this hook.
     */
    public void onPositiveButtonCreated(Button positiveButton) {
    }

    public void onNegativeButtonCreated(Button negativeButton) {
    }

    /**
     * If this is called before onCreateView, positiveButton is null; the exception is printed and
     * nothing changes.
     */
    public void setPositiveButtonBackground(@DrawableRes int resId) {
        try {
            positiveButton.setBackgroundResource(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        if (positiveButton != null) positiveButton.setEnabled(enabled);
    }

    /**
     * getString fails when the fragment is detached or the id is unknown. In that case the error
     * is printed and the button keeps its old text.
     */
    public void setPositiveButtonText(int stringResId) {
        try {
            setPositiveButtonText(getString(stringResId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPositiveButtonText(String text) {
        if (positiveButton != null) positiveButton.setText(text);
    }

    /**
     * Must be called before the dialog and views are created, because both read the builder at
     * that time. The builder is held only in this field, not in the arguments, so a fragment the
     * system recreates has none.
     */
    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    public void showInActivity(FragmentActivity activity) {
        // Uses one fixed tag, so every dialog shown this way shares it.
        showWithTag(activity, "baseDialog");
    }

    /**
     * 在Activity未结束时，以指定的tag添加并显示该Dialog
     */
    public void showWithTag(FragmentActivity activity, String tag) {
        // If there is no activity or it is finishing, the dialog is simply not shown and no error
        // is raised.
        if (activity == null || activity.isFinishing()) return;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * 所有与BaseDialogFragment交互的接口
     */
    public interface MyDialogInterface {

        /**
         * 点击事件监听
         */
        interface OnDialogButtonClickListener {
            /**
             * which is one of the DialogInterface button constants, such as BUTTON_POSITIVE or
             * BUTTON_NEGATIVE.
             */
            void onDialogButtonClick(DialogFragment dialogFragment, int which);
        }

        /**
         * 关闭事件监听
         */
        interface OnDialogDismissListener {
            void onDialogDismiss(DialogFragment dialogFragment);
        }

    }

    /**
     * Builder建造
     */
    public static class Builder {

        /**
         * Used to resolve resource ids and inflate the custom view at the moment each setter is
         * called, not when the dialog is shown.
         */
        public Context context;
        public String title;
        public CharSequence message, tips;

        public String positiveText, negativeText;
        public MyDialogInterface.OnDialogButtonClickListener positiveListener, negativeListener;
        public MyDialogInterface.OnDialogDismissListener dismissListener;

        /**
         * When this is set, message, tips and linkMovement are all ignored.
         */
        public View customView; // 优先级高
        /**
         * Both flags default to true, so a plain builder gives a dialog that closes on back press
         * and on touch outside.
         */
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public boolean linkMovement = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns a plain BaseDialogFragment. Subclasses such as EasyDialog create their own
         * instance and call setBuilder instead.
         */
        public BaseDialogFragment build() {
            BaseDialogFragment dialogFragment = new BaseDialogFragment();
            dialogFragment.setBuilder(this);
            return dialogFragment;
        }

        /**
         * Applied through setCancelable in onCreateView. It controls back-press cancel only; touch
         * outside has its own flag.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCustomViewLayout(int layoutResId) {
            // Inflated with no parent, so the root's XML layout params are dropped and the view
            // gets the content FrameLayout's defaults when added. Each call replaces any earlier
            // custom view.
            this.customView = LayoutInflater.from(context).inflate(layoutResId, null);
            return this;
        }

        /**
         * 是否开启超链接功能
         */
        public Builder setLinkMovementEnabled(boolean linkMovement) {
            this.linkMovement = linkMovement;
            return this;
        }

        public Builder setMessage(int messageResId) {
            return setMessage(context.getString(messageResId));
        }

        /**
         * A CharSequence, so spans such as links are kept. They only respond to taps if
         * setLinkMovementEnabled(true) is also set.
         */
        public Builder setMessage(CharSequence msg) {
            this.message = msg;
            return this;
        }

        /**
         * @param listener 点击后默认关闭该Dialog
         */
        public Builder setNegativeButton(int negativeTextResId, MyDialogInterface.OnDialogButtonClickListener listener) {
            return setNegativeButton(context.getString(negativeTextResId), listener);
        }

        /**
         * @param listener 点击后默认关闭该Dialog
         */
        public Builder setNegativeButton(String negativeText, MyDialogInterface.OnDialogButtonClickListener listener) {
            // Null or empty text hides the button even when a listener is given. A null listener
            // leaves a button that only dismisses.
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * @param listener 无疑问情况下，所有Dialog关闭之后都回执行最后的dismiss操作
         */
        public Builder setOnDismissListener(MyDialogInterface.OnDialogDismissListener listener) {
            // Called from onDismiss for every close, and from the button click path when there is no dialog.
            this.dismissListener = listener;
            return this;
        }

        /**
         * @param listener 点击后默认关闭该Dialog
         */
        public Builder setPositiveButton(int positiveTextResId, MyDialogInterface.OnDialogButtonClickListener listener) {
            return setPositiveButton(context.getString(positiveTextResId), listener);
        }

        /**
         * @param listener 点击后默认关闭该Dialog
         */
        public Builder setPositiveButton(String positiveText, MyDialogInterface.OnDialogButtonClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * setCustomView后，该方法无效
         */
        public Builder setTips(CharSequence tips) {
            // Shown only when there is no custom view and the message is empty.
            this.tips = tips;
            return this;
        }

        public Builder setTitle(int titleResId) {
            return setTitle(context.getString(titleResId));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

    }

}
