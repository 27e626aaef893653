/*
 * Email login form hosted by LoginActivity, with Google sign-in. The address starts from the one
 * saved at the last login. submit checks the address and that a password was typed, then opens
 * the permission guide when needed or calls loginWithEmail, which hands the "email" login body to
 * the activity. The links switch to the phone login (where phone accounts are offered), the
 * register screen or the password reset.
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
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class LoginWithEmailFragment extends BaseFragment implements View.OnClickListener {
    public EditText emailInput;
    public EditText passwordInput;

    public String email;
    public String password;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_email, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        emailInput = view.findViewById(R.id.et_email);
        passwordInput = view.findViewById(R.id.et_password);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.tv_forget_password).setOnClickListener(this);
        view.findViewById(R.id.btn_login_google).setOnClickListener(this);
        View phoneLink = view.findViewById(R.id.tv_login_with_phone);
        // Like the email register screen, the phone link is shown only where phone accounts exist.
        if (TargetUtils.isPhoneRegisterEnabled(getActivity())) {
            phoneLink.setOnClickListener(this);
        } else {
            phoneLink.setVisibility(View.INVISIBLE);
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null && !TextUtils.isEmpty(activity.getSavedEmail())) {
            emailInput.setText(activity.getSavedEmail());
        }
    }

    @Override
    public void onClick(View view) {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_login:
                submit();
                break;
            case R.id.btn_login_google:
                activity.signInWithGoogle();
                break;
            case R.id.tv_login_with_phone:
                activity.showLoginWithPhone();
                break;
            case R.id.tv_register:
                activity.switchToRegisterFromLogin();
                break;
            case R.id.tv_forget_password:
                readInputs();
                activity.showResetPassword(null, null, email);
                break;
        }
    }

    public final void readInputs() {
        if (emailInput != null) {
            email = emailInput.getText().toString().trim();
        }
        if (passwordInput != null) {
            password = passwordInput.getText().toString().trim();
        }
    }

    /**
     * Checks the address, then that a password was typed; each failure shows its message and stops.
     */
    public final void submit() {
        LoginActivity activity = (LoginActivity) getActivity();
        readInputs();
        if (!PatternUtils.isEmail(email)) {
            ToastUtils.showToastResource(activity, R.string.toast_email_error);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToastResource(activity, R.string.dmsg_password_format_error);
            return;
        }
        if (GeneralUtil.needPermissionGuide(activity)) {
            activity.openPermissionGuide();
        } else {
            loginWithEmail();
        }
    }

    /**
     * Re-reads the inputs and logs in when neither is empty; LoginActivity also calls it on return
     * from the permission guide.
     */
    public void loginWithEmail() {
        readInputs();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.performLogin("email", LoginRequestBody.createWithEmail(email, password));
        }
    }
}
