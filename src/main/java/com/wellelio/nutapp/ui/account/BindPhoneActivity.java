/*
 * Binds a phone number to the account (bind_type 100) or changes it (101): the user picks the
 * country, types the number, asks for a code (scene NUT_BIND_PHONE; the button counts down 60
 * seconds) and binds with it. On success the user keeps the new number and the activity
 * finishes with RESULT_OK.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    public TextView countryView;
    public EditText phoneInput;
    public EditText captchaInput;
    public Button captchaButton;

    /**
     * Counts 60000 ms in 1000 ms ticks; the label shows whole seconds left by integer division,
     * e.g. 59400 ms left shows 59.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // At the end the button is enabled again with the retry label.
            captchaButton.setText(R.string.bind_btn_retry_receive_captcha);
            captchaButton.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        // 101 gives the change title; any other value, including a missing extra (100), gives the
        // bind title.
        setActionBarTitleRes(getIntent().getIntExtra("bind_type", 100) == 101
                ? R.string.title_change_phone : R.string.title_bind_phone);
        countryView = findViewById(R.id.tv_country);
        phoneInput = findViewById(R.id.et_phone);
        captchaInput = findViewById(R.id.et_captcha);
        captchaButton = findViewById(R.id.btn_retry_captcha);
        // The country starts at the device default; a picker result replaces it in
        // onActivityResult.
        countryView.setText(GeneralUtil.getDefaultCountryCode(this));
        countryView.setOnClickListener(this);
        captchaButton.setOnClickListener(this);
        findViewById(R.id.btn_bind_phone).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancelled here so ticks stop writing to the button of a destroyed activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both values are read on every click, though the country click uses neither.
        String countryCode = countryView.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_country:
                new CountryCodePicker().startPicker(this);
                break;
            case R.id.btn_retry_captcha:
                // The check reads the views directly, while the request uses the trimmed strings.
                if (!GeneralUtil.isValidPhone(countryView, phoneInput)) {
                    ToastUtils.showToastResource(this, R.string.dmsg_phone_format_error);
                } else {
                    requestCaptcha(countryCode, phone);
                }
                break;
            case R.id.btn_bind_phone:
                // The code only has to be non-empty here; whether it matches is left to the
                // server.
                String captcha = captchaInput.getText().toString().trim();
                if (!GeneralUtil.isValidPhone(countryView, phoneInput)) {
                    ToastUtils.showToastResource(this, R.string.dmsg_phone_format_error);
                } else if (TextUtils.isEmpty(captcha)) {
                    ToastUtils.showToastResource(this, R.string.dtitle_captcha_error);
                } else if (ensureLoggedIn()) {
                    bindPhone(countryCode, phone, captcha);
                }
                break;
        }
    }

    public final void requestCaptcha(String countryCode, String phone) {
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().getCaptcha("captcha",
                CaptchaRequestBody.createWithMobile(countryCode, phone, "NUT_BIND_PHONE"))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(BindPhoneActivity.this);
                        // The button is disabled only once the code has been sent, so a failed
                        // request leaves it ready for another try; it stays disabled until the
                        // countdown finishes.
                        captchaButton.setEnabled(false);
                        countDownTimer.start();
                    }

                    @Override
                    public boolean isErrorCheckEnabled() {
                        return false;
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(BindPhoneActivity.this);
                        HandleErrorHelper.showErrorByCode(BindPhoneActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }

    public final void bindPhone(String countryCode, String phone, String captcha) {
        hideKeyboard();
        // The country code is sent as shown in the view, while the local user below stores it
        // after formatCountryCode.
        HashMap<String, String> body = AppRetrofit.createJsonBody("countryCode", countryCode);
        body.put("phone", phone);
        body.put("captcha", captcha);
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().bindPhone(body).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // A late response after closing skips the local update and the result.
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(BindPhoneActivity.this);
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    // The local user is changed only after the server accepted the code, so the
                    // profile never shows a number the server refused.
                    user.setMobileCountryCode(GeneralUtil.formatCountryCode(countryCode));
                    user.setMobileNumber(phone);
                    MyUserManager.getInstance().updateUser(user);
                }
                ToastUtils.showToastResource(BindPhoneActivity.this, R.string.toast_success);
                // RESULT_OK tells the caller to refresh, and the activity closes at once, without
                // a dialog.
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(BindPhoneActivity.this);
                HandleErrorHelper.showErrorByCode(BindPhoneActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing intent leaves the current country unchanged.
        if (requestCode == CountryCodePicker.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            CountryCode code = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY_CODE);
            if (code != null) {
                // Only a non-null parcel replaces the text.
                countryView.setText(code.getCode());
            }
        }
    }
}
