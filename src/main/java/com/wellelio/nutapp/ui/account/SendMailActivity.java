/*
 * Screen where the user enters an email address so the server can mail a captcha for an account.
 * The country and mobile number arrive as intent extras, the submit button validates the typed
 * address, and requestMailCaptcha sends all three asynchronously. On success a toast is shown and
 * the screen closes; on failure the error code and message are shown and the user stays on the
 * page.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 发送邮件页
 * <p>
 * 这个界面就是用于输入用户邮箱的界面
 * <p>
 * 其中Mobile和Country需要从上一级界面传入
 */
public class SendMailActivity extends BaseActivity implements View.OnClickListener {
    public String mobile;
    public String country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_mail);

        setActionBarTitleRes(R.string.title_activity_send_mail);

        Intent intent = getIntent();
        // Either extra may be absent and is then null; only mobile is checked before sending.
        country = intent.getStringExtra("country");
        mobile = intent.getStringExtra("mobile");

        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    /**
     * 请求服务器向指定邮箱发送邮件
     *
     * @param country  国家代号
     * @param mobile   账号
     * @param email    邮箱
     */
    public final void requestMailCaptcha(String country, String mobile, String email) {
        // The call is enqueued and returns at once; the result comes back in the callback below.
        AppRetrofit.getApiService()
                .getCaptcha("mailCaptcha", CaptchaRequestBody.createWithEmail(country, mobile, email))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ToastUtils.showUpdateWarnToastResource(SendMailActivity.this, R.string.send_mail_submit_success);
                        // Closing the screen only after success keeps the typed address available
                        // for a retry when the request fails.
                        SendMailActivity.this.finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        HandleErrorHelper.showErrorByCode(SendMailActivity.this, error.errorCode,error.errorMsg);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit: {
                String email = ((EditText) findViewById(R.id.et_mail)).getText().toString().trim();
                // An invalid address shows a warning and sends nothing.
                if (!PatternUtils.isEmail(email)) {
                    ToastUtils.showUpdateWarnToastResource(this, R.string.toast_email_error);
                    return;
                }

                // Without a mobile number the click does nothing at all, with no message shown.
                if (!TextUtils.isEmpty(mobile)) {
                    requestMailCaptcha(country, mobile, email);
                }
                break;
            }
        }

    }
}
