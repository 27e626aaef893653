/*
 * Collects and validates the email and password for RegisterActivity. createRequestBody reads the
 * trimmed inputs into the email and password fields. On invalid input it shows a toast or dialog
 * and returns null; otherwise it builds an email register body. The switch-to-phone link appears
 * only when TargetUtils allows it and calls back into the host activity.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 注册界面 邮箱注册的界面
 */
public class RegisterEmailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Filled by readInputs on each createRequestBody call; they stay null until then, or if the
     * views were never found.
     */
    String email;
    String password;
    private EditText emailInput;
    private EditText passwordInput;

    @Override
    public void onClick(View v) {
        // The cast expects a RegisterActivity host; getActivity returns null when detached, which
        // the check below handles.
        RegisterActivity activity = (RegisterActivity) getActivity();
        int id = v.getId();
        switch (id) {
            case R.id.tv_register_with_phone:
                if (activity != null) {
                    activity.switchToPhoneMode();
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email, container, false);
        initViews(view);
        return view;
    }

    /**
     * 获取输入框中的邮箱和密码
     */
    private void readInputs() {
        // A null view leaves the previous value in place rather than clearing it.
        if (emailInput != null) {
            email = emailInput.getText().toString().trim();
        }
        if (passwordInput != null) {
            password = passwordInput.getText().toString().trim();
        }
    }

    public RegisterRequestBody createRequestBody() {
        RegisterActivity activity = (RegisterActivity) getActivity();
        readInputs();
        // The email is validated first, so input where both fields are bad shows only the email
        // toast.
        if (!PatternUtils.isValidEmail(email)) {
            ToastUtils.showToastResource(activity, R.string.toast_email_error);
            return null;
        }
        if (TextUtils.isEmpty(password) || !PatternUtils.isValidPassword(password)) {
            HandleErrorHelper.showPasswordFormatErrorDialog(activity);
            return null;
        }
        return RegisterRequestBody.createWithEmail(email, password);
    }

    private void initViews(View view) {
        emailInput = view.findViewById(R.id.et_email);
        passwordInput = view.findViewById(R.id.et_password);

        // INVISIBLE keeps the link's layout space, and in that branch no click listener is
        // attached.
        if (TargetUtils.shouldShowPhoneSwitch(getActivity())) {
            view.findViewById(R.id.tv_register_with_phone).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_register_with_phone).setOnClickListener(this);
        } else {
            view.findViewById(R.id.tv_register_with_phone).setVisibility(View.INVISIBLE);
        }
    }
}
