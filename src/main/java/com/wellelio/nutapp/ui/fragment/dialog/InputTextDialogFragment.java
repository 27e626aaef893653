/*
 * Shows a text entry dialog pre-filled with an old value and checks the entry before reporting it.
 * The factories store the old text and a length limit in the fragment arguments and attach a
 * builder with confirm and cancel buttons. onCreate reads the limit back, and onCustomViewCreated
 * fills and focuses the field. onClick checks the trimmed text for emptiness and against the limit
 * before it calls the positive listener, which can then read getText().
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.WordCountUtils;

public class InputTextDialogFragment extends BaseDialogFragment {
    public EditText editText;
    public String text;

    /**
     * 限制输入文字个数
     */
    public int limit = 20;

    public InputTextDialogFragment() {
    }


    /**
     * 默认创建 限制20个字
     */
    public static InputTextDialogFragment newTitledInstance(Context context, String oldText, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener positiveListener) {
        // With a null context the title is an empty string rather than the resource text.
        return create(context, context != null ? context.getString(R.string.global_text_name) : "", oldText, 20, positiveListener);
    }

    /**
     * 默认创建
     */
    public static InputTextDialogFragment create(Context context, String title, String oldText, int limit, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener positiveListener) {
        InputTextDialogFragment dialog = new InputTextDialogFragment();

        Builder builder = new Builder(context);
        builder.setTitle(title)
                .setCustomViewLayout(R.layout.dialog_content_input_text)
                .setPositiveButton(R.string.dbtn_confirm, positiveListener)
                .setNegativeButton(R.string.dbtn_cancel, null);

        dialog.setBuilder(builder);

        Bundle args = new Bundle();
        // These keys must match the reads in onCustomViewCreated ("name") and onCreate ("limit").
        args.putString("name", oldText);
        args.putInt("limit", limit);
        dialog.setArguments(args);

        return dialog;
    }


    /**
     * 默认创建 限制20个字
     */
    public static InputTextDialogFragment newInstance(Context context, String title, String oldText, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener positiveListener) {
        return create(context, title, oldText, 20, positiveListener);
    }

    public String getText() {
        return text;
    }

    @Override
    public void onCustomViewCreated(View view) {
        // The root view of the custom layout is cast directly, so dialog_content_input_text must
        // have an EditText as its root.
        editText = (EditText) view;

        text = getArguments().getString("name");
        // An empty or missing old value leaves the field blank; text keeps the old value until a
        // confirm click.
        if (!TextUtils.isEmpty(text)) {
            editText.append(text);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires when exactly one character is inserted at position 0. If that
                // character is a space, only it is removed again. For example,
                // typing a space into an empty field gives s = " ", which is cleared back to
                // empty.
                if (start == 0 && count == 1) {
                    String tempStr = s.toString();
                    if (tempStr.startsWith(" ")) {
                        editText.setText(tempStr.substring(1));
                        editText.setSelection(start);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_negative:
                break;

            case R.id.btn_positive:
                // text is assigned before validation, so getText() returns even a rejected entry.
                text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showWarnToastResource(getActivity(), R.string.name_is_empty_tips);
                    // Returning here skips dismissAllowingStateLoss, so the dialog stays open for
                    // correction.
                    return;
                }
                // With the default limit of 20, a value whose mixed length is 21 shows the exceed
                // tip with "20" and keeps the dialog open. The counting rule belongs to
                // WordCountUtils.
                if (WordCountUtils.getMixedStringLength(text) > limit) {
                    String tips = getString(R.string.name_exceed_limit, "" + limit);
                    ToastUtils.showUpdateWarnToast(getActivity(), tips);
                    return;
                }

                if (builder.positiveListener != null) {
                    builder.positiveListener.onDialogButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
        }
        // Reached after cancel or after a valid confirm; in the confirm case the listener has
        // already run.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limit = getArguments().getInt("limit", 20);
    }
}
