/*
 * Hosts the account screens (login, forgot password, register, register detail, reset password and
 * new password) as fragments in one container, and runs the network calls those fragments start.
 * Each show method sets the toolbar title and the submit item's visibility, records a screen id in
 * currentFragmentId and swaps in the matching fragment. That id is saved across activity
 * recreation and replayed by restoreFragment. Login and registration share an RxJava chain: a
 * successful response supplies an access token, the chain fetches the user with it, the user is
 * stored through SessionManager, and phone and email are cached in the "static_config"
 * preferences. Results from the permission guide, the picker and Google sign-in arrive in
 * onActivityResult and are routed by the type of the fragment getCurrentFragment returns.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.entity.Mobile;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.ResetPasswordRequestBody;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.JumpWebViewActivity;
import com.zenranor.blehunter.ui.PermissionGuideActivity;

import e.a.a.a.b_2;

import tracker.app.core.Analytics;
import tracker.app.core.JsonUtils;
import tracker.app.core.WebUrls;
import tracker.app.core.api.ApiCallback;
import tracker.app.core.api.ApiClient;
import tracker.app.core.api.ApiErrorHandler;
import tracker.app.core.data.SessionManager;
import tracker.app.core.ui.account.ForgotPasswordFragment;
import tracker.app.core.ui.account.LoginFragment;
import tracker.app.core.ui.account.NewPasswordFragment;
import tracker.app.core.ui.account.RegisterDetailFragment;
import tracker.app.core.ui.account.RegisterFragment;
import tracker.app.core.ui.account.ResetPasswordFragment;
import tracker.app.core.ui.widget.dialog.AlertDialogFragment;
import tracker.app.core.ui.widget.dialog.DialogBuilder;
import tracker.app.core.ui.widget.dialog.DialogCallback;
import tracker.app.core.ui.widget.dialog.DialogUtils;
import tracker.app.core.ui.widget.dialog.LoadingDialog;
import tracker.app.core.util.ContextUtils;
import tracker.app.core.util.MenuUtils;
import tracker.app.core.util.SystemUtils;
import tracker.app.core.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The six fragment instances are created once in initFragments and reused; navigation only passes
 * the same objects to switchFragment, so state left in a fragment's public fields carries over
 * between visits.
 */
public class AccountActivity extends BaseActivity {

    /**
     * Used both to launch the sign-in intent in startGoogleSignIn and to route its result in
     * onActivityResult, so it must differ from the 100 and 604 codes also handled there.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 101;

    /**
     * Screen ids written to currentFragmentId, saved under "fragment_id" and mapped back in
     * restoreFragment; they are constant final ints so they can serve as switch case labels, and
     * they must stay distinct and nonzero because 0 means no screen.
     */
    public final int fragmentIdLogin = 10;
    public final int fragmentIdForgotPassword = 11;
    public final int fragmentIdRegister = 12;
    public final int fragmentIdRegisterDetail = 13;
    public final int fragmentIdResetPassword = 14;
    public final int fragmentIdNewPassword = 15;

    /**
     * Every callback that routes work to a screen checks getCurrentFragment with instanceof and
     * then calls these fields directly, so they must be the same objects that were added or
     * switched in.
     */
    public LoginFragment loginFragment;
    public ForgotPasswordFragment forgotPasswordFragment;
    public RegisterFragment registerFragment;
    public RegisterDetailFragment registerDetailFragment;
    public ResetPasswordFragment resetPasswordFragment;
    public NewPasswordFragment newPasswordFragment;
    /**
     * Built in initGoogleSignIn during onCreate; startGoogleSignIn and checkExistingGoogleSignIn
     * do nothing while it is null.
     */
    public GoogleSignInClient googleSignInClient;

