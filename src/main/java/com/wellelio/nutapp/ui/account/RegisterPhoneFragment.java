/*
 * Phone-number registration form hosted by RegisterActivity. The activity does the network work:
 * clicks are forwarded to it, and it pulls request bodies from requestCaptcha and
 * buildRegisterBody. readInputs copies the trimmed text of the four inputs into the String fields,
 * and every builder and getter reads those fields right after calling it. A text watcher and
 * setCountryText re-check the phone number whenever the number or the country changes. They
 * recolor the input and enable or disable the captcha button. startCountdown runs a 60-second
 * timer that keeps the captcha button disabled and locks the country and phone inputs until it
 * finishes.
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
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class RegisterPhoneFragment extends BaseFragment implements View.OnClickListener {
    public TextView countryView;
    public ClearEditText phoneInput;
    public EditText captchaInput;
    public Button retryButton;
    public EditText passwordInput;
    public TextView voiceCodeView;

    /**
     * Snapshots filled only by readInputs; they stay null until the first call and go stale after
     * later edits, so read them only after readInputs.
     */
    public String countryCode;
    public String phone;
    public String captcha;
    public String password;

    /**
     * Runs for 60000 ms with a tick every 1000 ms. Only startCountdown starts it, and both
     * onDestroyView and the phone watcher can cancel it.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (retryButton != null && countryView != null && phoneInput != null) {
                // Integer division gives whole seconds left, for example 59400 ms shows 59. Each
                // tick also locks the country and phone inputs so the number cannot change while a
                // code is pending.
                retryButton.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                countryView.setEnabled(false);
                phoneInput.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            // The fields stay null until bindViews has run, so both callbacks skip their work
            // rather than fail.
            if (retryButton != null && countryView != null && phoneInput != null) {
                retryButton.setText(R.string.bind_btn_retry_receive_captcha);
                retryButton.setEnabled(true);
                countryView.setEnabled(true);
                phoneInput.setEnabled(true);
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further ticks from touching views that are being torn down. After
        // nulling, startCountdown and the watcher skip the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the host is RegisterActivity; getActivity returns null when detached,
        // which is why every branch checks before delegating.
        RegisterActivity activity = (RegisterActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_retry_captcha: {
                if (activity != null) {
                    // The retry button does not request a code itself; the activity decides what
                    // refreshRegisterState does next.
                    activity.refreshRegisterState();
                }
            }
            break;

            case R.id.tv_country: {
                if (activity != null) {
                    activity.showCountryCodePicker();
                }
            }
            break;

            case R.id.tv_register_voice_code: {
                if (activity != null) {
                    activity.requestPhoneCaptcha();
                }
            }
            break;

            case R.id.tv_register_with_email: {
                if (activity != null) {
                    activity.switchToEmailMode();
                }
            }
            break;
        }
    }

    public final void bindViews(View view) {
        countryView = view.findViewById(R.id.tv_country);
        countryView.setOnClickListener(this);
        // The country starts as the default code GeneralUtil derives for the host activity;
        // setCountryText replaces it later.
        countryView.setText(GeneralUtil.getDefaultCountryCode(getActivity()));

        phoneInput = view.findViewById(R.id.et_phone);
        captchaInput = view.findViewById(R.id.et_captcha);

        retryButton = view.findViewById(R.id.btn_retry_captcha);
        retryButton.setOnClickListener(this);
        // Stays disabled until the watcher or setCountryText finds a valid number.
        retryButton.setEnabled(false);

        passwordInput = view.findViewById(R.id.et_password);

        voiceCodeView = view.findViewById(R.id.tv_register_voice_code);

        view.findViewById(R.id.tv_register_with_email).setOnClickListener(this);
        voiceCodeView.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                RegisterActivity activity = (RegisterActivity) getActivity();
                // 标记手机号是否有效
                boolean isEnable = GeneralUtil.isPhoneValid(countryView, phoneInput);
                // Validity depends on both the country and the phone text, so it is recomputed on
                // every edit.
                if (isEnable) {
                    // 取消验证码倒计时
                    if (countDownTimer != null) {
                        // Cancelling a CountDownTimer does not invoke onFinish, so the label is
                        // reset by hand just below.
                        countDownTimer.cancel();
                    }
                    // 改变控件状态
                    int color = R.color.c2;
                    // Without an attached activity the color cannot be resolved and the text color
                    // is left as it was, but the button state is still updated.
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

    public final void readInputs() {
        if (countryView != null) {
            // Trimming means input such as " 13800 " is stored as "13800".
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

    public void hideVoiceCode() {
        if (voiceCodeView != null) {
            voiceCodeView.setVisibility(View.GONE);
        }
    }

    public void showVoiceCode() {
        if (voiceCodeView != null) {
            voiceCodeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new country can make the same digits valid or invalid, so the color and the retry button
     * are recomputed. This happens only while an activity is attached.
     */
    public void setCountryText(String text) {
        if (countryView != null) {
            countryView.setText(text);
        }

        RegisterActivity activity = (RegisterActivity) getActivity();
        // 标记手机号是否有效
        if (activity != null) {
            int color;
            boolean isEnable = GeneralUtil.isPhoneValid(countryView, phoneInput);
            if (isEnable) {
                color = activity.getCompatColor(R.color.c2);
                retryButton.setEnabled(true);
            } else {
                color = activity.getCompatColor(android.R.color.holo_red_light);
                retryButton.setEnabled(false);
            }
            if (phoneInput != null) {
                phoneInput.setTextColor(color);
            }
        }
    }

    public String getCountryCode() {
        // Both getters refresh the snapshot first, so callers always get the current text rather
        // than the last stored value.
        readInputs();
        return countryCode;
    }

    public String getPhone() {
        readInputs();
        return phone;
    }

    @Nullable
    public CaptchaRequestBody requestCaptcha(boolean useSMS) {
        RegisterActivity activity = (RegisterActivity) getActivity();
        readInputs();

        // verify phone
        boolean isEmptyPhone = TextUtils.isEmpty(phone) || !GeneralUtil.isPhoneValid(countryView, phoneInput);
        if (isEmptyPhone) {
            ToastUtils.showToastResource(activity, R.string.dmsg_phone_format_error);
            return null;
        } else {
            // useSMS true selects the "sms" channel; false selects "tts". The purpose string is
            // fixed to registration.
            String channel = useSMS ? "sms" : "tts";
            return CaptchaRequestBody.createWithMobile(
                    countryCode, phone, "NUT_REGISTER_ACCOUNT", channel);
        }
    }

    @Nullable
    public RegisterRequestBody buildRegisterBody() {
        RegisterActivity activity = (RegisterActivity) getActivity();
        readInputs();

        // verify phone
        boolean isEmptyPhone = TextUtils.isEmpty(phone) || !GeneralUtil.isPhoneValid(countryView, phoneInput);
        if (isEmptyPhone) {
            ToastUtils.showToastResource(activity, R.string.dmsg_phone_format_error);
            return null;
        }

        // verify captcha code
        boolean isEmptyCaptcha = TextUtils.isEmpty(captcha);
        if (isEmptyCaptcha) {
            ToastUtils.showToastResource(activity, R.string.dtitle_captcha_error);
            return null;
        }

        // verify password format
        boolean errPassword = TextUtils.isEmpty(password)
                || !PatternUtils.isValidPassword(password);
        if (errPassword) {
            HandleErrorHelper.showPasswordFormatErrorDialog(activity);
            return null;
        }

        return RegisterRequestBody.createWithMobile(countryCode, phone, captcha, password);
    }

    /**
     * The button stays disabled through every tick, because onTick never enables it; only onFinish
     * or a valid edit re-enables it.
     */
    public void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
        if (retryButton != null) {
            retryButton.setEnabled(false);
        }
    }
}
