/*
 * Runs the sign-in screen. A login can come from one of three credential fragments (mobile
 * password, email, or SMS captcha) or from one of five third-party providers (Google, Facebook,
 * Twitter, QQ, Weibo). Each path builds a LoginRequestBody, and performLogin sends it to the
 * backend, then saves the returned user in SessionManager and finishes with RESULT_OK. A tap
 * stores the chosen path in pendingLoginType and goes through checkPermissionsThenLogin, which
 * either dispatches at once or first opens the permission guide. onActivityResult also reads
 * pendingLoginType to route provider results that use the SDKs' own request codes, so that field
 * must be set before a provider flow starts. The last remembered phone number, country code and
 * email live in the "static_config" preferences.
 */
package com.zenranor.blehunter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.JsonUtils;
import com.zenranor.blehunter.account.SessionManager;
import com.zenranor.blehunter.api.ApiCallback;
import com.zenranor.blehunter.api.ApiClient;
import com.zenranor.blehunter.api.ApiErrorHandler;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.util.ContextUtils;
import com.zenranor.blehunter.util.DeviceUtils;
import com.zenranor.blehunter.util.SystemUtils;
import com.zenranor.blehunter.util.ToastUtil;
import com.zenranor.blehunter.view.login.CaptchaFragment;
import com.zenranor.blehunter.view.login.EmailLoginFragment;
import com.zenranor.blehunter.view.login.MobileLoginFragment;
import com.zenranor.blehunter.view.login.dialog.CommonDialog;
import com.zenranor.blehunter.view.login.dialog.DialogCallback;
import com.zenranor.blehunter.view.login.dialog.DialogUtils;
import com.zenranor.blehunter.view.login.dialog.LoadingDialog;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import e.a.a.a.b_2;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the click listener for every button on the screen, so onClick is the single entry point
 * for starting a login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Receives the result of qqApi.login. It is only reached through Tencent.onActivityResultData,
     * which onActivityResult calls when pendingLoginType is 6. optString returns "" for a missing
     * key, so a response without "openid" or "access_token" still reaches performLogin, carrying
     * empty values.
     */
    public class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Timber.e("qq auth result received");
            JSONObject jsonResponse = (JSONObject) response;
            String openId = jsonResponse.optString("openid");
            String accessToken = jsonResponse.optString("access_token");
            performLogin("qq", LoginRequestBody.createWithQQ(openId, accessToken));
        }

        @Override
        public void onError(UiError e) {
            ToastUtil.showToast(LoginActivity.this, "QQ login failed: " + e.b);
        }

        /**
         * Cancelling is silent. No loading dialog has been shown yet at this point, so there is
         * nothing to dismiss.
         */
        @Override
        public void onCancel() {

        }

        @Override
        public void onWarning(int code) {

        }
    }

    /**
     * A new instance is passed to each weiboSsoHandler.authorize call. Its results arrive through
     * authorizeCallBack, which onActivityResult calls when pendingLoginType is 7.
     */
    public class WeiboAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // Posts to the UI thread so that the toast and performLogin's loading dialog run
            // there, whichever thread delivered the token.
            LoginActivity.this.runOnUiThread(() -> {
                // A token that is not session-valid gets a toast and never reaches the backend.
                if (token.isSessionValid()) {
                    String uid = token.getUid();
                    String accessToken = token.getToken();
                    LoginRequestBody loginRequestBody = LoginRequestBody.createWithWeibo(uid, accessToken);
                    performLogin("weibo", loginRequestBody);
                } else {
                    ToastUtil.showToast(LoginActivity.this, "Weibo login failed");
                }
            });
        }
        @Override
        public void cancel() {
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            ToastUtil.showToast(LoginActivity.this, "Weibo login failed: " + errorMessage.getErrorMessage());
        }
    }

    /**
     * These are the values loginMode takes. onClick maps them to pendingLoginType 1, 2 and 8 in
     * that order.
     */
    public final int MODE_MOBILE = 100; // 手机账号登录
    public final int MODE_EMAIL = 101; // 邮箱账号登录
    public final int MODE_CAPTCHA = 102; // 无密码验证码登录

    /**
     * Stays 0 only until initViews picks mobile or email. It decides which login the main button
     * runs, and which fragment receives a country code picked in onActivityResult.
     */
    public int loginMode = 0;

    // 1 mobile, 2 email, 3 google, 4 facebook, 5 twitter, 6 qq, 7 weibo, 8 captcha
    public int pendingLoginType = 0;

    /**
     * Created lazily by getCountryPicker and null until it is first requested.
     */
    public b_2 countryPicker;

    /**
     * Built in initSdks. Each use is null-checked, and if it is null the Google sign-in intent is
     * never started.
     */
    public GoogleSignInClient googleSignInClient;

    public LoginManager facebookLoginManager;
    /**
     * Created on the first Facebook login and then reused. onActivityResult hands results to it
     * while pendingLoginType is 4.
     */
    public CallbackManager facebookCallbackManager;

    /**
     * Created on the first Twitter login and reused. onActivityResult hands results to it while
     * pendingLoginType is 5.
     */
    public TwitterAuthClient twitterAuthClient;

    /**
     * The QQ listener and client are both created lazily by loginWithQq and reused on later
     * attempts.
     */
    public QqAuthListener qqListener;
    public Tencent qqApi;

    /**
     * weiboAuthInfo is built once. WbSdk.install and authorize still run on every loginWithWeibo
     * call.
     */
    public AuthInfo weiboAuthInfo;
    public SsoHandler weiboSsoHandler;

    /**
     * All three fragments are created together in initViews. Only the one matching loginMode is on
     * screen at a time.
     */
    public MobileLoginFragment mobileLoginFragment;
    public EmailLoginFragment emailLoginFragment;
    public CaptchaFragment captchaFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because initViews looks up its buttons with
        // findViewById.
        setContentView(R.layout.activity_login);

        setToolbarTitle(R.string.title_activity_login);

        initViews();

        // With the extra "show_register_activity" set to true, the screen opens registration
        // straight away. A successful registration comes back as request code 1 and closes this
        // screen.
        Intent intent = getIntent();
        if (null != intent) {
            boolean showRegister = intent.getBooleanExtra("show_register_activity", false);
            if (showRegister) {
                openRegister();
            }
        }
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    /**
     * Every fragment goes into the same container, replacing whichever fragment was shown before.
     */
    public final void showFragment(final Fragment fragment) {
        replaceFragment(R.id.fl_frame_container, fragment);
    }

    /**
     * Sends a request for a login captcha, showing the loading dialog until a callback arrives. On
     * success, the captcha fragment is refreshed only if the user is still in captcha mode. On
     * error, the dialog is dismissed and the error is shown through handleApiError.
     */
    public final void requestCaptcha(final CaptchaRequestBody data) {
        LoadingDialog.show(this);
        final ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(String data) {
                // Once the activity is finishing, the callback does nothing, so it never touches
                // dialogs or fragments of a closing screen.
                if (isFinishing()) {
                    return;
                }

                DialogUtils.dismissLoading(LoginActivity.this);
                if (loginMode == MODE_CAPTCHA) {
                    if (null != captchaFragment) {
                        captchaFragment.refreshCaptcha();
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) {
                    return;
                }

                DialogUtils.dismissLoading(LoginActivity.this);
                handleApiError(error);
            }

            @Override
            public boolean isSilent() {
                return false;
            }
        };
        // enqueue runs the call asynchronously, so this method returns while the loading dialog is
        // still showing.
        ApiClient.getApi().getCaptcha("captcha", data)
                .enqueue(callback);
    }

    /**
     * Logs in and fetches the user in one reactive chain. Every failure path clears the session
     * and logs a "value_no" analytics event; success logs "value_yes" and finishes the screen.
     * Without a network connection it only shows a toast and returns, before any dialog, request
     * or analytics event.
     */
    public final void performLogin(final String loginType, final LoginRequestBody data) {
        if (!ContextUtils.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, R.string.error_no_network);
            return;
        }

        // Taken before the request so that trackLoginEvent can log how long the whole attempt
        // took, success or failure.
        final long startTime = SystemUtils.getCurrentTime();
        LoadingDialog.show(this);
        ApiClient.getApi().login(loginType, data)
                        .subscribeOn(Schedulers.b())
                        .flatMap(new Function<String, Observable<String>>() {
                            @Override
                            public Observable<String> apply(String data) {
                                // When ApiClient.isWrapped reports false, the raw body goes on
                                // unchanged and onNext inspects it for an error. Otherwise the
                                // token in the body is used to fetch the user, and that response
                                // takes the place of the login response further down the chain.
                                if (!ApiClient.isWrapped(data)) {
                                    return Observable.just(data);
                                }

                                final JSONObject json = ApiClient.parseJson(data);
                                if (null != json) {
                                    String accessToken = json.optString("access_token");
                                    // optString yields "" when "access_token" is missing, so the
                                    // header would then be just "Basic ".
                                    return ApiClient.getApi().getUser("Basic " + accessToken);
                                }

                                // If the body cannot be parsed as JSON, the raw string goes on to
                                // onNext, which treats it like any other response.
                                return Observable.just(data);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(String data) {
                                // handleApiError returns true for every non-null error, so any
                                // parsed error takes this branch. While finishing, the
                                // short-circuit skips showing any error UI. The loading dialog is
                                // not dismissed here; onComplete does that after the emission.
                                final ApiError error = ApiClient.parseError(data, false);
                                if (null != error && (isFinishing() || handleApiError(error))) {
                                    clearLoginSession();
                                    final int errorCode = Analytics.parseErrorCode(data);
                                    // With an error code of 201 the message becomes
                                    // "UserLogin:Error(201)", and that text is what the analytics
                                    // event records.
                                    String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)", errorCode);
                                    trackLoginEvent(loginType, "value_no", errorMsg, startTime);
                                    return;
                                }

                                // The user is read from the "user" key. If the JSON or the user is
                                // missing, nothing is saved, but the attempt still counts as a
                                // success and the screen finishes.
                                final JSONObject json = ApiClient.parseJson(data);
                                if (null != json) {
                                    User user = JsonUtils.fromJson(json.optString("user"), User.class);
                                    if (null != user) {
                                        // Normalized before saving, so that SessionManager and
                                        // applyLoggedInUser both see the same values.
                                        user.normalize();
                                        SessionManager.getInstance().saveUser(user);
                                        applyLoggedInUser(user);
                                    }
                                }

                                trackLoginEvent(loginType, "value_yes", null, startTime);
                                // Once finish has been called, isFinishing is true, so the
                                // onComplete that follows returns without touching the dialog.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // The session is cleared before the isFinishing check, so a failed
                                // attempt leaves no partial session even when the screen is
                                // already closing.
                                clearLoginSession();
                                throwable.printStackTrace();

                                if (isFinishing()) {
                                    return;
                                }
                                // Turns the throwable into an error code and message. The same
                                // code appears both in the on-screen error and in the analytics
                                // message.
                                final ApiError error = ApiErrorHandler.fromThrowable(throwable);
                                ApiErrorHandler.showError(LoginActivity.this, error.errorCode, error.errorMsg);
                                DialogUtils.dismissLoading(LoginActivity.this);
                                String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)", error.errorCode);
                                trackLoginEvent(loginType, "value_no", errorMsg, startTime);
                            }

                            @Override
                            public void onComplete() {
                                if (isFinishing()) {
                                    return;
                                }
                                DialogUtils.dismissLoading(LoginActivity.this);
                            }
                        });
    }

    /**
     * Used on every failed login path to drop the stored session and log the API client out.
     */
    public final void clearLoginSession() {
        SessionManager.getInstance().clear();
        ApiClient.logout();
    }

    /**
     * Relies on pendingLoginType still holding the value set when the login started. Only mobile
     * (1) and email (2) logins remember their identifier; captcha logins (8) and provider logins
     * store nothing here.
     */
    public final void applyLoggedInUser(final User user) {
        if (null == user) {
            return;
        }

        if (pendingLoginType == 1 && !TextUtils.isEmpty(user.getPhoneNumber())) {
            savePhoneAccount(user.getCountryCode(), user.getPhoneNumber());
        }

        if (pendingLoginType == 2 && !TextUtils.isEmpty(user.getEmail())) {
            saveEmail(user.getEmail());
        }
    }

    /**
     * All remembered-account values sit in the "static_config" file under separate keys. Each
     * getter returns "" when nothing has been saved.
     */
    public String getSavedCountryCode() {
        final SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        return sp.getString("save_country_code", "");
    }

    public void saveEmail(final String email) {
        final SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("save_email", email);
        // commit writes synchronously on the calling thread. Its boolean result is ignored.
        editor.commit();
    }

    public String getSavedEmail() {
        final SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        return sp.getString("save_email", "");
    }

    /**
     * The country code and phone number are written in one commit, so they are stored together.
     */
    public void savePhoneAccount(final String countryCode, final String phoneNumber) {
        final SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("save_country_code", countryCode);
        editor.putString("save_phone_number", phoneNumber);
        editor.commit();
    }

    /**
     * initViews and showDefaultLoginMode use a non-empty value here to open the mobile login by
     * default.
     */
    public String getSavedPhoneNumber() {
        final SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        return sp.getString("save_phone_number", "");
    }

    /**
     * Creates the picker on first use; later calls return the same instance.
     */
    public final b_2 getCountryPicker() {
        if (null == countryPicker) {
            countryPicker = new b_2();
        }
        return countryPicker;
    }

    public void showCountryPicker() {
        getCountryPicker().b(this);
    }

    /**
     * loginMode must change together with the visible fragment, because onClick and the
     * country-code result both choose their target from loginMode.
     */
    public void showCaptchaMode() {
        loginMode = MODE_CAPTCHA;

        switchFragment(captchaFragment);
    }

    public void showEmailMode() {
        loginMode = MODE_EMAIL;

        switchFragment(emailLoginFragment);
    }

    public void showMobileMode() {
        loginMode = MODE_MOBILE;

        switchFragment(mobileLoginFragment);
    }

    /**
     * Fixed request codes are checked first. Any other code is taken to belong to the provider SDK
     * named by pendingLoginType. For example, a Facebook result whose code is not 1, 2, 100 or
     * 604, arriving while pendingLoginType is 4, goes to facebookCallbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2: permission guide, 1: register, 604: country picker, 100: Google sign-in
        if (requestCode == 2) {
            // The pending login runs whatever result code the permission guide returned.
            dispatchPendingLogin();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            final Intent result = new Intent().putExtra("isEmpty", true);

            // The registration result's own Intent is passed on as this screen's result.
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 604 && resultCode == RESULT_OK) {
            // A missing Intent means no selection was returned, so the current country code stays
            // as it is.
            if (null == data) {
                return;
            }
            final CountryCode selectCountryCode = data.getParcelableExtra(b_2.a);
            // The code goes only to the fragment for the current mode. In email mode the selection
            // is ignored.
            if (null != selectCountryCode) {
                if (loginMode == MODE_CAPTCHA) {
                    if (null != captchaFragment) {
                        captchaFragment.setCountryCode(selectCountryCode.a());
                    }
                } else if (loginMode == MODE_MOBILE) {
                    if (null != mobileLoginFragment) {
                        mobileLoginFragment.setCountryCode(selectCountryCode.a());
                    }
                }
            }
        } else if (requestCode == 100) {
            // The Google result is handled whatever the result code. Failures show up as the
            // ApiException caught in handleGoogleSignInResult.
            handleGoogleSignInResult(data);
        } else if (pendingLoginType == 6) {
            if (null != qqListener) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            }
        } else if (pendingLoginType == 5) {
            if (null != twitterAuthClient) {
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
        } else if (pendingLoginType == 4) {
            if (null != facebookCallbackManager) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (pendingLoginType == 7) {
            if (null != weiboSsoHandler) {
                weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sets pendingLoginType to 4 first, so that onActivityResult sends the returning result to
     * facebookCallbackManager. Only "public_profile" is requested, with native login falling back
     * as LoginBehavior.NATIVE_WITH_FALLBACK allows. The callback is registered right after the
     * login call and before any activity result can arrive.
     */
    public void loginWithFacebook() {
        pendingLoginType = 4;

        if (null == facebookLoginManager) {
            facebookLoginManager = LoginManager.getInstance();
        }

        if (null == facebookCallbackManager) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }

        final List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        facebookLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        facebookLoginManager.logInWithReadPermissions(this, permissionNeeds);
        facebookLoginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // A success without an access token ends silently: no toast and no backend call.
                if (null != accessToken) {
                    LoginRequestBody loginRequestBody = LoginRequestBody.createWithFacebook(accessToken.getToken());
                    performLogin("facebook", loginRequestBody);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // The toast reads as the localized login_error text followed by "<Facebook:" and
                // the SDK message.
                final String errorMsg = String.format("%s <Facebook:%s>", getString(R.string.login_error), error.getMessage());
                ToastUtil.showToast(LoginActivity.this, errorMsg);
            }
        });
    }

    /**
     * If an account is already signed in, the intent is started only after the task handed to
     * addGoogleSignInListener completes. OnCompleteListener runs on success and on failure alike,
     * so sign-in goes ahead either way.
     */
    public void loginWithGoogle() {
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            addGoogleSignInListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    startGoogleSignInIntent();
                }
            });
        } else {
            startGoogleSignInIntent();
        }
    }

    /**
     * Sets pendingLoginType to 5 so that onActivityResult forwards the result to
     * twitterAuthClient. On success, the value read from the session is turned into a String for
     * LoginRequestBody.createWithTwitter.
     */
    public void loginWithTwitter() {
        pendingLoginType = 5;

        if (null == twitterAuthClient) {
            twitterAuthClient = new TwitterAuthClient();
        }

        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // A null result or session ends the attempt with no message.
                if (null != result && null != result.data) {
                    LoginRequestBody loginRequestBody = LoginRequestBody.createWithTwitter(String.valueOf(result.data.c()));
                    performLogin("twitter", loginRequestBody);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Uses the same "<login_error> <Twitter:message>" format as the other providers.
                String errorMsg = String.format("%s <Twitter:%s>", getString(R.string.login_error), exception.getMessage());
                ToastUtil.showToast(LoginActivity.this, errorMsg);
            }
        });
    }

    /**
     * Sets pendingLoginType to 6 so that onActivityResult calls Tencent.onActivityResultData with
     * qqListener. The Tencent instance is created once from the auth_key_qq resource and the
     * application context.
     */
    public final void loginWithQq() {
        pendingLoginType = 6;

        if (null == qqApi) {
            qqApi = Tencent.createInstance(getString(R.string.auth_key_qq), this.getApplicationContext());
        }

        if (null == qqListener) {
            qqListener = new QqAuthListener();
        }
        qqApi.login(this, "", qqListener);
    }

    /**
     * Sets pendingLoginType to 7 so that onActivityResult forwards results to weiboSsoHandler.
     */
    public final void loginWithWeibo() {
        pendingLoginType = 7;

        final String WEIBO_APP_KEY = getString(R.string.auth_key_weibo);
        final String WEIBO_REDIRECT_URL = "http://www.vendor.example/weibo/callback";
        // The scope is a single comma-separated string of permission names, joined from several
        // literals.
        final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,"
                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                + "follow_app_official_microblog," + "invitation_write";

        if (null == weiboAuthInfo) {
            weiboAuthInfo = new AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
        }
        // Called on every attempt, even when weiboAuthInfo is being reused.
        WbSdk.install(this, weiboAuthInfo);

        if (null == weiboSsoHandler) {
            weiboSsoHandler = new SsoHandler(this);
        }
        weiboSsoHandler.authorize(new WeiboAuthListener());
    }

    /**
     * Uses request code 1. In onActivityResult, only a RESULT_OK from this activity closes the
     * login screen.
     */
    public final void openRegister() {
        openActivityForResult(new Intent(this, RegisterActivity.class), 1);
    }

    /**
     * The phone extras are added only when both the country code and the number are non-empty. The
     * email extra is added on its own, so both or neither may be sent. For example, a country code
     * with an empty phone number adds no phone extras.
     */
    public void openResetPassword(final String countryCode, final String phoneNumber, final String email) {
        final Intent intent = new Intent(this, ResetPasswordActivity.class);
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("account_country", ContextUtils.formatCountryCode(countryCode));
            intent.putExtra("account_phone", phoneNumber);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("account_email", email);
        }
        openActivity(intent);
    }

    /**
     * Dispatches at once only when permission checking is enabled and every permission is already
     * granted. Otherwise the guide opens with request code 2, and onActivityResult then calls
     * dispatchPendingLogin.
     */
    public final void checkPermissionsThenLogin() {
        if (ContextUtils.isCheckPermissionEnabled() && ContextUtils.hasAllPermissions(this)) {
            dispatchPendingLogin();
        } else {
            openActivityForResult(new Intent(this, PermissionGuideActivity.class), 2);
        }
    }

    /**
     * Maps pendingLoginType to its login method. A value of 0 or any unlisted value does nothing.
     */
    public final void dispatchPendingLogin() {
        switch (pendingLoginType) {
            case 1:
                loginWithMobile();
                break;
            case 2:
                loginWithEmail();
                break;
            case 3:
                loginWithGoogle();
                break;
            case 4:
                loginWithFacebook();
                break;
            case 5:
                loginWithTwitter();
                break;
            case 6:
                loginWithQq();
                break;
            case 7:
                loginWithWeibo();
                break;
            case 8:
                loginWithCaptcha();
                break;
            default:
                break;
        }
    }

    /**
     * A null body means the fragment produced no request, so nothing is sent. showLoading runs
     * only with a network connection, since without one performLogin just shows a toast.
     */
    public final void loginWithMobile() {
        if (null != mobileLoginFragment) {
            final LoginRequestBody loginRequestBody = mobileLoginFragment.buildRequestBody();
            if (null != loginRequestBody) {
                if (ContextUtils.isNetworkAvailable(this)) {
                    showLoading();
                }
                performLogin("mobile", loginRequestBody);
            }
        }
    }

    public final void loginWithCaptcha() {
        if (null != captchaFragment) {
            final LoginRequestBody loginRequestBody = captchaFragment.buildRequestBody();
            if (null != loginRequestBody) {
                if (ContextUtils.isNetworkAvailable(this)) {
                    showLoading();
                }
                // Logged with the type "mobile/captcha". trackLoginEvent has no case for it, so it
                // is recorded as "value_phone".
                performLogin("mobile/captcha", loginRequestBody);
            }
        }
    }

    /**
     * Builds the request from the captcha fragment's current input and sends it through
     * requestCaptcha. With no fragment, nothing happens.
     */
    public void requestCaptchaFromFragment() {
        if (null != captchaFragment) {
            CaptchaRequestBody requestBody = captchaFragment.buildCaptchaRequestBody();
            requestCaptcha(requestBody);
        }
    }

    public void loginWithEmail() {
        if (null != emailLoginFragment) {
            final LoginRequestBody loginRequestBody = emailLoginFragment.buildRequestBody();
            if (null != loginRequestBody) {
                if (ContextUtils.isNetworkAvailable(this)) {
                    showLoading();
                }
                performLogin("email", loginRequestBody);
            }
        }
    }

    /**
     * Must run after setContentView. The default mode is mobile when a phone number was saved or
     * ContextUtils.isInChina reports true, and email otherwise; showDefaultLoginMode applies the
     * same rule later.
     */
    public final void initViews() {
        mobileLoginFragment = new MobileLoginFragment();
        emailLoginFragment = new EmailLoginFragment();
        captchaFragment = new CaptchaFragment();

        if (!TextUtils.isEmpty(getSavedPhoneNumber()) || ContextUtils.isInChina(this)) {
            showFragment(mobileLoginFragment);
            loginMode = MODE_MOBILE;
        } else {
            showFragment(emailLoginFragment);
            loginMode = MODE_EMAIL;
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login_with_phone_code).setOnClickListener(this);
        // The captcha-login link is hidden when DeviceUtils.isPhoneCodeSupported returns false.
        // Its click listener is still attached.
        final int supportPhoneCodeVisibility = DeviceUtils.isPhoneCodeSupported(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.tv_login_with_phone_code).setVisibility(supportPhoneCodeVisibility);

        findViewById(R.id.tv_register).setOnClickListener(this);

        final int loginWithGoogleVisibility = ContextUtils.isGoogleAvailable(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.fl_login_with_google).setVisibility(loginWithGoogleVisibility);
        findViewById(R.id.fl_login_with_google).setOnClickListener(this);
        findViewById(R.id.btn_login_with_google).setOnClickListener(this);
        findViewById(R.id.iv_login_facebook).setOnClickListener(this);
        findViewById(R.id.iv_login_twitter).setOnClickListener(this);
        findViewById(R.id.iv_login_qq).setOnClickListener(this);
        findViewById(R.id.iv_login_sina).setOnClickListener(this);

        // When not overseas, the Google button is hidden here even if Google is available, which
        // overrides the visibility set above, and the whole third-party section is hidden too.
        if (!DeviceUtils.isOverseas()) {
            findViewById(R.id.fl_login_with_google).setVisibility(View.GONE);
            findViewById(R.id.ll_others_login_title).setVisibility(View.GONE);
            findViewById(R.id.ll_others_login_content).setVisibility(View.GONE);
        }

        // The SDKs are set up only after the views, at the end of every onCreate.
        initSdks();
    }

    /**
     * Builds the Google sign-in client from a builder given the auth_web_client_id string,
     * initializes the Facebook SDK, and sets up Twitter with the key and secret stored in string
     * resources.
     */
    public final void initSdks() {
        // init google
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.f_4);
        builder.c(getString(R.string.auth_web_client_id));
        googleSignInClient = GoogleSignIn.getClient(this, builder.a());

        // init facebook
        FacebookSdk.sdkInitialize(this);

        // init twitter
        String key = getString(R.string.auth_key_twitter);
        String secret = getString(R.string.auth_secret_twitter);
        // Set up Twitter.
        TwitterConfig config = new TwitterConfig.Builder(this)
                .twitterAuthConfig(new TwitterAuthConfig(key, secret))
                .build();
        Twitter.initialize(config);
    }

    /**
     * Request code 100 is what onActivityResult checks to route the result to
     * handleGoogleSignInResult.
     */
    public final void startGoogleSignInIntent() {
        if (googleSignInClient != null) {
            startActivityForResult(googleSignInClient.getSignInIntent(), 100);
        }
    }

    /**
     * Does nothing when the client is null. In that case the listener never runs and Google
     * sign-in never starts.
     */
    public final void addGoogleSignInListener(OnCompleteListener<Void> listener) {
        if (googleSignInClient != null) {
            googleSignInClient.x().addOnCompleteListener(this, listener);
        }
    }

    /**
     * A null Intent returns without any message. getResult throws ApiException when sign-in
     * failed, and that becomes a toast plus a debug log.
     */
    public final void handleGoogleSignInResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleAccount(account);
        } catch (ApiException e) {
            String errorMsg = String.format("%s <Google:%s>", getString(R.string.login_error), e.getMessage());
            ToastUtil.showToast(LoginActivity.this, errorMsg);
            Timber.d(e, "Google login exception");
        }
    }

    /**
     * The request pairs the same web client id used in initSdks with a value taken from the
     * account. A null account produces the "account is null" toast instead.
     */
    public final void handleGoogleAccount(GoogleSignInAccount account) {
        if (account == null) {
            String errorMsg = String.format("%s <Google:%s>", getString(R.string.login_error), "account is null");
            ToastUtil.showToast(LoginActivity.this, errorMsg);
            return;
        }
        LoginRequestBody loginRequestBody = LoginRequestBody.createWithGoogle(
                getString(R.string.auth_web_client_id),
                account.F0());
        performLogin("google", loginRequestBody);
    }

    /**
     * Code 220 shows a message chosen by code only. Code 201 shows the account-not-found dialog,
     * which offers registration. Any other code shows the server's message. The result is false
     * only for a null error.
     */
    public final boolean handleApiError(final ApiError error) {
        if (null == error) {
            return false;
        }

        if (error.errorCode == 220) {
            ApiErrorHandler.showErrorCode(this, error.errorCode);
        } else if (error.errorCode == 201) {
            showAccountNotFoundDialog(this);
        } else {
            ApiErrorHandler.showError(this, error.errorCode, error.errorMsg);
        }

        return true;
    }

    /**
     * The negative button has no callback and simply closes the dialog. The positive button opens
     * registration with request code 1.
     */
    public final void showAccountNotFoundDialog(final FragmentActivity activity) {
        final CommonDialog.Builder builder = new CommonDialog.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error);
        builder.setMessage(R.string.dmsg_create_new_account);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, new DialogCallback() {
            @Override
            public void onClick(final b.m.a.c_2 dialog, final int index) {
                openRegister();
            }
        });
        builder.create().show(activity);
    }

    @Override
    public void onClick(final View view) {
        // Each login button records its pendingLoginType before the permission check, because the
        // login may only run later, once the permission guide returns.
        switch (view.getId()) {
            case R.id.btn_login:
                // After initViews, loginMode always holds one of the three modes, so one of these
                // cases always sets the type.
                switch (loginMode) {
                    case MODE_MOBILE:
                        pendingLoginType = 1;
                        break;
                    case MODE_EMAIL:
                        pendingLoginType = 2;
                        break;
                    case MODE_CAPTCHA:
                        pendingLoginType = 8;
                        break;
                }
                checkPermissionsThenLogin();
                break;
            case R.id.btn_login_with_google:
            case R.id.fl_login_with_google:
                pendingLoginType = 3;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_login_facebook:
                pendingLoginType = 4;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_login_twitter:
                pendingLoginType = 5;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_login_qq:
                pendingLoginType = 6;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_login_sina:
                pendingLoginType = 7;
                checkPermissionsThenLogin();
                break;
            case R.id.tv_register:
                openRegister();
                break;
            // Switches the form to captcha mode. The main login button then sends pendingLoginType
            // 8.
            case R.id.tv_login_with_phone_code:
                showCaptchaMode();
                break;
        }
    }

    /**
     * Chooses the mode with the same rule initViews uses for its first fragment.
     */
    public void showDefaultLoginMode() {
        if (!TextUtils.isEmpty(getSavedPhoneNumber()) || ContextUtils.isInChina(this)) {
            showMobileMode();
        } else {
            showEmailMode();
        }
    }

    /**
     * Logs one "event_login" event and one duration event from the same values map. The login type
     * is turned into an account-type value, with "value_phone" as the default; for example,
     * "mobile/captcha" becomes "value_phone".
     */
    public final void trackLoginEvent(final String loginType, final String result, final String errorMsg, final long startTime) {
        final long endTime = SystemUtils.getCurrentTime();

        final Map<String, String> values = new HashMap<>();
        values.put("key_result", result);

        String loginTypeValue = "value_phone";
        switch (loginType) {
            case "email":
                loginTypeValue = "value_email";
                break;
            case "facebook":
                loginTypeValue = "value_facebook";
                break;
            case "google":
                loginTypeValue = "value_google";
                break;
            case "weibo":
                loginTypeValue = "value_weibo";
                break;
            case "qq":
                loginTypeValue = "value_qq";
                break;
            default:
                break;
        }
        values.put("key_account_type", loginTypeValue);

        // Only failed attempts pass an error message, so successful events carry no
        // "key_error_msg".
        if (!TextUtils.isEmpty(errorMsg)) {
            values.put("key_error_msg", errorMsg);
        }

        Analytics.logEvent(this, "event_login", values);
        Analytics.logEventDuration(this, "event_login_duration", values, startTime, endTime);
    }
}
