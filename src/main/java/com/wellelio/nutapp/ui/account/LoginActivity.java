/*
 * Runs login, registration and password reset, each by phone or by email, by swapping six
 * fragments in one container. The fragments call back into the activity to request captchas, log
 * in, register or send reset mail. Results come back on the main thread and either store the user
 * and finish with RESULT_OK, or go through handleApiError to show a dialog or toast.
 * currentFragmentId is saved and restored across recreation, and previousFragment lets Back return
 * from a register or reset screen to the login screen it came from. Google sign-in needs
 * configureGoogleSignIn in onCreate before signInWithGoogle; its result arrives in
 * onActivityResult under request code 101.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class LoginActivity extends BaseActivity {

    /**
     * Screen ids, one per fragment. onSaveInstanceState writes one of them and restoreFragment
     * reads it back; they are constant-initialised finals, so they can serve as switch case
     * labels.
     */
    public final int loginPhoneFragmentId = 10;
    public final int loginEmailFragmentId = 11;
    public final int registerPhoneFragmentId = 12;
    public final int registerEmailFragmentId = 13;
    public final int resetPhoneFragmentId = 14;
    public final int resetEmailFragmentId = 15;
    /**
     * 0 matches no screen id, so restoreFragment leaves the screen unchanged for it. Every show
     * method and initFragments overwrite it before it can be saved.
     */
    public int currentFragmentId = 0;

    /**
     * initFragments creates all six anew on each onCreate. The activity calls these stored
     * instances directly after an instanceof check on the visible fragment, so the visible
     * fragment is expected to be the stored instance of that class.
     */
    public LoginWithPhoneFragment loginWithPhoneFragment;
    public LoginWithEmailFragment loginWithEmailFragment;
    public RegisterWithPhoneFragment registerWithPhoneFragment;
    public RegisterWithEmailFragment registerWithEmailFragment;
    public ResetWithPhoneFragment resetWithPhoneFragment;
    public ResetWithEmailFragment resetWithEmailFragment;

    public CountryCodePicker countryCodePicker;
    /**
     * Assigned only in onCreateOptionsMenu. Until then it is null and setSubmitMenuVisible does
     * nothing, which is why the calls made from initFragments during onCreate have no effect.
     */
    public Menu menu;
    public GoogleSignInClient googleSignInClient;

    /**
     * Taken from the "show_register_activity" intent extra. initFragments uses it to open the
     * register screen instead of the login screen.
     */
    public boolean registerMode = false;
    /**
     * Set only by switchToRegisterFromLogin and showResetPassword, and cleared by
     * returnToPreviousFragment. While it is non-null, Back returns to login instead of closing the
     * activity.
     */
    public Fragment previousFragment = null;

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    /**
     * Finishes with RESULT_OK and an "isEmpty" extra of true. Its parameters match the dialog
     * button listener, so showEmailSentDialog can pass it as a lambda.
     */
    private void finishWithResult(DialogFragment dialogFragment, int which){
        Intent intent = new Intent();
        intent.putExtra("isEmpty", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reports the outcome of a login attempt to the stats API. The provider string is mapped to an
     * analytics value, and any string not listed in the switch is reported as value_phone.
     */
    public final void logLoginEvent(String accountType,
                               String resValue,
                               String errorMsg, long startTime) {
        // startTime is captured by the caller before the request, so the duration covers the whole
        // network round trip up to this call.
        long endTime = CalendarUtils.currentTimeMillis();
        Map<String, String> dict = new HashMap<>();
        dict.put("key_result", resValue);
        String accValue;
        switch (accountType) {
            case "email":
                accValue = "value_email";
                break;
            case "weibo":
                accValue = "value_weibo";
                break;
            case "qq":
                accValue = "value_qq";
                break;
            case "facebook":
                accValue = "value_facebook";
                break;
            default:
                accValue = "value_phone";
                break;
        }
        dict.put("key_account_type", accValue);
        // Success calls pass null, so the error key is added only on failure.
        if(!TextUtils.isEmpty(errorMsg))
            dict.put("key_error_msg", errorMsg);
        // The same dictionary is sent both as a plain event and as a duration event between
        // startTime and endTime.
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_login", dict);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_login_duration",
                dict, startTime, endTime);

    }

    /**
     * Same as logLoginEvent but for registration; here only "email" is told apart and every other
     * type is reported as value_phone.
     */
    public final void logRegisterEvent(String accountType,
                               String resValue,
                               String errorMsg, long startTime) {
        long endTime = CalendarUtils.currentTimeMillis();
        Map<String, String> dict = new HashMap<>();
        dict.put("key_result", resValue);
        String accValue;
        if(accountType.equals("email"))
            accValue = "value_email";
        else
            accValue = "value_phone";
        dict.put("key_account_type", accValue);
        if(!TextUtils.isEmpty(errorMsg))
            dict.put("key_error_msg", errorMsg);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_register", dict);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_register_duration",
                dict, startTime, endTime);

    }

    /**
     * Only the reset screens show this item, because their submit button lives in the action bar
     * rather than in the fragment.
     */
    public final void setSubmitMenuVisible(boolean visible) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_submit);
            menuItem.setVisible(visible);
        }
    }

    /**
     * Adds the fragment into fl_frame_container. Only initFragments uses this, for the first
     * screen; later switches go through showOnlyFragment.
     */
    public final void showFragment(Fragment fragment) {
        addFragment(R.id.fl_frame_container, fragment);
    }

    /**
     * The phone is stored only when the user has a non-empty mobile country code, and the email
     * only when it is non-empty, so fields missing from the response leave the earlier saved
     * values in place.
     */
    public final void saveUserInfo(User user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getMobileCountryCode())) {
                savePhoneNumber(user.getMobileCountryCode(), user.getMobileNumber());
            }
            if (!TextUtils.isEmpty(user.getEmailAddress())) {
                saveEmail(user.getEmailAddress());
            }
        }
    }

    /**
     * Asks the server to send a verification code to the phone for the given scene. On success it
     * starts the resend countdown on whichever phone screen is showing; on failure it routes the
     * error through handleApiError.
     */
    public void requestCaptcha(String countryCode, String phoneNumber, String scene) {
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().getCaptcha("captcha",
                CaptchaRequestBody.createWithMobile(countryCode, phoneNumber, scene)
        ).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the activity began finishing; returning here
                // avoids touching dialogs and fragments of a closing activity.
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(LoginActivity.this);
                // Only the phone register and phone reset screens have a countdown; if the user
                // moved to another screen meanwhile, nothing is started.
                Fragment visibleFragment = getVisibleFragment();
                if (visibleFragment instanceof RegisterWithPhoneFragment) {
                    registerWithPhoneFragment.startCountdown();
                } else if (visibleFragment instanceof ResetWithPhoneFragment) {
                    resetWithPhoneFragment.startCountDown();
                }
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(LoginActivity.this);
                handleApiError(error);
            }
        });
    }

    /**
     * Logs in through the given provider and, on success, fetches the full user with the returned
     * token. The user is then stored, saved to preferences and the activity finishes with
     * RESULT_OK.
     */
    public void performLogin(String provider, LoginRequestBody loginRequestBody) {
        hideKeyboard();
        // With no network the method returns before the loading dialog is shown, so nothing is
        // left to dismiss.
        if(!GeneralUtil.isNetworkAvailable(this)) {
            ToastUtils.showUpdateWarnToastResource(this, R.string.error_no_network);
            return;
        }
        // Captured before the request so logLoginEvent can report the full duration.
        long startTime = CalendarUtils.currentTimeMillis();
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService()
                .login(provider, loginRequestBody)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        if (AppRetrofit.isSuccessResponse(response)) {
                            JSONObject jsonObject = AppRetrofit.parseJson(response);
                            if (jsonObject != null) {
                                String accessToken = jsonObject.optString("access_token");
                                String authorization = "Basic " + accessToken;
                                return AppRetrofit.getApiService().getUser(authorization);
                            }
                        }
                        return Observable.just(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String response) {
                        // handleApiError returns true for every non-null parsed error. Any failure
                        // of either the login or the user request therefore clears the half-built
                        // session and is logged as "UserLogin:Error(n)", where n comes from the
                        // stats API's parseRetCode.
                        ApiError error = AppRetrofit.parseApiError(response, false);
                        if (error != null && (isFinishing() || handleApiError(error))) {
                            clearUserSession();
                            String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)",
                                    NutTrackerApplication.getInstance().getStatsApi().parseRetCode(response));
                            logLoginEvent(provider, "value_no", errorMsg, startTime);
                            return;
                        }
                        // The user is read from the "user" field. If that field is missing or
                        // cannot be parsed, nothing is stored, but the attempt is still logged as
                        // success and the activity finishes.
                        JSONObject jsonObject = AppRetrofit.parseJson(response);
                        if (jsonObject != null) {
                            String userString = jsonObject.optString("user");
                            User user = GsonHelper.fromJson(userString, User.class);
                            if(user != null) {
                                user.initDefaults();
                                MyUserManager.getInstance().setUser(user);
                                saveUserInfo(user);
                            }
                        }
                        logLoginEvent(provider, "value_yes", null, startTime);
                        // After finish(), onComplete sees isFinishing and skips the dismiss, so
                        // the loading dialog leaves with the activity.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Called before the isFinishing check, so the session is cleared even when
                        // the activity is already closing.
                        clearUserSession();
                        e.printStackTrace();
                        if (isFinishing()) return;
                        // Transport failures such as timeouts arrive here rather than in onNext;
                        // toApiError turns the throwable into a code that is both shown and
                        // logged.
                        ApiError error = HandleErrorHelper.toApiError(e);
                        HandleErrorHelper.showErrorByCode(LoginActivity.this, error.errorCode, error.errorMsg);
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                        String errorMsg = String.format(Locale.getDefault(),
                                "UserLogin:Error(%d)", error.errorCode);
                        logLoginEvent(provider, "value_no",
                                errorMsg, startTime);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                    }
                });
    }

    /**
     * Runs a registration request supplied by the caller through the same token-then-getUser chain
     * as performLogin. Unlike performLogin, it does not check the network first and does not clear
     * the session on failure.
     */
    public void performRegister(String type,
                                  Observable<String> observable) {
        long startTime = CalendarUtils.currentTimeMillis();
        LoadingDialogFragment.showLoading(this);
        observable
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        if (AppRetrofit.isSuccessResponse(response)) {
                            JSONObject jsonObject = AppRetrofit.parseJson(response);
                            if (jsonObject != null) {
                                String accessToken = jsonObject.optString("access_token");
                                String authorization = "Basic " + accessToken;
                                return AppRetrofit.getApiService().getUser(authorization);
                            }
                        }
                        return Observable.just(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String response) {
                        // Any parsed error is shown and logged as "UserRegister:Error(n)"; the
                        // loading dialog is dismissed later in onComplete.
                        if (handleApiError(AppRetrofit.parseApiError(response, false))) {
                            String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                    NutTrackerApplication.getInstance().getStatsApi().parseRetCode(response));
                            logRegisterEvent(type,
                                    "value_no", errorMsg, startTime);
                            return;
                        }
                        JSONObject jsonObject = AppRetrofit.parseJson(response);
                        // When the user part is missing or cannot be parsed, no event is logged
                        // and the activity stays open.
                        if (jsonObject != null) {
                            String userString = jsonObject.optString("user");
                            User user = GsonHelper.fromJson(userString, User.class);
                            if(user != null) {
                                user.initDefaults();
                                MyUserManager.getInstance().setUser(user);
                                logRegisterEvent(type,
                                        "value_yes", null, startTime);
                                // The branch is chosen by the screen that is visible when the
                                // response arrives: a phone registration finishes at once, and
                                // anything else shows the email-sent dialog.
                                Fragment current = getVisibleFragment();
                                if(current instanceof RegisterWithPhoneFragment){
                                    ToastUtils.showUpdateWarnToastResource(
                                            LoginActivity.this,
                                            R.string.register_account_success);
                                    Mobile mobile = user.mobile;
                                    if (mobile != null) {
                                        savePhoneNumber(mobile.countryCode, mobile.number);
                                    }

                                    // Same result as finishWithResult: RESULT_OK with "isEmpty"
                                    // set to true.
                                    Intent intent = new Intent();
                                    intent.putExtra("isEmpty", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }else {
                                    // The email path keeps the activity open until the user
                                    // confirms the dialog, whose button calls finishWithResult.
                                    showEmailSentDialog();

                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isFinishing()) return;
                        ApiError error = HandleErrorHelper.toApiError(e);
                        HandleErrorHelper.showErrorByCode(LoginActivity.this,
                                error.errorCode, error.errorMsg);
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                        String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                error.errorCode);
                        logRegisterEvent(type,
                                "value_no", errorMsg, startTime);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                    }
                });
    }

    /**
     * Posts a JSON body with the single key "email". On success the email-sent dialog appears, and
     * its button finishes the activity.
     */
    public void sendPasswordResetEmail(String account) {
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService()
                .modifyPasswordByEmail(AppRetrofit.createJsonBody("email", account))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                        showEmailSentDialog();
                    }

                    @Override
                    public boolean isErrorCheckEnabled() {
                        return false;
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) return;
                        ProgressDialogFragment.dismissProgress(LoginActivity.this);
                        handleApiError(error);
                    }
                });
    }

    /**
     * Sends the new password together with the code received by phone. On success it shows a toast
     * and finishes with RESULT_OK. Unlike the other requests it does not show the loading dialog
     * itself, but its callbacks still dismiss the progress dialog.
     */
    public void submitPasswordReset(String account, String newPassword, String captcha,
                                    String countryCode) {
        AppRetrofit.getApiService().resetPassword(
                new ResetPasswordRequestBody(account, newPassword, countryCode, captcha, null)
        ).enqueue(new ResultCallback() {

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(LoginActivity.this);
                ToastUtils.showUpdateWarnToastResource(LoginActivity.this, R.string.reset_password_success);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) return;
                ProgressDialogFragment.dismissProgress(LoginActivity.this);
                handleApiError(error);
            }
        });
    }

    /**
     * All saved account values live in the "static_config" preferences and read as "" when never
     * written.
     */
    public String getSavedCountryCode() {
        SharedPreferences sharedPreferences = getSharedPreferences("static_config",
                MODE_PRIVATE);
        return sharedPreferences.getString("save_country_code", "");
    }

    /**
     * Created lazily on first use and then reused for every picker launch.
     */
    public final CountryCodePicker getCountryCodePicker() {
        if (countryCodePicker == null) {
            countryCodePicker = new CountryCodePicker();
        }
        return countryCodePicker;
    }

    public String getSavedEmail() {
        SharedPreferences sharedPreferences = getSharedPreferences("static_config",
                MODE_PRIVATE);
        return sharedPreferences.getString("save_email", "");
    }

    public String getSavedPhoneNumber() {
        SharedPreferences sharedPreferences = getSharedPreferences("static_config",
                MODE_PRIVATE);
        return sharedPreferences.getString("save_phone_number", "");
    }

    /**
     * The chosen country comes back through onActivityResult as a CountryCode parcelable extra.
     */
    public void showCountryCodePicker() {
        getCountryCodePicker().startPicker(this);
    }

    /**
     * Every show method follows the same order: set the title, set the submit item's visibility,
     * record the screen id for state saving, then show only that fragment.
     */
    public void showLoginWithEmail() {
        setActionBarTitleRes(R.string.title_activity_login);
        setSubmitMenuVisible(false);
        currentFragmentId = loginEmailFragmentId;
        showOnlyFragment(loginWithEmailFragment);
    }

    public void showLoginWithPhone() {
        setActionBarTitleRes(R.string.title_activity_login);
        setSubmitMenuVisible(false);
        currentFragmentId = loginPhoneFragmentId;
        showOnlyFragment(loginWithPhoneFragment);
    }

    /**
     * Request code 100. onActivityResult then reruns the visible screen's login or register action
     * whatever the result code is.
     */
    public void openPermissionGuide() {
        Intent intent = new Intent(this, PermissionGuideActivity.class);
        startActivityForResultWithTransition(intent, 100);
    }

    public void openPrivacyPolicyPage() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.privacyPolicyUrl);
        startActivityWithTransition(intent);
    }

    /**
     * Remembers which login screen was showing so that Back can return to it. From any other
     * screen this method does nothing.
     */
    public void switchToRegisterFromLogin() {
        Fragment currentFragment = getVisibleFragment();
        if (currentFragment instanceof LoginWithPhoneFragment) {
            previousFragment = loginWithPhoneFragment;
            showRegisterWithPhone();
        } else if (currentFragment instanceof LoginWithEmailFragment) {
            previousFragment = loginWithEmailFragment;
            showRegisterWithEmail();
        }
    }

    public void showRegisterWithEmail() {
        setActionBarTitleRes(R.string.title_activity_register);
        setSubmitMenuVisible(false);
        currentFragmentId = registerEmailFragmentId;
        showOnlyFragment(registerWithEmailFragment);
    }

    public void showRegisterWithPhone() {
        setActionBarTitleRes(R.string.title_activity_register);
        setSubmitMenuVisible(false);
        currentFragmentId = registerPhoneFragmentId;
        showOnlyFragment(registerWithPhoneFragment);
    }

    /**
     * The email is handed to the fragment before it is shown. restoreFragment passes null here, so
     * after recreation the field starts empty.
     */
    public void showResetWithEmail(String email) {
        setActionBarTitleRes(R.string.title_reset_password);
        setSubmitMenuVisible(true);
        currentFragmentId = resetEmailFragmentId;
        resetWithEmailFragment.email = email;
        showOnlyFragment(resetWithEmailFragment);
    }

    /**
     * Opens the reset screen that matches the visible login screen and remembers that login screen
     * for Back. From a non-login screen nothing happens.
     */
    public void showResetPassword(String countryCode, String number, String email) {
        Fragment currentFragment = getVisibleFragment();
        if (currentFragment instanceof LoginWithPhoneFragment) {
            previousFragment = loginWithPhoneFragment;
            showResetWithPhone(countryCode, number);
        } else if (currentFragment instanceof LoginWithEmailFragment) {
            previousFragment = loginWithEmailFragment;
            showResetWithEmail(email);
        }
    }

    public void showResetWithPhone(String countryCode, String number) {
        setActionBarTitleRes(R.string.title_reset_password);
        setSubmitMenuVisible(true);
        currentFragmentId = resetPhoneFragmentId;
        // Like the email reset, the fields are set before showing, and restoreFragment passes null
        // for both.
        resetWithPhoneFragment.countryCode = countryCode;
        resetWithPhoneFragment.phoneNumber = number;
        showOnlyFragment(resetWithPhoneFragment);
    }

    public void openUserAgreementPage() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.useAgreementUrl);
        startActivityWithTransition(intent);
    }

    /**
     * Logs in with provider "google", sending the web client id resource together with a value
     * taken from the account. A null account produces an error toast and no request.
     */
    public final void handleGoogleAccount(GoogleSignInAccount account) {
        if (account == null) {
            ToastUtils.showToast(this, getString(R.string.login_error) + " <Google:" + "account is null" + ">");
            return;
        }
        LoginRequestBody loginParameter =
                LoginRequestBody.createWithGoogle(getString(R.string.auth_web_client_id), account.getIdToken());
        performLogin("google", loginParameter);

    }

    /**
     * A null result intent is ignored silently. A failed sign-in throws ApiException from
     * getResult, which is shown as a toast and logged with Timber.
     */
    public final void handleGoogleSignInResult(Intent data) {
        if (data == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleAccount(account);
        } catch (ApiException e) {
            ToastUtils.showToast(this, getString(R.string.login_error) + " <Google:" + e.getMessage() + ">");
            Timber.e(e, "Google login exception");
        }
    }

    /**
     * Builds the client with the auth_web_client_id resource, the same id that handleGoogleAccount
     * sends to the server. onCreate calls it, so googleSignInClient is set before any sign-in
     * starts.
     */
    public final void configureGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.auth_web_client_id))
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * When the client is null the listener is never called, so whatever it would start does not
     * start.
     */
    public final void signOutGoogle(OnCompleteListener<Void> listener) {
        if (googleSignInClient != null) {
            googleSignInClient.signOut().addOnCompleteListener(this, listener);
        }
    }

    /**
     * Creates all six screens and adds the first one. The email screens are chosen only when no
     * phone number is saved and phone login is not preferred; registerMode then picks register
     * over login. For example, with no saved phone, phone login not preferred and registerMode
     * true, the screen is registerWithEmailFragment with id 13.
     */
    public final void initFragments() {
        loginWithPhoneFragment = new LoginWithPhoneFragment();
        loginWithEmailFragment = new LoginWithEmailFragment();
        registerWithPhoneFragment = new RegisterWithPhoneFragment();
        registerWithEmailFragment = new RegisterWithEmailFragment();
        resetWithPhoneFragment = new ResetWithPhoneFragment();
        resetWithEmailFragment = new ResetWithEmailFragment();
        if (TextUtils.isEmpty(getSavedPhoneNumber()) && !GeneralUtil.isPhoneLoginPreferred(this)) {
            if (registerMode) {
                setActionBarTitleRes(R.string.title_activity_register);
                setSubmitMenuVisible(false);
                currentFragmentId = registerEmailFragmentId;
                showFragment(registerWithEmailFragment);
            } else {
                setActionBarTitleRes(R.string.title_activity_login);
                setSubmitMenuVisible(false);
                currentFragmentId = loginEmailFragmentId;
                showFragment(loginWithEmailFragment);
            }
        } else {
            if (registerMode) {
                setActionBarTitleRes(R.string.title_activity_register);
                setSubmitMenuVisible(false);
                currentFragmentId = registerPhoneFragmentId;
                showFragment(registerWithPhoneFragment);
            } else {
                setActionBarTitleRes(R.string.title_activity_login);
                setSubmitMenuVisible(false);
                currentFragmentId = loginPhoneFragmentId;
                showFragment(loginWithPhoneFragment);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 returns from the permission guide: the visible screen's pending action
        // is retried, and the current permission state is then stored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            Fragment currentFragment = getVisibleFragment();
            if (currentFragment instanceof LoginWithPhoneFragment) {
                loginWithPhoneFragment.loginWithPhone();
            } else if (currentFragment instanceof LoginWithEmailFragment) {
                loginWithEmailFragment.loginWithEmail();
            } else if (currentFragment instanceof RegisterWithPhoneFragment) {
                registerWithPhoneFragment.registerWithPhone();
            } else if (currentFragment instanceof RegisterWithEmailFragment) {
                registerWithEmailFragment.registerWithEmail();
            }
            PrefUtils.savePermissionState(this, GeneralUtil.getPermissionState(this));
        } else if (requestCode == 604 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            CountryCode countryCode;
            countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY_CODE);
            if (countryCode != null) {
                Fragment currentFragment = getVisibleFragment();
                if (currentFragment instanceof LoginWithPhoneFragment) {
                    loginWithPhoneFragment.setCountryText(countryCode.getCode());
                } else if (currentFragment instanceof RegisterWithPhoneFragment) {
                    registerWithPhoneFragment.setCountryText(countryCode.getCode());
                } else if (currentFragment instanceof ResetWithPhoneFragment) {
                    resetWithPhoneFragment.updateCountryText(countryCode.getCode());
                }
            }
        } else if (requestCode == 101) {
            handleGoogleSignInResult(data);

        }
    }

    @Override
    public void onBackPressed() {
        // From a register or reset screen opened from login, Back goes to that login screen
        // instead of closing; a second Back then closes the activity.
        if (previousFragment != null) {
            returnToPreviousFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Intent intent = getIntent();
        if (intent != null) {
            // Must be read before initFragments, which uses it to choose the first screen.
            registerMode = intent.getBooleanExtra("show_register_activity", false);
        }
        initFragments();
        configureGoogleSignIn();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        this.menu = menu;
        MenuItem menuItem = menu.getItem(0);
        menuItem.setVisible(currentFragmentId == resetPhoneFragmentId
                || currentFragmentId == resetEmailFragmentId);
        UIUtils.tintMenuItem(menu, 0, ContextCompat.getColor(this, R.color.c6));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_submit) {
            Fragment fragment = getVisibleFragment();
            if (fragment instanceof ResetWithPhoneFragment) {
                resetWithPhoneFragment.submitReset();
            } else if (fragment instanceof ResetWithEmailFragment) {
                resetWithEmailFragment.submitEmail();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Shows the screen that was saved, after onCreate has already added its default screen.
        // The reset screens come back with null fields, and a missing key reads as 0 and changes
        // nothing.
        restoreFragment(savedInstanceState.getInt("fragment_id"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the id that restoreFragment uses after recreation; previousFragment is not saved,
        // so Back then closes the activity.
        outState.putInt("fragment_id", currentFragmentId);
        super.onSaveInstanceState(outState);
    }

    /**
     * If an account is still signed in, the client is signed out first and the sign-in intent is
     * launched only once sign-out completes; otherwise it is launched at once.
     */
    public void signInWithGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            signOutGoogle(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    launchGoogleSignInIntent();
                }
            });
        } else {
            launchGoogleSignInIntent();
        }
    }

    public final void launchGoogleSignInIntent() {
        if (googleSignInClient != null) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 101);
        }
    }

    /**
     * Drops both the stored user and the request authorization, so a failed login leaves no partly
     * logged-in state.
     */
    public final void clearUserSession() {
        MyUserManager.getInstance().clearUser();
        AppRetrofit.clearAuthorization();
    }

    /**
     * commit() writes synchronously, so the value can be read back right away.
     */
    public void saveEmail(String email) {
        SharedPreferences sharedPreferences = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("save_email", email);
        editor.commit();
    }

    /**
     * Writes both values to "static_config" in a single synchronous commit.
     */
    public void savePhoneNumber(String number, String countryCode) {
        SharedPreferences sharedPreferences = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("save_country_code", number);
        editor.putString("save_phone_number", countryCode);
        editor.commit();
    }

    public final void restoreFragment(int fragmentId) {
        // Ids not listed here, including the initial 0, leave the screen as it is.
        switch (fragmentId) {
        case loginPhoneFragmentId:
            showLoginWithPhone();
            break;
        case loginEmailFragmentId:
            showLoginWithEmail();
            break;
        case registerPhoneFragmentId:
            showRegisterWithPhone();
            break;
        case registerEmailFragmentId:
            showRegisterWithEmail();
            break;
        case resetPhoneFragmentId:
            showResetWithPhone(null, null);
            break;
        case resetEmailFragmentId:
            showResetWithEmail(null);
            break;
        }
    }

    /**
     * Returns false only for a null error, so callers treat any parsed error as a failure after it
     * has been shown. Codes 220, 201, 203 and 210 get their own dialog or toast; every other code
     * goes to showErrorByCode.
     */
    public final boolean handleApiError(ApiError error) {
        if (error == null) return false;
        if (error.errorCode == 220) {
            HandleErrorHelper.showLoginInfoErrorDialog(this, error.errorCode);
        } else if (error.errorCode == 201) {
            showCreateAccountDialog(this);
        } else if (error.errorCode == 203) {
            ToastUtils.showToastResource(this, R.string.register_account_registered);
        } else if (error.errorCode == 210) {
            HandleErrorHelper.showRetryLimitDialog(this);
        } else {
            HandleErrorHelper.showErrorByCode(this, error.errorCode, error.errorMsg);
        }
        return true;
    }

    /**
     * The confirm button switches from the visible login screen to the matching register screen
     * and remembers the login screen for Back; the other button only closes the dialog.
     */
    public final void showCreateAccountDialog(FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error);
        builder.setMessage(R.string.dmsg_create_new_account);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
                switchToRegisterFromLogin();
            }
        });
        BaseDialogFragment dialogFragment = builder.build();
        dialogFragment.showInActivity(activity);
    }

    /**
     * The cancelable dialog's button finishes the activity through finishWithResult; this is the
     * end of email registration and of email password reset.
     */
    public void showEmailSentDialog() {
        EasyDialog.newCancelableDialog(this,
                R.string.dtitle_email_send,
                R.string.dmsg_email_send,
                R.string.dbtn_iknow,
                (dialogFragment, which) ->  finishWithResult(dialogFragment, which))
                .showInActivity(this);
    }

    /**
     * Shows the remembered login screen and then clears the reference, so the next Back press
     * closes the activity.
     */
    public final void returnToPreviousFragment() {
        if (previousFragment instanceof LoginWithPhoneFragment) {
            showLoginWithPhone();
        } else if (previousFragment instanceof LoginWithEmailFragment) {
            showLoginWithEmail();
        }
        previousFragment = null;
    }
}