    /**
     * Null until onCreateOptionsMenu runs, and setSubmitMenuVisible skips its work while it is
     * null; the screen chosen in initFragments gets its submit visibility from onCreateOptionsMenu
     * reading currentFragmentId instead.
     */
    public Menu optionsMenu;
    /**
     * Starts at 0, which matches no screen id, so restoreFragment ignores it.
     */
    public int currentFragmentId = 0;
    /**
     * Created lazily on the first getCountryPicker call and reused afterwards.
     */
    public b_2 countryPicker;
    /**
     * Read from the "show_register_activity" extra in onCreate before initFragments uses it to
     * open a register screen instead of a login screen; a missing extra leaves it false.
     */
    public boolean showRegister = false;
    /**
     * Set only by switchToRegister and proceedToResetPassword; goBackToPreviousFragment resets it
     * to null, so one back step is remembered at most.
     */
    public Fragment previousFragment = null; // 用于返回上一层级

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    /**
     * The layout must be set before initFragments adds a fragment into its container, and
     * showRegister must be read before initFragments picks the first screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Intent intent = getIntent();
        if (intent != null) {
            showRegister = intent.getBooleanExtra("show_register_activity", false);
        }
        initFragments();
        initGoogleSignIn();
    }

    /**
     * Runs after initFragments, so it derives the submit item's visibility from currentFragmentId:
     * only the reset-password (14) and new-password (15) screens show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        optionsMenu = menu;
        menu.getItem(0).setVisible(currentFragmentId == fragmentIdResetPassword
                || currentFragmentId == fragmentIdNewPassword);
        // The same item at index 0 is tinted with the c6 colour resolved through b.i.b.a_2.d.
        MenuUtils.tintMenuItem(menu, 0, b.i.b.a_2.d(this, R.color.c6));
        return true;
    }

    /**
     * Submit is forwarded only to the reset-password or new-password fragment; on any other screen
     * it does nothing. The event is passed to super in every case, including after a submit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof ResetPasswordFragment) {
                resetPasswordFragment.submit();
            } else if (fragment instanceof NewPasswordFragment) {
                newPasswordFragment.submit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // Login, forgot-password, register and register-detail screens receive the permission
            // result; the two password screens do not.
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof LoginFragment) {
                loginFragment.onPermissionGuideResult();
            } else if (fragment instanceof ForgotPasswordFragment) {
                forgotPasswordFragment.onPermissionGuideResult();
            } else if (fragment instanceof RegisterFragment) {
                registerFragment.onPermissionGuideResult();
            } else if (fragment instanceof RegisterDetailFragment) {
                registerDetailFragment.onPermissionGuideResult();
            }
        } else if (requestCode == 604
                && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            // The CountryCode is read with the key held in b_2.a; a missing extra gives null and
            // the result is dropped.
            CountryCode countryCode = data.getParcelableExtra(b_2.a);
            if (countryCode != null) {
                // Only the login, register and reset-password screens accept a country code; on
                // the others the picked value is discarded.
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof LoginFragment) {
                    loginFragment.setCountryCode(countryCode.a());
                } else if (fragment instanceof RegisterFragment) {
                    registerFragment.setCountryCode(countryCode.a());
                } else if (fragment instanceof ResetPasswordFragment) {
                    resetPasswordFragment.setCountryCode(countryCode.a());
                }
            }
        } else if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            handleGoogleSignInResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        // With a remembered screen, back returns to it instead of closing; a second back press
        // then reaches super because goBackToPreviousFragment cleared the field.
        if (previousFragment != null) {
            goBackToPreviousFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Its parameters match the dialog click callback and are unused. It finishes with RESULT_OK
     * plus isEmpty=true, the same result a phone registration returns.
     */
    private void finishWithEmptyResult(b.m.a.c_2 dialog, int which) {
        Intent intent = new Intent();
        intent.putExtra("isEmpty", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checks the network first and stops with a toast when there is none, before any loading
     * dialog appears. On success the login response's access_token feeds a second call, getUser,
     * whose response reaches onNext; a failed login response skips that call and reaches onNext
     * unchanged, where parseError reports it.
     */
    public void loginWithRequest(final String accountType, LoginRequestBody requestBody) {
        hideKeyboard();
        if (!ContextUtils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, R.string.error_no_network);
            return;
        }
        // Start of the timing reported by logLoginEvent as the login duration.
        final long startTime = SystemUtils.currentTimeMillis();
        DialogUtils.showLoading(this);
        ApiClient.api().login(accountType, requestBody).subscribeOn(Schedulers.b())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        // Unsuccessful or unparseable responses pass through unchanged so onNext
                        // can report the error from the original body.
                        if (!ApiClient.isSuccess(response)) {
                            return Observable.just(response);
                        }
                        JSONObject resultObj = ApiClient.parseResult(response);
                        if (resultObj != null) {
                            String accessToken = resultObj.optString("access_token");
                            // The header is "Basic " followed by the token, so a token "abc"
                            // becomes "Basic abc"; an absent access_token gives an empty string
                            // from optString.
                            return ApiClient.api().getUser("Basic " + accessToken);
                        }
                        return Observable.just(response);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(String response) {
                // handleApiError returns true for any non-null error, so a null parse result is
                // the only success path. Success finishes with RESULT_OK even when no user can be
                // parsed from the result.
                ApiError error = ApiClient.parseError(response, false);
                if (handleApiError(error)) {
                    // Clears SessionManager and the ApiClient token so a failed attempt leaves no
                    // stored session.
                    clearLoginSession();
                    // For example, a response carrying code 203 is logged as
                    // "UserLogin:Error(203)", using the code Analytics.getErrorCode reads from the
                    // response.
                    String result = String.format(Locale.getDefault(), "UserLogin:Error(%d)",
                            Analytics.getErrorCode(response));
                    logLoginEvent(accountType, "value_no", result, startTime);
                } else {
                    JSONObject resultObj = ApiClient.parseResult(response);
                    if (resultObj != null) {
                        User user = JsonUtils.fromJson(resultObj.optString("user"), User.class);
                        if (user != null) {
                            user.normalize();
                            SessionManager.getInstance().saveUser(user);
                            saveUserAccount(user);
                        }
                    }
                    logLoginEvent(accountType, "value_yes", null, startTime);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The session is cleared before the isFinishing check, so it happens even while
                // the activity is closing.
                clearLoginSession();
                e.printStackTrace();
                if (isFinishing()) {
                    return;
                }
                ApiError apiError = ApiErrorHandler.parse(e);
                ApiErrorHandler.showError(AccountActivity.this, apiError.errorCode,
                        apiError.errorMsg);
                // The dialog must be hidden here because RxJava does not call onComplete after
                // onError.
                LoadingDialog.hide(AccountActivity.this);
                String result = String.format(Locale.getDefault(), "UserLogin:Error(%d)",
                        apiError.errorCode);
                logLoginEvent(accountType, "value_no", result, startTime);
            }

            @Override
            public void onComplete() {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
            }
        });
    }

