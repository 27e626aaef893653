/*
 * Lets the user reset a password by phone: pick a country code, enter a phone number, request a
 * captcha, then submit the captcha with a new password. initViews wires the widgets and the phone
 * watcher, fillCountryAndPhone pre-fills saved values, and the host LoginActivity is called to
 * request captchas, show the country picker and send the reset. readInputs copies trimmed widget
 * text into the string fields, which the click handler and submitReset then pass on. The shared
 * countDownTimer locks the country and phone inputs while a captcha is pending and is stopped when
 * the view is destroyed.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 用于通过手机重置密码的fragment
 */
public class ResetWithPhoneFragment extends BaseFragment implements View.OnClickListener {
    public TextView countryView;
    public ClearEditText phoneEdit;
    public EditText captchaEdit;
    public Button captchaButton;
    public EditText passwordEdit;

    public String countryCode;
    public String phoneNumber;
    public String captcha;
    public String password;

    // 发送验证码按钮的60秒倒计时，结束后才可再次点击
    public CountDownTimer countDownTimer = new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // 避免UI被意外销毁都加一个判空的保护
            if (captchaButton != null && countryView != null && phoneEdit != null) {
                captchaButton.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                // Country and phone stay disabled for the whole countdown so the number cannot
                // change while a captcha for it is pending.
                countryView.setEnabled(false);
                phoneEdit.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            if (captchaButton != null && countryView != null && phoneEdit != null) {
                captchaButton.setText(R.string.bind_btn_retry_receive_captcha);
                captchaButton.setEnabled(true);
                countryView.setEnabled(true);
                phoneEdit.setEnabled(true);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_with_phone, container, false);

        initViews(rootView);

        // Runs after initViews, so saved values from the activity replace any number restored
        // there.
        fillCountryAndPhone();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // 页面被销毁后,不再运行这个countDown
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Nulling the timer makes the null checks in startCountDown and the phone watcher skip
            // it once the view is gone.
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Each field keeps its previous value when its view is null, so a missing widget never clears
     * earlier input.
     */
    public final void readInputs() {
        // 避免UI被意外销毁都加一个判空的保护
        if (countryView != null) {
            countryCode = countryView.getText().toString().trim();
        }
        if (phoneEdit != null) {
            phoneNumber = phoneEdit.getText().toString().trim();
        }
        if (captchaEdit != null) {
            captcha = captchaEdit.getText().toString().trim();
        }
        if (passwordEdit != null) {
            password = passwordEdit.getText().toString().trim();
        }
    }

    public final void initViews(View rootView) {
        countryView = rootView.findViewById(R.id.tv_country);
        countryView.setOnClickListener(this);

        phoneEdit = rootView.findViewById(R.id.et_phone);

        captchaEdit = rootView.findViewById(R.id.et_captcha);

        captchaButton = rootView.findViewById(R.id.btn_retry_captcha);
        captchaButton.setOnClickListener(this);

        passwordEdit = rootView.findViewById(R.id.et_password);

        // Restores a country code and phone number still held from an earlier readInputs when the
        // view is rebuilt; both must be non-empty.
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
            countryView.setText("+" + countryCode);
            phoneEdit.setText(phoneNumber);
        }

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-checks the number: a valid one cancels any running countdown and
                // re-arms the button with its normal label, an invalid one disables the button.
                // Text set in code, as in fillCountryAndPhone, also triggers this.
                if (GeneralUtil.isValidPhone(countryView, phoneEdit)) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    captchaButton.setText(R.string.bind_btn_receive_captcha);
                    captchaButton.setEnabled(true);
                } else {
                    captchaButton.setEnabled(false);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The cast requires the host to be a LoginActivity; any other host throws
        // ClassCastException on every click.
        LoginActivity loginActivity = (LoginActivity) getActivity();

        switch (view.getId()) {
            case R.id.btn_retry_captcha:
                // Reads fresh input first so the captcha request uses the number currently on
                // screen.
                readInputs();
                if (loginActivity != null) {
                    loginActivity.requestCaptcha(countryCode, phoneNumber, "NUT_RESET_PASSWORD");
                }
                break;
            case R.id.tv_country:
                if (loginActivity != null) {
                    loginActivity.showCountryCodePicker();
                }
                break;
        }
    }

    /**
     * 提交重置密码的请求
     */
    public void submitReset() {
        LoginActivity loginActivity = (LoginActivity) getActivity();
        readInputs();
        // Checks run in order and stop at the first failure, so only one message is shown: phone,
        // then captcha, then password format.
        if (TextUtils.isEmpty(phoneNumber) || !GeneralUtil.isValidPhone(countryView, phoneEdit)) {
            ToastUtils.showToastResource(loginActivity,R.string.dmsg_phone_format_error);
        } else if (TextUtils.isEmpty(captcha)) {
            ToastUtils.showToastResource(loginActivity,R.string.dtitle_captcha_error);
        } else if (TextUtils.isEmpty(password) || !PatternUtils.isValidPassword(password)) {
            HandleErrorHelper.showPasswordFormatErrorDialog(loginActivity);
        } else {
            if (loginActivity != null) {
                loginActivity.submitPasswordReset(countryCode, phoneNumber, password, captcha);
            }
        }
    }

    /**
     * 获取缓存的电话号码和国家代号，并执行显示
     */
    public void fillCountryAndPhone() {
        LoginActivity loginActivity = (LoginActivity) getActivity();
        if (loginActivity != null) {
            String savedCountryCode = loginActivity.getSavedCountryCode();
            // The saved code is stored without the plus sign and gets one here; the default from
            // GeneralUtil is shown exactly as returned.
            countryView.setText(TextUtils.isEmpty(savedCountryCode) ? GeneralUtil.getDefaultCountryCode(loginActivity) : "+" + savedCountryCode);

            String savedPhoneNumber = loginActivity.getSavedPhoneNumber();
            if (!TextUtils.isEmpty(savedPhoneNumber)) {
                phoneEdit.setText(savedPhoneNumber);
            }
        }
    }

    /**
     * 在选择了国家代码后更新UI，并按手机号是否有效设置其文字颜色和验证码按钮
     *
     * @param countryAndCode 更新后的文本内容
     */
    public void updateCountryText(String countryAndCode) {
        if (countryView != null) {
            countryView.setText(countryAndCode);
        }
        LoginActivity loginActivity = (LoginActivity) getActivity();
        if (loginActivity != null) {
            // The phone text turns the c1 color when the number is valid for the newly chosen
            // country, and light red when it is not; the captcha button follows the same check.
            boolean valid = GeneralUtil.isValidPhone(countryView, phoneEdit);
            int showColor = valid ? loginActivity.getCompatColor(R.color.c1) : loginActivity.getCompatColor(android.R.color.holo_red_light);
            if (phoneEdit != null) {
                phoneEdit.setTextColor(showColor);
            }
            if (captchaButton != null) {
                captchaButton.setEnabled(valid);
            }
        }
    }

    public void startCountDown() {
        if (countDownTimer != null) {
            // Disables the button until onFinish re-enables it or a phone edit re-arms it.
            countDownTimer.start();
        }
        if (captchaButton != null) {
            captchaButton.setEnabled(false);
        }
    }

}
