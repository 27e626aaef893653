/*
 * Email registration form hosted by LoginActivity. A click on the register button runs submit,
 * which reads the trimmed inputs and checks them in order: email format, then password format,
 * then the privacy checkbox. It then either opens the activity's permission guide or calls
 * registerWithEmail. registerWithEmail builds the API observable and hands it to the activity's
 * performRegister, which runs it. The other clicks only switch screens or open documents through
 * the activity.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

/**
 * 邮箱注册Fragment
 */
public class RegisterWithEmailFragment extends BaseFragment implements View.OnClickListener {
    public EditText emailInput;
    public EditText passwordInput;
    public TextView phoneLink;
    public Button registerButton;
    public CheckBox privacyCheck;

    public String email;
    public String password;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_with_email, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The cast assumes the host is LoginActivity; the activity is null when detached, so each
        // delegating branch checks it.
        LoginActivity activity = (LoginActivity) getActivity();
        switch (id) {
            case R.id.btn_register: {
                submit();
            }
            break;

            case R.id.tv_register_with_phone: {
                if (activity != null) {
                    activity.showRegisterWithPhone();
                }
            }
            break;

            case R.id.tv_privacy_agreement: {
                if (activity != null) {
                    activity.openPrivacyPolicyPage();
                }
            }
            break;

            case R.id.tv_use_clause: {
                if (activity != null) {
                    activity.openUserAgreementPage();
                }
            }
            break;

            // Tapping anywhere on the row flips the checkbox, so the whole row acts as the
            // checkbox target.
            case R.id.ll_check_privacy: {
                if (privacyCheck != null) {
                    privacyCheck.setChecked(!privacyCheck.isChecked());
                }
            }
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

    public final void bindViews(View view) {
        emailInput = view.findViewById(R.id.et_email);
        passwordInput = view.findViewById(R.id.et_password);
        phoneLink = view.findViewById(R.id.tv_register_with_phone);
        // When phone registration is off, the link becomes INVISIBLE, which keeps its layout
        // space. It also gets no click listener, so it cannot open the phone form.
        if (TargetUtils.isPhoneRegisterEnabled(getActivity())) {
            phoneLink.setVisibility(View.VISIBLE);
            phoneLink.setOnClickListener(this);
        } else {
            phoneLink.setVisibility(View.INVISIBLE);
        }
        registerButton = view.findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);
        privacyCheck = view.findViewById(R.id.cb_check_privacy);
        view.findViewById(R.id.ll_check_privacy).setOnClickListener(this);
        view.findViewById(R.id.tv_use_clause).setOnClickListener(this);
        view.findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
    }

    public final void submit() {
        LoginActivity activity = (LoginActivity) getActivity();
        readInputs();

        // verify email
        boolean isEmptyEmail = !PatternUtils.isEmail(email);
        if (isEmptyEmail) {
            ToastUtils.showToastResource(activity, R.string.toast_email_error);
            return;
        }

        // verify password format
        boolean errPassword = TextUtils.isEmpty(password)
                || !PatternUtils.isValidPassword(password);
        if (errPassword) {
            HandleErrorHelper.showPasswordFormatErrorDialog(activity);
            return;
        }

        // check privacy
        if (privacyCheck != null && !privacyCheck.isChecked()) {
            ToastUtils.showUpdateWarnToast(activity, getString(R.string.please_check_before_register));
            return;
        }

        // When the guide is needed, submit opens it and does not register in the same call.
        if (GeneralUtil.needPermissionGuide(activity)) {
            if (activity != null) {
                activity.openPermissionGuide();
            }
        } else {
            registerWithEmail();
        }
    }

    /**
     * Re-reads the inputs itself and guards only against empty values. Format checks happen only
     * in submit, so a direct caller skips them.
     */
    public void registerWithEmail() {
        readInputs();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }

        // The same identifier is passed to the API call and to performRegister, so both agree on
        // the account type.
        String identify = "email";
        RegisterRequestBody bodyRequest = RegisterRequestBody.createWithEmail(email, password);
        Observable<String> registerObservable = AppRetrofit.getApiService().register(identify, bodyRequest);
        LoginActivity activity = (LoginActivity) getActivity();
        // The fragment never subscribes; the activity's performRegister runs the request and
        // handles its result.
        if (registerObservable != null && activity != null) {
            activity.performRegister(identify, registerObservable);
        }
    }
}