    /**
     * The caller supplies the register observable. The chain matches loginWithRequest, but errors
     * do not clear the session and what happens on success depends on which register screen is
     * showing.
     */
    public void registerAccount(final String accountType, Observable<String> observable) {
        final long startTime = SystemUtils.currentTimeMillis();
        DialogUtils.showLoading(this);
        observable.subscribeOn(Schedulers.b()).flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(String response) {
                if (!ApiClient.isSuccess(response)) {
                    return Observable.just(response);
                }
                JSONObject resultObj = ApiClient.parseResult(response);
                if (resultObj != null) {
                    String accessToken = resultObj.optString("access_token");
                    return ApiClient.api().getUser("Basic " + accessToken);
                }
                return Observable.just(response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(String response) {
                ApiError error = ApiClient.parseError(response, false);
                if (handleApiError(error)) {
                    String result = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                            Analytics.getErrorCode(response));
                    logRegisterEvent(accountType, "value_no", result, startTime);
                } else {
                    JSONObject resultObj = ApiClient.parseResult(response);
                    if (resultObj != null) {
                        User user = JsonUtils.fromJson(resultObj.optString("user"), User.class);
                        if (user != null) {
                            user.normalize();
                            SessionManager.getInstance().saveUser(user);
                            // The success event is logged only when a user was parsed; otherwise
                            // nothing is logged and the screen stays open until onComplete hides
                            // the loading dialog.
                            logRegisterEvent(accountType, "value_yes", null, startTime);
                            // From the phone register screen the mobile code and number are cached
                            // and the activity finishes at once with isEmpty=true. Any other
                            // screen shows the email-sent dialog, whose button ends with the same
                            // result.
                            if (getCurrentFragment() instanceof RegisterFragment) {
                                ToastUtil.showShort(AccountActivity.this,
                                        R.string.register_account_success);
                                Mobile mobile = user.mobile;
                                if (mobile != null) {
                                    savePhoneNumber(mobile.code, mobile.number);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("isEmpty", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                showEmailSentDialog();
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
                ApiError error = ApiErrorHandler.parse(e);
                ApiErrorHandler.showError(AccountActivity.this, error.errorCode, error.errorMsg);
                LoadingDialog.hide(AccountActivity.this);
                String result = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                        error.errorCode);
                logRegisterEvent(accountType, "value_no", result, startTime);
            }

            @Override
            public void onComplete() {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
            }
        });
    }

    /**
     * Only the login and forgot-password screens can be remembered; the field is cleared whatever
     * it held, so a back press afterwards closes the activity.
     */
    public final void goBackToPreviousFragment() {
        if (previousFragment instanceof LoginFragment) {
            showLoginFragment();
        } else if (previousFragment instanceof ForgotPasswordFragment) {
            showForgotPasswordFragment();
        }
        previousFragment = null;
    }

    /**
     * Builds a mobile captcha request for the given purpose. With automatic error handling turned
     * off, failures go through handleApiError, and success tells the register or reset-password
     * screen that the code was sent.
     */
    public void requestCaptcha(String mobileCode, String mobileNumber,
                               String expectedUse) {
        DialogUtils.showLoading(this);
        CaptchaRequestBody requestBody = CaptchaRequestBody
                .createWithMobile(mobileCode, mobileNumber, expectedUse);
        ApiClient.api().getCaptcha("captcha", requestBody).enqueue(new ApiCallback() {
            @Override
            public boolean handleErrorAutomatically() {
                return false;
            }

            @Override
            public void onFailure(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
                handleApiError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof RegisterFragment) {
                    registerFragment.onCaptchaSent();
                } else if (fragment instanceof ResetPasswordFragment) {
                    resetPasswordFragment.onCaptchaSent();
                }
            }
        });
    }

    /**
     * The body holds the single field "email". Success shows the email-sent dialog, whose button
     * finishes the activity with isEmpty=true.
     */
    public void requestPasswordResetEmail(String email) {
        DialogUtils.showLoading(this);
        ApiClient.api().modifyPasswordByEmail(ApiClient.buildBody("email", email))
                .enqueue(new ApiCallback() {
                    @Override
                    public boolean handleErrorAutomatically() {
                        return false;
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.hide(AccountActivity.this);
                        handleApiError(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.hide(AccountActivity.this);
                        showEmailSentDialog();
                    }
                });
    }

    /**
     * The request body takes its arguments in the order number, captcha, new password, mobile
     * code, then null, which is not the order of this method's parameters. Success shows a toast
     * and finishes with RESULT_OK.
     */
    public void resetPassword2(String mobileNumber, String captcha,
                               String mobileCode, String newPassword) {
        ResetPasswordRequestBody requestBody = new ResetPasswordRequestBody(mobileNumber,
                captcha, newPassword, mobileCode, null);
        ApiClient.api().resetPassword(requestBody).enqueue(new ApiCallback() {
            @Override
            public boolean handleErrorAutomatically() {
                return false;
            }

            @Override
            public void onFailure(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
                handleApiError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.hide(AccountActivity.this);
                ToastUtil.showShort(AccountActivity.this, R.string.reset_password_success);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Reads "save_country_code" from the "static_config" file written by savePhoneNumber; returns
     * "" when nothing was saved.
     */
    public String getSavedCountryCode() {
        SharedPreferences prefs = getSharedPreferences("static_config", MODE_PRIVATE);
        return prefs.getString("save_country_code", "");
    }

    public final b_2 getCountryPicker() {
        if (countryPicker == null) {
            countryPicker = new b_2();
        }
        return countryPicker;
    }

    /**
     * Reads the "save_email" value written by saveEmail; returns "" when nothing was saved.
     */
    public String getSavedEmail() {
        SharedPreferences prefs = getSharedPreferences("static_config", MODE_PRIVATE);
        return prefs.getString("save_email", "");
    }

    /**
     * Reads the "save_phone_number" value written by savePhoneNumber; initFragments treats "" as
     * having no saved phone.
     */
    public String getSavedPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("static_config", MODE_PRIVATE);
        return prefs.getString("save_phone_number", "");
    }

    public void openCountryPicker() {
        getCountryPicker().b(this);
    }

    /**
     * Each show method sets the title, the submit visibility and currentFragmentId before
     * switching, so the saved id always names the visible screen.
     */
    public void showForgotPasswordFragment() {
        setToolbarTitle(R.string.title_activity_login);
        setSubmitMenuVisible(false);
        currentFragmentId = fragmentIdForgotPassword;
        switchFragment(forgotPasswordFragment);
    }

    public void showLoginFragment() {
        setToolbarTitle(R.string.title_activity_login);
        setSubmitMenuVisible(false);
        currentFragmentId = fragmentIdLogin;
        switchFragment(loginFragment);
    }

    /**
     * Request code 100 brings the result back to the first branch of onActivityResult.
     */
    public void openPermissionGuide() {
        Intent intent = new Intent(this, PermissionGuideActivity.class);
        launchActivityForResult(intent, 100);
    }

    public void openUserAgreement() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", WebUrls.USER_AGREEMENT);
        launchActivity(intent);
    }

    /**
     * From login it opens the phone register screen; from forgot password it opens register
     * detail. On any other screen it does nothing. It is also called by the create-account dialog.
     */
    public void switchToRegister() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LoginFragment) {
            previousFragment = loginFragment;
            showRegisterFragment();
        } else if (fragment instanceof ForgotPasswordFragment) {
            previousFragment = forgotPasswordFragment;
            showRegisterDetailFragment();
        }
    }

    public void showRegisterDetailFragment() {
        setToolbarTitle(R.string.title_activity_register);
        setSubmitMenuVisible(false);
        currentFragmentId = fragmentIdRegisterDetail;
        switchFragment(registerDetailFragment);
    }

    public void showRegisterFragment() {
        setToolbarTitle(R.string.title_activity_register);
        setSubmitMenuVisible(false);
        currentFragmentId = fragmentIdRegister;
        switchFragment(registerFragment);
    }

    /**
     * The argument is stored in newPasswordFragment.account before the switch;
     * proceedToResetPassword passes its captcha argument here, and restoreFragment passes null.
     */
    public void showNewPasswordFragment(String newPassword) {
        setToolbarTitle(R.string.title_reset_password);
        setSubmitMenuVisible(true);
        currentFragmentId = fragmentIdNewPassword;
        newPasswordFragment.account = newPassword;
        switchFragment(newPasswordFragment);
    }

    /**
     * From login it opens reset password with the number and code; from forgot password it opens
     * the new-password screen with the captcha argument. previousFragment is set first, so back
     * returns to the starting screen.
     */
    public void proceedToResetPassword(String mobileNumber, String mobileCode,
                                       String captcha) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LoginFragment) {
            previousFragment = loginFragment;
            showResetPasswordFragment(mobileNumber, mobileCode);
        } else if (fragment instanceof ForgotPasswordFragment) {
            previousFragment = forgotPasswordFragment;
            showNewPasswordFragment(captcha);
        }
    }

    /**
     * The fields are set before the switch so the fragment can read them; restoreFragment passes
     * null for both.
     */
    public void showResetPasswordFragment(String mobileNumber, String mobileCode) {
        setToolbarTitle(R.string.title_reset_password);
        setSubmitMenuVisible(true);
        currentFragmentId = fragmentIdResetPassword;
        resetPasswordFragment.mobileNumber = mobileNumber;
        resetPasswordFragment.mobileCode = mobileCode;
        switchFragment(resetPasswordFragment);
    }

    public void openPrivacyPolicy() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", WebUrls.PRIVACY_POLICY);
        launchActivity(intent);
    }

    /**
     * A null account shows the login_error text followed by " <Google:account is null>" and sends
     * nothing. Otherwise the body carries the auth_web_client_id string and account.F0(). The
     * "google" type is logged by logLoginEvent as value_phone, because that type is not in its
     * switch.
     */
    public final void loginWithGoogleAccount(GoogleSignInAccount account) {
        if (account == null) {
            ToastUtil.showText(this,
                    String.format("%s <Google:%s>", getString(R.string.login_error), "account is null"));
            return;
        }
        String webClientId = getString(R.string.auth_web_client_id);
        LoginRequestBody requestBody = LoginRequestBody.createWithGoogle(webClientId,
                account.F0());
        loginWithRequest("google", requestBody);
    }

    /**
     * A null intent is ignored. getResult throws ApiException when sign-in failed; the message is
     * shown after the login_error text, and the exception is passed to o.a.a_2.d.
     */
    public final void handleGoogleSignInResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn
                .getSignedInAccountFromIntent(intent);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            loginWithGoogleAccount(account);
        } catch (ApiException e) {
            ToastUtil.showText(this, String.format("%s <Google:%s>",
                    getString(R.string.login_error), e.getMessage()));
            o.a.a_2.d(e, "Google login exception");
        }
    }

    /**
     * The builder starts from GoogleSignInOptions.f_4 and receives the same auth_web_client_id
     * string that loginWithGoogleAccount later sends to the server.
     */
    public final void initGoogleSignIn() {
        GoogleSignInOptions.Builder builder
                = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.f_4);
        builder.c(getString(R.string.auth_web_client_id));
        GoogleSignInOptions googleSignInOptions = builder.a();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
    }

    /**
     * Chooses the first screen. With no saved phone number and a context that is not a phone-login
     * region, it shows register detail (13) or forgot password (11). Otherwise it shows register
     * (12) or login (10), and showRegister picks between each pair. optionsMenu is still null
     * here, so setSubmitMenuVisible does nothing yet.
     */
    public final void initFragments() {
        loginFragment = new LoginFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();
        registerFragment = new RegisterFragment();
        registerDetailFragment = new RegisterDetailFragment();
        resetPasswordFragment = new ResetPasswordFragment();
        newPasswordFragment = new NewPasswordFragment();

        if (TextUtils.isEmpty(getSavedPhoneNumber()) && !ContextUtils.isPhoneLoginRegion(this)) {
            if (showRegister) {
                setToolbarTitle(R.string.title_activity_register);
                setSubmitMenuVisible(false);
                currentFragmentId = fragmentIdRegisterDetail;
                showFragmentInContainer(registerDetailFragment);
            } else {
                setToolbarTitle(R.string.title_activity_login);
                setSubmitMenuVisible(false);
                currentFragmentId = fragmentIdForgotPassword;
                showFragmentInContainer(forgotPasswordFragment);
            }
        } else {
            if (showRegister) {
                setToolbarTitle(R.string.title_activity_register);
                setSubmitMenuVisible(false);
                currentFragmentId = fragmentIdRegister;
                showFragmentInContainer(registerFragment);
            } else {
                setToolbarTitle(R.string.title_activity_login);
                setSubmitMenuVisible(false);
                currentFragmentId = fragmentIdLogin;
                showFragmentInContainer(loginFragment);
            }
        }
    }

    /**
     * With a previously signed-in account, sign-in starts only after the task from
     * checkExistingGoogleSignIn completes, whether or not that task succeeded. If the client is
     * null, no listener is attached and nothing starts.
     */
    public void signInWithGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            checkExistingGoogleSignIn(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    startGoogleSignIn();
                }
            });
        } else {
            startGoogleSignIn();
        }
    }

    public final void startGoogleSignIn() {
        if (googleSignInClient != null) {
            startActivityForResult(googleSignInClient.getSignInIntent(),
                    REQUEST_CODE_GOOGLE_SIGN_IN);
        }
    }

    // Returns true when the response carried an error, which has then been shown to the user.
    public final boolean handleApiError(ApiError error) {
        // Null means no error. Code 220 goes to showAccountError, 201 opens the create-account
        // dialog, 203 shows the already-registered toast, 210 goes to handleAuthError, and any
        // other code shows the generic error with its message.
        if (error == null) {
            return false;
        }
        if (error.errorCode == 220) {
            ApiErrorHandler.showAccountError(this, error.errorCode);
        } else if (error.errorCode == 201) {
            showCreateAccountDialog(this);
        } else if (error.errorCode == 203) {
            ToastUtil.showLong(this, R.string.register_account_registered);
        } else if (error.errorCode == 210) {
            ApiErrorHandler.handleAuthError(this);
        } else {
            ApiErrorHandler.showError(this, error.errorCode, error.errorMsg);
        }
        return true;
    }

    /**
     * The positive button runs switchToRegister, which acts on the current screen, so confirming
     * from a screen other than login or forgot password changes nothing. The negative button has
     * no callback.
     */
    public final void showCreateAccountDialog(FragmentActivity activity) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error);
        builder.setMessage(R.string.dmsg_create_new_account);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, new DialogCallback() {
            @Override
            public void onClick(b.m.a.c_2 dialog, int which) {
                switchToRegister();
            }
        });
        builder.build().showIn(activity);
    }

    /**
     * Both the stored user and the API token are cleared; the login paths call this only on
     * failure.
     */
    public final void clearLoginSession() {
        SessionManager.getInstance().clear();
        ApiClient.clearToken();
    }

    /**
     * The dialog's single button calls finishWithEmptyResult, so dismissing it this way also
     * closes the activity.
     */
    public void showEmailSentDialog() {
        AlertDialogFragment.newInstance(this,
                R.string.dtitle_email_send,
                R.string.dmsg_email_send,
                R.string.dbtn_iknow, (dialog, which) -> {
                    finishWithEmptyResult(dialog, which);
                }).showIn(this);
    }

    /**
     * commit writes synchronously, so the value is stored before this method returns.
     */
    public void saveEmail(String email) {
        SharedPreferences prefs = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("save_email", email);
        editor.commit();
    }

    /**
     * Writes the code and the number in one commit, so getSavedCountryCode and getSavedPhoneNumber
     * always come from the same save.
     */
    public void savePhoneNumber(String mobileCode, String mobileNumber) {
        SharedPreferences prefs = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("save_country_code", mobileCode);
        editor.putString("save_phone_number", mobileNumber);
        editor.commit();
    }

    /**
     * Only non-empty values are written, so a user without an email keeps any email saved earlier;
     * the same holds for the phone number.
     */
    public final void saveUserAccount(User user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                savePhoneNumber(user.getCountryCode(), user.getPhoneNumber());
            }
            if (!TextUtils.isEmpty(user.getEmail())) {
                saveEmail(user.getEmail());
            }
        }
    }

    /**
     * Reports two events with the same properties, one of them with the start and end times. The
     * account type defaults to value_phone: "mobile" keeps that default, and so does any unlisted
     * type such as "google".
     */
    public final void logLoginEvent(String accountType, String loginResult,
                                    String errorMsg, long startTime) {
        long endTime = SystemUtils.currentTimeMillis();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("key_result", loginResult);
        String accVal = "value_phone";
        switch (accountType) {
            case "email":
                accVal = "value_email";
                break;
            case "weibo":
                accVal = "value_weibo";
                break;
            case "qq":
                accVal = "value_qq";
                break;
            case "facebook":
                accVal = "value_facebook";
                break;
            case "mobile":
                break;
        }
        properties.put("key_account_type", accVal);
        if (!TextUtils.isEmpty(errorMsg)) {
            properties.put("key_error_msg", errorMsg);
        }
        Analytics.onEvent(this, "event_login", properties);
        Analytics.onEventDuration(this, "event_login_duration", properties, startTime, endTime);
    }

    /**
     * Only "email" changes the account type; every other type, phone included, is reported as
     * value_phone.
     */
    public final void logRegisterEvent(String accountType, String registerResult,
                                       String errorMsg, long startTime) {
        long endTime = SystemUtils.currentTimeMillis();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("key_result", registerResult);
        String accVal = "value_phone";
        switch (accountType) {
            case "email":
                accVal = "value_email";
                break;
        }
        properties.put("key_account_type", accVal);
        if (!TextUtils.isEmpty(errorMsg)) {
            properties.put("key_error_msg", errorMsg);
        }
        Analytics.onEvent(this, "event_register", properties);
        Analytics.onEventDuration(this, "event_register_duration", properties, startTime, endTime);
    }

    /**
     * findItem must find action_submit in the inflated menu, because the returned item is used
     * without a null check.
     */
    public final void setSubmitMenuVisible(boolean visible) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_submit);
            item.setVisible(visible);
        }
    }

    /**
     * Runs googleSignInClient.x() and attaches the listener scoped to this activity, so the Tasks
     * API removes the listener when the activity stops and the follow-up sign-in is then skipped.
     */
    public final void checkExistingGoogleSignIn(OnCompleteListener<Void> listener) {
        if (googleSignInClient != null) {
            Task<Void> signOutTask = googleSignInClient.x();
            signOutTask.addOnCompleteListener(this, listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the screen id is saved; the number, code and account passed earlier to the password
        // screens are not.
        outState.putInt("fragment_id", currentFragmentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields 0, which restoreFragment ignores. The screen is restored before
        // super runs.
        int fragmentId = savedInstanceState.getInt("fragment_id");
        restoreFragment(fragmentId);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The password screens come back with null number, code and account, replacing whatever their
     * fields held. An unknown id leaves the current screen unchanged.
     */
    public final void restoreFragment(int fragmentId) {
        switch (fragmentId) {
            case fragmentIdLogin:
                showLoginFragment();
                break;
            case fragmentIdForgotPassword:
                showForgotPasswordFragment();
                break;
            case fragmentIdRegister:
                showRegisterFragment();
                break;
            case fragmentIdRegisterDetail:
                showRegisterDetailFragment();
                break;
            case fragmentIdResetPassword:
                showResetPasswordFragment(null, null);
                break;
            case fragmentIdNewPassword:
                showNewPasswordFragment(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds into fl_frame_container of activity_account; only initFragments uses it for the first
     * screen, and later changes go through switchFragment.
     */
    public final void showFragmentInContainer(Fragment fragment) {
        addFragment(R.id.fl_frame_container, fragment);
    }
}
