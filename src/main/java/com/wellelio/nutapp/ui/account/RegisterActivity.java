/*
 * Hosts phone and email registration. initViews creates both fragments, shows one and sets
 * accountType to match. The register button passes a privacy-checkbox check and an optional
 * permission guide before submitRegistration builds a body from the active fragment and posts it.
 * subscribeRegister chains a getUser call onto a successful response, saves the user, records
 * stats, and then either shows an email dialog or stores the phone in preferences and finishes.
 * attemptCount and limitReached are shared between the captcha requests and refreshRegisterState,
 * which uses them to reveal the voice and no-code entries.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Mobile;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面，支持邮箱注册 和手机注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values for accountType. The initial 0 matches neither, so submitRegistration sends nothing
     * until initViews or a switch method sets one of these.
     */
    private final int phoneType = 10, emailType = 11;
    public RegisterPhoneFragment phoneFragment;
    public RegisterEmailFragment emailFragment;
    private CountryCodePicker countryCodePicker;
    private int accountType = 0;
    private CheckBox privacyCheckBox;
    private TextView bindNoCodeView;
    /**
     * Counts successful captcha sends in requestCaptcha and is never reset in this class.
     * refreshRegisterState reads it to decide when to show the voice and no-code entries.
     */
    private int attemptCount = 0;
    /**
     * Set when a register or captcha error carries code 210 and never cleared here. From then on,
     * refreshRegisterState shows the retry-limit dialog instead of requesting another captcha.
     */
    private boolean limitReached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActionBarTitleRes(R.string.title_activity_register);
        initViews();
    }

    /**
     * Creates the picker on first use and returns the same instance on later calls.
     */
    private CountryCodePicker getCountryCodePicker() {
        if (countryCodePicker == null) {
            countryCodePicker = new CountryCodePicker();
        }
        return countryCodePicker;
    }

    /**
     * 显示国家号码picker
     */
    public void showCountryCodePicker() {
        getCountryCodePicker().startPicker(this);
    }

    /**
     * 查看隐私
     */
    public void openPrivacyAgreement() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.privacyPolicyUrl);
        startActivityWithTransition(intent);
    }

    /**
     * 切换到邮箱注册
     */
    public void switchToEmailMode() {
        // Set before the fragment swap so that the next submit and the captcha callbacks take the
        // email path.
        accountType = emailType;
        showOnlyFragment(emailFragment);
    }

    /**
     * 切换到手机注册
     */
    public void switchToPhoneMode() {
        accountType = phoneType;
        showOnlyFragment(phoneFragment);
    }

    /**
     * 查看使用条例
     */
    public void openUseClause() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.useAgreementUrl);
        startActivityWithTransition(intent);
    }

    /**
     * Both fragments are always created, though only one is added, so the switch methods and
     * callbacks can reach either. The isPhoneRegisterDefault result fixes the starting
     * accountType.
     */
    private void initViews() {
        phoneFragment = new RegisterPhoneFragment();
        emailFragment = new RegisterEmailFragment();

        if (!GeneralUtil.isPhoneRegisterDefault(this)) {
            showFragment(emailFragment);
            accountType = emailType;
        } else {
            showFragment(phoneFragment);
            accountType = phoneType;
        }

        findViewById(R.id.btn_register).setOnClickListener(this);
        privacyCheckBox = findViewById(R.id.cb_check_privacy);
        findViewById(R.id.ll_check_privacy).setOnClickListener(this);
        findViewById(R.id.tv_use_clause).setOnClickListener(this);
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);

        bindNoCodeView = findViewById(R.id.tv_bind_no_code);
        bindNoCodeView.setOnClickListener(this);
    }

    private void showFragment(Fragment fragment) {
        // Used only for the first fragment; later swaps go through showOnlyFragment.
        addFragment(R.id.fl_frame_container, fragment);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_register:
                attemptRegister();
                break;
            case R.id.ll_check_privacy:
                if (privacyCheckBox != null) {
                    // Clicking anywhere on the row toggles the checkbox, so the row acts as the
                    // checkbox's hit area.
                    privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
                }
                break;
            case R.id.tv_use_clause:
                openUseClause();
                break;
            case R.id.tv_privacy_agreement:
                openPrivacyAgreement();
                break;
            case R.id.tv_bind_no_code:
                onBindNoCodeClicked();
                break;
            default:
                break;
        }
    }

    /**
     * 尝试执行注册
     */
    private void attemptRegister() {
        hideKeyboard();
        // Consent is checked first. A null checkbox skips this check entirely.
        if (privacyCheckBox != null && !privacyCheckBox.isChecked()) {
            ToastUtils.showUpdateWarnToast(this, getString(R.string.please_check_before_register));
            return;
        }
        if (GeneralUtil.needsPermissionGuide(this)) {
            Intent intent = new Intent(this, PermissionGuideActivity.class);
            // Request code 100 is handled in onActivityResult, which submits the registration
            // whatever result code the guide returns.
            startActivityForResultWithTransition(intent, 100);
        } else {
            submitRegistration();
        }
    }

    private void onBindNoCodeClicked() {
        // Acts only in phone mode; in email mode the click does nothing.
        if (accountType == phoneType && phoneFragment != null) {
            String countryCode = phoneFragment.getCountryCode();
            String phoneNumber = phoneFragment.getPhone();
            // Only the exact string "+86" opens the not-received dialog. Any other value,
            // including a differently formatted one, opens the mail dialog with the country code
            // and phone.
            if (countryCode.equals("+86")) {
                HandleErrorHelper.showNotReceiveCaptchaDialog(this);
            } else {
                HandleErrorHelper.showCaptchaMailDialog(this, countryCode, phoneNumber);
            }
        }
    }

    /**
     * 提交注册
     */
    private void submitRegistration() {
        Observable<String> observable = null;
        RegisterRequestBody body = null;
        String url = null;
        // Each fragment shows its own message and returns null for invalid input, which leaves
        // body null and skips the request. The url string also becomes the stats account type in
        // sendRegisterEvent.
        switch (accountType) {
            case phoneType:
                if (phoneFragment != null) {
                    body = phoneFragment.buildRegisterBody();
                    url = "mobile";
                }
                break;

            case emailType:
                if (emailFragment != null) {
                    body = emailFragment.createRequestBody();
                    url = "email";
                }
                break;

            default:
                break;
        }
        if (url != null && body != null) {
            observable = AppRetrofit.getApiService().register(url, body);
            if (observable != null) {
                subscribeRegister(url, observable);
            }
        }
    }

    /**
     * 查询验证码配置，支持语音验证码时显示语音验证码入口
     *
     * @param countryCode 国家码 如 +86
     * @param phone       手机号
     * @param profileName 验证码类型
     */
    private void requestCaptchaProfile(String countryCode, String phone, final String profileName) {
        // Failures are ignored here: onError is empty and isErrorCheckEnabled returns false.
        AppRetrofit.getApiService().captchaProfile(countryCode, phone, profileName).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                JSONObject jsonObject = AppRetrofit.parseJsonObject(result);
                if (jsonObject != null) {
                    try {
                        // Missing data or ttsEnable throws JSONException, which is caught and
                        // printed, so the voice entry stays hidden.
                        boolean enableTTS = jsonObject.getJSONObject("data").getBoolean("ttsEnable");
                        if (enableTTS) {
                            // Posting to the main looper makes showVoiceCode run on the UI thread,
                            // whatever thread delivers the callback.
                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (phoneFragment != null) {
                                        phoneFragment.showVoiceCode();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }
        });

    }

    /**
     * 用手机号查询注册验证码的配置
     */
    private void sendPhoneCaptcha() {
        String countryCode, phone;
        if (phoneFragment != null) {
            countryCode = phoneFragment.getCountryCode();
            phone = phoneFragment.getPhone();
            // The country code is normalized with formatCountryCode before the query, and the
            // profile name is fixed to NUT_REGISTER_ACCOUNT.
            requestCaptchaProfile(GeneralUtil.formatCountryCode(countryCode), phone, "NUT_REGISTER_ACCOUNT");
        }
    }

    /**
     * 保存账号信息
     *
     * @param phone_country_code 国家代码 格式为+XX
     * @param phone_number       手机号不带国家代码
     */
    private void persistAccountPrefs(String phone_country_code, String phone_number) {
        //保存账号信息 持久化
        SharedPreferences.Editor editor = getSharedPreferences("static_config", MODE_PRIVATE).edit();
        // The code is normalized again before storing, so the saved value keeps the same format
        // whatever the server returned. apply writes to disk asynchronously.
        editor.putString("save_country_code", GeneralUtil.formatCountryCode(phone_country_code));
        editor.putString("save_phone_number", phone_number);
        editor.apply();
    }

    /**
     * 创建用户后获取用户信息，并根据账号类型进行不同的处理
     */
    private void subscribeRegister(final String url, Observable<String> observable) {
        // Taken before the request so the recorded duration spans both the register call and the
        // getUser call.
        final long startTime = CalendarUtils.currentTimeMillis();
        LoadingDialogFragment.showLoading(this);
        observable.subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String s) {
                        // A failed register body passes through unchanged to onNext. A successful
                        // one is replaced by the getUser response, authorized with "Basic " plus
                        // access_token, so onNext sees either an error body or a body carrying
                        // "user".
                        boolean isSuccess = AppRetrofit.isSuccess(s);
                        if (!isSuccess) {
                            return Observable.just(s);
                        } else {
                            JSONObject jsonObject = AppRetrofit.parseJsonObject(s);
                            // If the success body cannot be parsed it is passed on as is; onNext
                            // then finds no user and saves nothing.
                            if (jsonObject != null) {
                                String token = jsonObject.optString("access_token");
                                return AppRetrofit.getApiService().getUser("Basic " + token);
                            }
                            return Observable.just(s);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String result) {
                        // A non-null ApiError means a business failure and is logged as value_no.
                        // For example, parseRetCode returning 203 yields
                        // "UserRegister:Error(203)".
                        ApiError apiError = AppRetrofit.parseApiError(result, false);
                        if (handleRegisterError(apiError)) {
                            int resultCode = NutTrackerApplication.getInstance().getStatsApi().parseRetCode(result);
                            String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)", resultCode);
                            sendRegisterEvent(url, "value_no", errorMsg, startTime);
                        } else {
                            JSONObject jsonObject = AppRetrofit.parseJsonObject(result);
                            if (jsonObject != null) {
                                String userInfo = jsonObject.optString("user");
                                // If "user" is missing or fails to parse, nothing is saved, no
                                // event is recorded and the activity stays open.
                                User user = GsonHelper.fromJson(userInfo, User.class);
                                if (user != null) {
                                    user.initDefaults();
                                    MyUserManager.getInstance().saveUser(user);
                                    sendRegisterEvent(url, "value_yes", null, startTime);
                                    // Email accounts wait for the dialog before finishing; phone
                                    // accounts finish right after the mobile is saved to
                                    // preferences.
                                    switch (accountType) {
                                        case emailType:
                                            showEmailSentDialog();
                                            break;
                                        case phoneType:
                                            ToastUtils.showUpdateWarnToastResource(RegisterActivity.this, R.string.register_account_success);
                                            //保存账号信息
                                            Mobile mobile = user.mobile;
                                            if (mobile != null) {
                                                persistAccountPrefs(mobile.countryCode, mobile.number);
                                            }
                                            finishWithResult();
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isFinishing()) {
                            return;
                        }

                        // Transport failures are converted to an ApiError, whose code is both
                        // shown to the user and written into the stats message.
                        ApiError error = HandleErrorHelper.toApiError(e);
                        HandleErrorHelper.showErrorByCode(RegisterActivity.this, error.errorCode, error.errorMsg);
                        ProgressDialogFragment.dismissProgress(RegisterActivity.this);

                        String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)", error.errorCode);
                        sendRegisterEvent(url, "value_no", errorMsg, startTime);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) {
                            return;
                        }
                        ProgressDialogFragment.dismissProgress(RegisterActivity.this);
                    }
                });
    }

    /**
     * Both success paths end here, returning RESULT_OK with isEmpty set to true.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("isEmpty", true);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * 处理业务上的错误
     *
     * @param apiError {@link ApiError}
     * @return 如果有错误则返回true，否则返回false
     */
    private boolean handleRegisterError(ApiError apiError) {
        // Null means no business error, so callers treat the response as a success.
        if (apiError == null) {
            return false;
        }
        // Code 203 gets its own already-registered toast. Every other code goes to
        // showErrorByCode, and 210 also latches limitReached. Any non-null error returns true.
        if (apiError.errorCode == 203) {
            ToastUtils.showToastResource(this, R.string.register_account_registered);
        } else {
            HandleErrorHelper.showErrorByCode(this, apiError.errorCode, apiError.errorMsg);
            if (apiError.errorCode == 210) {
                limitReached = true;
            }
        }
        return true;
    }


    /**
     * 重新发送验证码，多次发送后显示语音验证码和收不到验证码的入口
     */
    public void refreshRegisterState() {
        boolean showVoice = false;
        // Once the limit is reached no more captchas are requested from here, but the voice and
        // no-code checks below still run.
        if (limitReached) {
            HandleErrorHelper.showRetryLimitDialog(this);
        } else {
            if (phoneFragment != null) {
                // Passes true to readInputsForCaptcha, whereas requestPhoneCaptcha passes false.
                CaptchaRequestBody body = phoneFragment.requestCaptcha(true);
                requestCaptcha(body);
            }
        }
        // The request above is asynchronous, so these checks see only earlier successful sends.
        // After the first success, the next refresh queries the voice option; after two successes,
        // the next refresh also shows the no-code entry.
        if (attemptCount >= 1) {
            showVoice = true;
        }
        if (showVoice) {
            sendPhoneCaptcha();
        }

        if (attemptCount >= 2 && bindNoCodeView != null) {
            bindNoCodeView.setVisibility(View.VISIBLE);
        }
    }

    public void requestPhoneCaptcha() {
        if (phoneFragment != null) {
            CaptchaRequestBody body = phoneFragment.requestCaptcha(false);
            requestCaptcha(body);
        }
    }

    /**
     * 请求手机验证码或邮箱验证码
     *
     * @param body 验证码信息
     */
    public void requestCaptcha(final CaptchaRequestBody body) {
        // A null body means the fragment rejected its inputs, so nothing is sent and no loading
        // dialog is shown.
        if (body == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().getCaptcha("captcha", body).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                if (AppRetrofit.isSuccess(result)) {
                    // The count and the dismissal happen only when isSuccess holds for the body.
                    attemptCount++;
                    ProgressDialogFragment.dismissProgress(RegisterActivity.this);
                    // A noticeType of "sms" starts the fragment's countdown. Any other type shows
                    // the mail-sent toast and hides the voice entry in phone mode.
                    if (body.noticeType.equals("sms")) {
                        if (accountType == phoneType && phoneFragment != null) {
                            phoneFragment.startCountdown();
                        }
                    } else {
                        ToastUtils.showToastResource(RegisterActivity.this, R.string.send_mail_submit_success);
                        if (accountType == phoneType && phoneFragment != null) {
                            phoneFragment.hideVoiceCode();
                        }
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                ProgressDialogFragment.dismissProgress(RegisterActivity.this);
                // Reuses the register error handling, so a 210 here also sets limitReached. The
                // boolean result is ignored.
                handleRegisterError(error);

            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 comes from the permission guide in attemptRegister. Submission runs
        // regardless of resultCode, and then the register region is stored.
        switch (requestCode) {
            case 100:
                submitRegistration();
                PrefUtils.setRegisterRegion(this, GeneralUtil.getRegionCode(this));
                break;
            case 604:
                if (data != null) {
                    // Reads a CountryCode extra keyed by CountryCodePicker.EXTRA_COUNTRY_CODE and passes its code
                    // to the phone fragment; a missing extra changes nothing.
                    CountryCode code = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY_CODE);
                    if (code != null && phoneFragment != null) {
                        phoneFragment.setCountryText(code.getCode());
                    }
                }
                break;
        }
    }

    /**
     * 创建用户成功后，显示邮件验证发送成功的对话框，点击知道了后结束当前界面
     */
    public void showEmailSentDialog() {
        EasyDialog.newCancelableDialog(this, R.string.dtitle_email_send, R.string.dmsg_email_send,
                R.string.dbtn_iknow,
                (dialog, which) -> onEmailSentDismissed(dialog, which)
        ).showInActivity(this);
    }

    private void onEmailSentDismissed(DialogFragment dialog, int which) {
        // The dialog and button arguments are ignored; acknowledging finishes with the same result
        // as a phone registration.
        finishWithResult();
    }

    /**
     * type is the url chosen in submitRegistration; any value other than "email", including
     * "mobile", is recorded as value_phone. key_error_msg is added only for a non-empty error, so
     * success events carry only the result and the account type.
     */
    private void sendRegisterEvent(String type, String result, String error, long startTime) {
        long endTime = CalendarUtils.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        switch (type) {
            case "mobile":
                map.put("key_account_type", "value_phone");
                break;
            case "email":
                map.put("key_account_type", "value_email");
                break;
            default:
                map.put("key_account_type", "value_phone");
        }
        if (!TextUtils.isEmpty(error)) {
            map.put("key_error_msg", error);
        }
        // The same map is sent both as a plain event and as a duration event spanning startTime to
        // now.
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_register", map);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_register_duration", map, startTime, endTime);
    }
}
