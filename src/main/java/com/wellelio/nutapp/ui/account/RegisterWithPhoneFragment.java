/*
 * Phone-number registration form hosted by LoginActivity, with its own register button and privacy
 * checkbox. readInputs copies the trimmed text of the country, phone, captcha and password fields
 * into String fields. The captcha request, submit and registerWithPhone all read those fields
 * right after calling it. A text watcher re-checks the phone number on every edit and enables the
 * captcha button when it is valid. startCountdown, which is called from outside, runs a 60-second
 * timer that locks the country and phone inputs until it finishes. submit validates, then either
 * opens the permission guide or builds the register observable for the activity to run.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

public class RegisterWithPhoneFragment extends BaseFragment implements View.OnClickListener {
    public TextView countryView;
    public ClearEditText phoneInput;
    public EditText captchaInput;
    public Button retryButton;
    public EditText passwordInput;
    public TextView emailLink;
    public Button registerButton;
    public CheckBox privacyCheck;

    /**
     * Snapshots filled only by readInputs; they stay null until the first call and do not follow
     * later edits.
     */
    public String countryCode;
    public String phone;
    public String captcha;
    public String password;

    /**
     * Runs for 60000 ms with a tick every 1000 ms. Only startCountdown starts it, and the phone
     * watcher or onDestroyView cancels it.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (retryButton != null && countryView != null && phoneInput != null) {
                // Integer division gives whole seconds, for example 42700 ms shows 42. Locking the
                // country and phone inputs keeps the number fixed while a code is pending.
                retryButton.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                countryView.setEnabled(false);
                phoneInput.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            // The fields are null before bindViews, so the callbacks do nothing rather than fail.
            if (retryButton != null && countryView != null && phoneInput != null) {
                retryButton.setText(R.string.bind_btn_retry_receive_captcha);
                retryButton.setEnabled(true);
                countryView.setEnabled(true);
                phoneInput.setEnabled(true);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_with_phone, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops ticks from reaching views being torn down. After nulling, the timer is
        // skipped by startCountdown and the watcher.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the host is LoginActivity; a detached fragment gets null, so each
        // branch checks.
        LoginActivity activity = (LoginActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_retry_captcha: {
                // The captcha request passes the fields directly, so they must be refreshed first.
                // The captcha button is only enabled while the number is valid, so no further
                // check is made here.
                readInputs();
                if (activity != null) {
                    activity.requestCaptcha(countryCode, phone, "NUT_REGISTER_ACCOUNT");
                }
            }
            break;

            case R.id.btn_register: {
                submit();
            }
            break;

            case R.id.tv_country: {
                if (activity != null) {
                    activity.showCountryCodePicker();
                }
            }
            break;

            case R.id.tv_register_with_email: {
                if (activity != null) {
                    activity.showRegisterWithEmail();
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

            case R.id.ll_check_privacy: {
                // Tapping the row flips the checkbox, so the whole row acts as its target.
                if (privacyCheck != null) {
                    privacyCheck.setChecked(!privacyCheck.isChecked());
                }
            }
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
        if (captchaInput != null) {
            captcha = captchaInput.getText().toString().trim();
        }
        if (passwordInput != null) {
            password = passwordInput.getText().toString().trim();
        }
    }

    public final void bindViews(View view) {
        countryView = view.findViewById(R.id.tv_country);
        countryView.setOnClickListener(this);
        // The country starts as GeneralUtil's default code for the host; setCountryText replaces
        // it later.
        countryView.setText(GeneralUtil.getDefaultCountryCode(getActivity()));
        phoneInput = view.findViewById(R.id.et_phone);
        captchaInput = view.findViewById(R.id.et_captcha);
        retryButton = view.findViewById(R.id.btn_retry_captcha);
        retryButton.setOnClickListener(this);
        // Disabled until the watcher sees a valid number.
        retryButton.setEnabled(false);
        passwordInput = view.findViewById(R.id.et_password);
        emailLink = view.findViewById(R.id.tv_register_with_email);
        emailLink.setOnClickListener(this);
        registerButton = view.findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);
        privacyCheck = view.findViewById(R.id.cb_check_privacy);
        view.findViewById(R.id.ll_check_privacy).setOnClickListener(this);
        view.findViewById(R.id.tv_use_clause).setOnClickListener(this);
        view.findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity activity = (LoginActivity) getActivity();
                // 标记手机号是否有效
                boolean isEnable = GeneralUtil.isPhoneValid(countryView, phoneInput);
                // Validity depends on both the country and the phone text, so it is recomputed on
                // every edit.
                if (isEnable) {
                    // 取消验证码倒计时
                    if (countDownTimer != null) {
                        // cancel does not call onFinish, so the label and the enabled state are
                        // set by hand below.
                        countDownTimer.cancel();
                    }
                    // 改变控件状态
                    int color = R.color.c2;
                    // Without an attached activity, the color stays as it was while the button is
                    // still updated.
                    if (activity != null) {
                        phoneInput.setTextColor(activity.getCompatColor(color));
                    }
                    retryButton.setText(R.string.bind_btn_receive_captcha);
                    retryButton.setEnabled(true);
                } else {
                    // 改变控件状态
                    int color = android.R.color.holo_red_light;
                    if (activity != null) {
                        phoneInput.setTextColor(activity.getCompatColor(color));
                    }
                    retryButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Checks run in order: phone, captcha (non-empty only), password format, then the privacy box.
     * Each failure shows its own message and stops.
     */
    public final void submit() {
        LoginActivity activity = (LoginActivity) getActivity();
        readInputs();

        // verify phone
        boolean isEmptyPhone = TextUtils.isEmpty(phone) || !GeneralUtil.isPhoneValid(countryView, phoneInput);
        if (isEmptyPhone) {
            ToastUtils.showToastResource(activity, R.string.dmsg_phone_format_error);
            return;
        }

        // verify captcha code
        boolean isEmptyCaptcha = TextUtils.isEmpty(captcha);
        if (isEmptyCaptcha) {
            ToastUtils.showToastResource(activity, R.string.dtitle_captcha_error);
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

        // When the guide is needed, this call opens it and does not register.
        if (GeneralUtil.needPermissionGuide(activity)) {
            if (activity != null) {
                activity.openPermissionGuide();
            }
        } else {
            registerWithPhone();
        }
    }

    /**
     * Re-reads the inputs and checks only that all four are non-empty; the format checks live in
     * submit.
     */
    public void registerWithPhone() {
        readInputs();

        if (TextUtils.isEmpty(countryCode)
                || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(captcha)
                || TextUtils.isEmpty(password)) {
            return;
        }

        // The same identifier goes to the API call and to performRegister so both use the mobile
        // account type.
        String identify = "mobile";
        RegisterRequestBody bodyRequest = RegisterRequestBody.createWithMobile(countryCode, phone, captcha, password);
        Observable<String> registerObservable = AppRetrofit.getApiService().register(identify, bodyRequest);
        LoginActivity activity = (LoginActivity) getActivity();
        // The activity runs the observable; the fragment never subscribes.
        if (registerObservable != null && activity != null) {
            activity.performRegister(identify, registerObservable);
        }
    }

    public void startCountdown() {
        if (countDownTimer != null) {
            // The button stays disabled through every tick, since onTick never enables it;
            // onFinish or a valid edit re-enables it.
            countDownTimer.start();
        }
        if (retryButton != null) {
            retryButton.setEnabled(false);
        }
    }

    public void setCountryText(String text) {
        if (countryView != null) {
            countryView.setText(text);
        }

        // A new country can change whether the same digits are valid, so the number is re-checked.
        // Its text color and the retry button's enabled state are updated.
        LoginActivity activity = (LoginActivity) getActivity();
        // 标记手机号是否有效
        if (activity != null) {
            boolean isEnable = GeneralUtil.isPhoneValid(countryView, phoneInput);
            int color = isEnable ? R.color.c2 : android.R.color.holo_red_light;
            if (phoneInput != null) {
                phoneInput.setTextColor(activity.getCompatColor(color));
            }
            if (retryButton != null) {
                retryButton.setEnabled(isEnable);
            }
        }
    }
}
