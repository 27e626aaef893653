/*
 * Phone-number login form hosted by LoginActivity. The country and number start from the ones
 * saved at the last login. submit checks the number and that a password was typed, then opens the
 * permission guide when needed or calls loginWithPhone, which hands the "mobile" login body to the
 * activity. The links switch to the email login, the register screen or the password reset.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

public class LoginWithPhoneFragment extends BaseFragment implements View.OnClickListener {
    public TextView countryView;
    public EditText phoneInput;
    public EditText passwordInput;

    public String countryCode;
    public String phone;
    public String password;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_phone, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        countryView = view.findViewById(R.id.tv_country);
        countryView.setOnClickListener(this);
        phoneInput = view.findViewById(R.id.et_phone);
        passwordInput = view.findViewById(R.id.et_password);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.tv_login_with_email).setOnClickListener(this);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.tv_forget_password).setOnClickListener(this);

        LoginActivity activity = (LoginActivity) getActivity();
        String savedCountryCode = activity == null ? "" : activity.getSavedCountryCode();
        countryView.setText(TextUtils.isEmpty(savedCountryCode) ? GeneralUtil.getDefaultCountryCode(getActivity())
                : "+" + GeneralUtil.formatCountryCode(savedCountryCode));
        if (activity != null && !TextUtils.isEmpty(activity.getSavedPhoneNumber())) {
            phoneInput.setText(activity.getSavedPhoneNumber());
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
            case R.id.tv_country:
                activity.showCountryCodePicker();
                break;
            case R.id.tv_login_with_email:
                activity.showLoginWithEmail();
                break;
            case R.id.tv_register:
                activity.switchToRegisterFromLogin();
                break;
            case R.id.tv_forget_password:
                readInputs();
                activity.showResetPassword(GeneralUtil.formatCountryCode(countryCode), phone, null);
                break;
        }
    }

    public final void readInputs() {
        if (countryView != null) {
            countryCode = countryView.getText().toString().trim();
        }
        if (phoneInput != null) {
            phone = phoneInput.getText().toString().trim();
        }
        if (passwordInput != null) {
            password = passwordInput.getText().toString().trim();
        }
    }

    /**
     * Checks the number, then that a password was typed; each failure shows its message and stops.
     */
    public final void submit() {
        LoginActivity activity = (LoginActivity) getActivity();
        readInputs();
        if (TextUtils.isEmpty(phone) || !GeneralUtil.isPhoneValid(countryView, phoneInput)) {
            ToastUtils.showToastResource(activity, R.string.dmsg_phone_format_error);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToastResource(activity, R.string.dmsg_password_format_error);
            return;
        }
        if (GeneralUtil.needPermissionGuide(activity)) {
            activity.openPermissionGuide();
        } else {
            loginWithPhone();
        }
    }

    /**
     * Re-reads the inputs and logs in when none is empty; LoginActivity also calls it on return
     * from the permission guide.
     */
    public void loginWithPhone() {
        readInputs();
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            return;
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.performLogin("mobile", LoginRequestBody.createWithMobile(countryCode, phone, password));
        }
    }

    public void setCountryText(String text) {
        if (countryView != null) {
            countryView.setText(text);
        }
    }
}
