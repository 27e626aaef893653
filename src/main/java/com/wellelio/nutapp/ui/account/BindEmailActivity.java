/*
 * Binds an email to the account, changes it, or has the verification mail sent again, as the
 * "bind_type" extra says: 100 bind (no email yet), 101 change (a verified email), 102 verify (an
 * email still unverified; the field starts with it). The server binds the address and mails a
 * verification link; the user keeps it as unverified and the activity finishes with RESULT_OK
 * once the "email sent" dialog is closed.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Email;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class BindEmailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "bind_type" extra; 100 when the extra is missing.
     */
    public int bindType;
    public EditText emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        bindType = getIntent().getIntExtra("bind_type", 100);
        // 102 gives the verify title, 101 the change title, and any other value, 100 included, the
        // bind title.
        setActionBarTitleRes(bindType == 102 ? R.string.title_verify_email
                : bindType == 101 ? R.string.title_change_email : R.string.title_bind_email);
        emailInput = findViewById(R.id.et_email);
        TextView tips = findViewById(R.id.tv_bind_email_tips);
        User user = MyUserManager.getInstance().getUser();
        // The address is prefilled only for 102 with a signed-in user; with no user, even 102
        // falls back to the plain tips and an empty field.
        if (bindType == 102 && user != null) {
            emailInput.setText(user.getEmailAddress());
            tips.setText(R.string.bind_email_unverified_tips);
        } else {
            tips.setText(R.string.bind_email_tips);
        }
        findViewById(R.id.btn_bind_email).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_bind_email) {
            String email = emailInput.getText().toString().trim();
            if (!PatternUtils.isValidEmail(email)) {
                ToastUtils.showToastResource(this, R.string.toast_email_error);
                return;
            }
            // When ensureLoggedIn returns false, no request is sent.
            if (ensureLoggedIn()) {
                bindEmail(email);
            }
        }
    }

    public final void bindEmail(String email) {
        // The keyboard is hidden before the loading dialog comes up over the form.
        hideKeyboard();
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().bindEmail(AppRetrofit.createJsonBody("email", email))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The response can arrive after the screen is closing; then no dialog or
                        // state is touched, which also skips the local user update below.
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(BindEmailActivity.this);
                        User user = MyUserManager.getInstance().getUser();
                        if (user != null) {
                            // A new Email replaces the old one; verifyState 0 marks it unverified
                            // until the user follows the mailed link, and updateUser stores the
                            // change.
                            user.email = new Email();
                            user.email.address = email;
                            user.email.verifyState = 0;
                            MyUserManager.getInstance().updateUser(user);
                        }
                        // The result is set before the dialog, so the caller still gets RESULT_OK
                        // if the user dismisses the dialog and then leaves with Back.
                        setResult(RESULT_OK, new Intent());
                        EasyDialog.newCancelableDialog(BindEmailActivity.this,
                                R.string.dtitle_email_send,
                                R.string.dmsg_email_send,
                                R.string.dbtn_iknow,
                                (dialogFragment, which) -> finish())
                                .showInActivity(BindEmailActivity.this);
                    }

                    @Override
                    public boolean isErrorCheckEnabled() {
                        return false;
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(BindEmailActivity.this);
                        // The server's error code picks the message, with its errorMsg passed
                        // along.
                        HandleErrorHelper.showErrorByCode(BindEmailActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }
}
