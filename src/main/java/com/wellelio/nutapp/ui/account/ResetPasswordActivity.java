/*
 * Lets a user reset their password on a two-page pager: by phone, with an SMS captcha and a new
 * password, or by email, by asking for a reset mail. The adapter's instantiateItem binds each
 * page's views into the activity's shared input fields, so those fields stay null until their page
 * has been created, which is why the menu code checks them for null. Every text change and page
 * switch invalidates the options menu, and onCreateOptionsMenu then decides again from the current
 * page's inputs whether submit is enabled. Network calls report back through ResultCallback, and
 * errors go through reportError, which also tracks the captcha limit.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.astuetz.PagerSlidingTabStrip;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.common.widget.ViewPagerFixed;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on the country, captcha and no-code views, and is the shared TextWatcher for
 * the captcha, password and email fields.
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    public ViewPagerFixed viewPager;
    public PagesAdapter pagesAdapter;

    public String accountCountry;
    public String accountPhone;
    public String accountEmail;
    public Button captchaButton;
    public TextView countryCodeView, noCodeView;
    public ClearEditText phoneInput;
    public EditText captchaInput, passwordInput, emailInput;
    /**
     * Set by reportError when the server returns code 210; while it is true, the captcha button
     * opens help instead of sending. It is cleared only when the phone input becomes valid again.
     */
    public boolean codeLimitReached = false;
    /**
     * Counts successful captcha sends, plus taps that opened help. Trace: the first send succeeds,
     * so the count is 1; after the countdown, a tap raises it to 2 and shows help; the next tap
     * sends again. A valid phone edit resets it to 0.
     */
    public int sendCount = 0;

    /**
     * Counts down 60 seconds, ticking once per second. It is started after a successful captcha
     * send, and the button stays disabled until onFinish.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so a tick at 41990 ms left shows 41.
            captchaButton.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
        }

        // Only the finished countdown turns the button back on, now labelled for a retry.
        public void onFinish() {
            captchaButton.setText(R.string.bind_btn_retry_receive_captcha);
            captchaButton.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setActionBarTitleRes(R.string.title_reset_password);
        // Any extra may be absent; the fields then stay null, and every later use goes through
        // TextUtils.isEmpty.
        Intent intent = getIntent();
        if(intent != null) {
            accountCountry = intent.getStringExtra("account_country");
            accountPhone = intent.getStringExtra("account_phone");
            accountEmail = intent.getStringExtra("account_email");
        }
        // Must run after setContentView, because it looks up views in that layout.
        initViewPager();
    }

    public final void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        LayoutInflater layoutInflater = getLayoutInflater();
        List<View> views = new ArrayList<>();
        // Inflated without a parent; instantiateItem adds each view to the pager container itself.
        View v1 = layoutInflater.inflate(R.layout.view_pager_reset_password_phone, null);
        View v2 = layoutInflater.inflate(R.layout.view_pager_reset_password_email, null);
        views.add(v1);
        views.add(v2);
        pagesAdapter = new PagesAdapter(views);
        viewPager.setAdapter(pagesAdapter);

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        // Page selection must reach pageChangeListener so the submit state is worked out again for
        // the new page.
        tabs.setOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Open the email page when only an email address was passed in
        if(TextUtils.isEmpty(accountPhone) && !TextUtils.isEmpty(accountEmail)) {
            if(viewPager.getAdapter() != null) {
                // With two pages, count - 1 is index 1, the email page.
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            }
        }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The submit conditions differ per page, so the menu is rebuilt.
            invalidateOptionsMenu();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_country:
                new CountryCodePicker().startPicker(ResetPasswordActivity.this);
                break;
            case R.id.btn_retry_receive_captcha:
                // Once the captcha button has been tapped, the no-code link stays visible.
                noCodeView.setVisibility(View.VISIBLE);
                // Opens help instead of sending after the server limit has been hit, or when
                // exactly one send has already succeeded. The increment means the following tap
                // sends again.
                if(codeLimitReached || sendCount == 1) {
                    sendCount++;
                    showNoCodeHelp();
                } else {
                    // These fields are set, because this button exists only on the phone page and
                    // bindPhoneViews bound it.
                    sendCaptcha(countryCodeView.getText().toString().trim(), phoneInput.getText().toString().trim());
                }
                break;
            case R.id.tv_bind_no_code:
                showNoCodeHelp();
                break;
        }
    }

    public final void showNoCodeHelp() {
        TextView tvCountry = findViewById(R.id.tv_country);
        // The exact text "+86" gets one help dialog; any other code gets the mail dialog, filled
        // with the current country code and phone.
        if (tvCountry.getText().toString().equals("+86")) {
            HandleErrorHelper.showNotReceiveCaptchaDialog(this);
        } else {
            HandleErrorHelper.showCaptchaMailDialog(this,
                    countryCodeView.getText().toString().trim(), phoneInput.getText().toString().trim());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on every invalidateOptionsMenu, so the enabled state is always worked out from
        // scratch.
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        boolean enable = false;
        if (viewPager.getCurrentItem() == 0) {
            String captcha, password;
            // Null while the phone page is not yet instantiated; TextUtils.isEmpty treats null as
            // empty, so submit stays disabled.
            captcha = (captchaInput != null) ? captchaInput.getText().toString().trim() : null;
            password = (passwordInput != null) ? passwordInput.getText().toString().trim() : null;

            if(GeneralUtil.isPhoneNumberValid(countryCodeView, phoneInput) && !TextUtils.isEmpty(captcha) && !TextUtils.isEmpty(
                    password)) {
                enable = true;
            }
        } else if (viewPager.getCurrentItem() == 1){
            // Email needs only to be non-empty here; its format is not checked on this page.
            String email = emailInput != null ? emailInput.getText().toString().trim() : null;
            if(!TextUtils.isEmpty(email)) {
                enable = true;
            }
        }
        MenuItem menuItem = menu.findItem(R.id.action_submit);
        menuItem.setEnabled(enable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            if (viewPager.getCurrentItem() == 0) {
                String country, phone, captcha, password;
                country = countryCodeView.getText().toString().trim();
                phone = phoneInput.getText().toString().trim();
                captcha = captchaInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                // Empty captcha shows a toast and returns without sending a request.
                if(TextUtils.isEmpty(captcha)) {
                    ToastUtils.showToastResource(this, R.string.dtitle_captcha_error);
                    return false;
                }

                // The password must be non-empty and pass PatternUtils.isValidPassword; otherwise
                // a format dialog is shown and nothing is sent.
                if(TextUtils.isEmpty(password) || !PatternUtils.isValidPassword(password)) {
                    HandleErrorHelper.showPasswordFormatErrorDialog(this);
                    return false;
                }
                // Arguments go in the order country, phone, password, captcha.
                resetPasswordByPhone(country, phone, password, captcha);
            } else if (viewPager.getCurrentItem() == 1) {
                resetPasswordByEmail(emailInput.getText().toString().trim());
            }
        }
        // Submit also falls through to the base class, so its own menu handling still runs.
        return super.onOptionsItemSelected(item);
    }

    public final void sendCaptcha(String country, String phone) {
        LoadingDialogFragment.showLoading(ResetPasswordActivity.this);
        // Requests a captcha for the given country and phone, tagged with the reset-password
        // purpose string.
        AppRetrofit.getApiService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile(country,
                phone, "NUT_RESET_PASSWORD")).enqueue(new ResultCallback() {

            @Override
            public boolean isErrorCheckEnabled() {
                // Every callback here returns false, and failures are handled locally through
                // reportError.
                return false;
            }

            @Override
            public void onError(ApiError error) {
                // Skips dialog and view updates once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);
                reportError(error);
            }

            @Override
            public void onSuccess(String captcha) {
                if (isFinishing()) {
                    return;
                }
                // Only a successful send counts toward the help threshold checked in onClick.
                sendCount++;
                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);
                // Starting the timer and disabling the button go together; onFinish undoes the
                // disable.
                countDownTimer.start();
                captchaButton.setEnabled(false);
            }
        });
    }

    public final void resetPasswordByEmail(final String email) {
        LoadingDialogFragment.showLoading(ResetPasswordActivity.this);
        // Sends a request body whose only field is the email address.
        AppRetrofit.getApiService().modifyPasswordByEmail(AppRetrofit.createRequestBody("email", email)).enqueue(new ResultCallback() {

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);
                reportError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }

                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);

                // On success the dialog, not this callback, leads to finishing the activity.
                showEmailSentDialog();
            }
        });
    }

    public final void resetPasswordByPhone(final String country, final String phone, String password, String captcha) {
        // The request body takes captcha before password, the reverse of this method's parameters;
        // the last argument is null.
        AppRetrofit.getApiService().resetPassword(new ResetPasswordRequestBody(country, phone, captcha,
                password, null)).enqueue(new ResultCallback() {

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);
                reportError(error);
            }

            @Override
            public void onSuccess(String token) {
                if (isFinishing()) {
                    return;
                }
                ProgressDialogFragment.dismissProgress(ResetPasswordActivity.this);
                ToastUtils.showUpdateWarnToastResource(ResetPasswordActivity.this, R.string.reset_password_success);
                if(countDownTimer != null)
                    countDownTimer.cancel();
                // Tells the caller the reset succeeded before closing.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns false and shows nothing for a null error; otherwise it shows the message for the
     * error code and returns true.
     */
    public final boolean reportError(ApiError error) {
        if (error == null) {
            return false;
        }
        HandleErrorHelper.showErrorByCode(this,error.errorCode, error.errorMsg);
        // 210: captcha request limit reached
        if (error.errorCode == 210) {
            // Stays set until the phone field is edited into a valid number again.
            codeLimitReached = true;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by the captcha, password and email fields; any edit refreshes the submit state.
        invalidateMenu();
    }

    public final void invalidateMenu() {
        invalidateOptionsMenu();
    }

    /**
     * <p>This class represents an adapter that is responsible providing views
     * representing items in a view pager.</p>
     */
    public class PagesAdapter extends PagerAdapter {

        /**
         * The tab titles.
         */
        public final String[] titles = new String[] {
                getString(R.string.login_with_phone_number),
                getString(R.string.login_with_email)};

        /**
         * The pages to provide.
         */
        public List<View> views;

        /**
         * Creates a new instance.
         *
         * @param views The pages to provide.
         */
        public PagesAdapter(List<View> views) {
            // Keeps the caller's list as given; page positions are indexes into it.
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a view matches only its own object.
            return (view == object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles has two entries, so any position above 1 would throw.
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Add the page at the specified position.
            container.addView(views.get(position));

            View view = views.get(position);

            // Position 0 is the phone page and 1 the email page, matching the order the views were
            // added in initViewPager.
            switch (position) {
                case 0:
                    bindPhoneViews(view);
                    break;
                case 1:
                    bindEmailViews(view);
                    break;
            }

            return views.get(position);
        }

        /**
         * Points the activity's shared fields at this page's views, so onClick, the menu and
         * submit can read them.
         */
        public final void bindPhoneViews(View v) {
            countryCodeView = v.findViewById(R.id.tv_country);
            phoneInput = v.findViewById(R.id.et_phone);
            captchaInput = v.findViewById(R.id.et_captcha);
            passwordInput = v.findViewById(R.id.et_password);
            noCodeView = v.findViewById(R.id.tv_bind_no_code);
            noCodeView.setOnClickListener(ResetPasswordActivity.this);
            countryCodeView.setOnClickListener(ResetPasswordActivity.this);
            // The default country is set first and replaced below when the caller passed a country
            // and phone.
            countryCodeView.setText(GeneralUtil.getDefaultCountryCode(ResetPasswordActivity.this));
            captchaButton = v.findViewById(R.id.btn_retry_receive_captcha);
            captchaButton.setOnClickListener(ResetPasswordActivity.this);


            if (!TextUtils.isEmpty(accountCountry) && !TextUtils.isEmpty(accountPhone)) {
                // The passed country is prefixed with "+" before display; a phone passed in
                // enables sending the captcha right away.
                countryCodeView.setText("+" + accountCountry);
                phoneInput.setText(accountPhone);
                captchaButton.setEnabled(true);
            } else {
                captchaButton.setEnabled(false);
            }
            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit that leaves a valid number resets the send count and limit flag,
                    // stops the countdown and restores the first-send label. An invalid number
                    // disables sending.
                    if (GeneralUtil.isPhoneNumberValid(countryCodeView, phoneInput)) {
                        sendCount = 0;
                        codeLimitReached = false;
                        // The timer is null after onBackPressed, hence the check.
                        if(countDownTimer != null)
                            countDownTimer.cancel();
                        captchaButton.setText(R.string.bind_btn_receive_captcha);
                        captchaButton.setEnabled(true);
                    } else {
                        captchaButton.setEnabled(false);
                    }
                    invalidateMenu();
                }
            });

            // Captcha and password edits only refresh the submit state through the activity's
            // afterTextChanged.
            captchaInput.addTextChangedListener(ResetPasswordActivity.this);
            passwordInput.addTextChangedListener(ResetPasswordActivity.this);
        }

        public final void bindEmailViews(View v) {
            emailInput = v.findViewById(R.id.et_email);

            // Prefilled only when the caller passed an email.
            if (!TextUtils.isEmpty(accountEmail)) {
                emailInput.setText(accountEmail);
            }

            emailInput.addTextChangedListener(ResetPasswordActivity.this);
        }
    }


    /**
     * Its signature fits the dialog's callback; it sets RESULT_OK and finishes whatever arguments
     * it gets.
     */
    private void finishAfterDialog(final DialogFragment f, int flags) {
        setResult(RESULT_OK);
        ResetPasswordActivity.this.finish();
    }

    public void showEmailSentDialog() {
        // Builds a cancelable dialog with a single confirm button and passes finishAfterDialog as
        // its callback.
        EasyDialog.newCancelableDialog(this,
                R.string.dtitle_email_send,
                R.string.dmsg_reset_email_send,
                R.string.dbtn_iknow,
                this::finishAfterDialog).showInActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 604: result of the country code picker
        if (requestCode == 604 && data != null) {
            CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY_CODE);
            // The picked code is written only once the phone page has bound countryCodeView.
            if (countryCodeView != null && countryCode != null) {
                countryCodeView.setText(countryCode.getCode());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling stops further ticks from touching the button; the null then makes the phone
        // watcher skip its cancel.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onBackPressed();
    }
}
