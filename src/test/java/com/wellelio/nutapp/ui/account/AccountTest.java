/*
 * Runs account flows end to end. Each test starts signed out with Host.start and a fresh
 * MainActivity, opens LoginActivity through the login bar, fills the real form views, and then
 * checks both the app's stored user and the answers of a BackendServer started once for the class.
 * Captchas are read back through the server's admin endpoint. The helpers chain together: signUp
 * makes a phone account and returns its token, serverUser reads the profile for a token,
 * openProfile signs in with that profile and opens UserEditActivity, and finishLogin hands
 * LoginActivity's result back to MainActivity. The dialog helper polls for a dialog by its title,
 * because most dialogs appear only after a network answer.
 */
package com.wellelio.nutapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import server.BackendServer;

/** The account jobs from MainActivity's login bar through the real screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TargetSetting.class)
public class AccountTest {
    private static BackendServer server;
    /**
     * The controller is kept so that openProfile can destroy the signed-out activity before
     * building a signed-in one.
     */
    private ActivityController<MainActivity> signedOutMain;
    /**
     * Tests that rebuild MainActivity replace this field, and openLogin and finishLogin always act
     * on the current one.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("nutapp.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("nutapp.api.url");
    }

    @Before
    public void signedOut() {
        Host.start();
        signedOutMain = Robolectric.buildActivity(MainActivity.class).setup();
        main = signedOutMain.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.stop();
    }

    static String captchaOf(String account) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole body,
        // and the captcha is its data field. The account key is the country code, a dash and the
        // number, for example 86-13800001111 for +86 and 13800001111.
        try (Scanner s = new Scanner(new URL(server.url() + "admin/captcha?account=" + account).openStream())) {
            return new JSONObject(s.useDelimiter("\\A").next()).getString("data");
        }
    }

    /**
     * Set by openLogin and reused by finishLogin, which replays this intent as the request
     * MainActivity sent.
     */
    private ShadowActivity.IntentForResult loginRequest;

    private LoginActivity openLogin() {
        main.findViewById(R.id.btn_login_tips).performClick();
        // The request is recorded rather than started, so LoginActivity is built from the recorded
        // intent. Idle then lets its first fragment attach before tests read its views.
        loginRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, loginRequest.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginRequest.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Hands the login result back to MainActivity, which then hides its login bar. */
    private void finishLogin(LoginActivity login) throws Exception {
        // Waits for the login screen to finish, which happens after the server answers, then reads
        // its result code and intent from the shadow.
        Host.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.fl_frame_bottom).getVisibility());
    }

    @Test
    public void registerByPhoneWithCaptcha() throws Exception {
        LoginActivity login = openLogin();
        // The phone login page is the one shown first.
        View phoneLogin = login.loginWithPhoneFragment.getView();
        phoneLogin.findViewById(R.id.tv_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterWithPhoneFragment register = login.registerWithPhoneFragment;
        assertTrue(register.isVisible());
        View form = register.getView();
        type(form, R.id.tv_country, "+86");
        type(form, R.id.et_phone, "13800001111");
        form.findViewById(R.id.btn_retry_captcha).performClick();
        // The retry button turning disabled shows the captcha request was made, so the server now
        // has a captcha to read back.
        Host.waitFor(() -> !register.retryButton.isEnabled());
        type(form, R.id.et_captcha, captchaOf("86-13800001111"));
        type(form, R.id.et_password, "secret1");
        // Ticking the privacy row is required before registering; formRules shows the toast that
        // appears without it.
        form.findViewById(R.id.ll_check_privacy).performClick();
        form.findViewById(R.id.btn_register).performClick();
        finishLogin(login);
        assertEquals("13800001111", MyUserManager.getInstance().getUser().getMobileNumber());
    }

    @Test
    public void wrongPasswordThenLoginByPhone() throws Exception {
        // The account exists before the screen opens, so only the password decides the outcome.
        signUp("13800002222");
        LoginActivity login = openLogin();
        View form = login.loginWithPhoneFragment.getView();
        type(form, R.id.tv_country, "+86");
        type(form, R.id.et_phone, "13800002222");
        type(form, R.id.et_password, "wrong1");
        form.findViewById(R.id.btn_login).performClick();
        // A wrong password brings up the login-error dialog and leaves the user signed out; the
        // same form is then retried with the right password.
        dialog(login, login.getString(R.string.dtitle_login_info_error));
        assertFalse(MyUserManager.getInstance().isLoggedIn());

        type(form, R.id.et_password, "secret1");
        form.findViewById(R.id.btn_login).performClick();
        finishLogin(login);
        assertEquals("13800002222", MyUserManager.getInstance().getUser().getMobileNumber());
    }

    /** A dialog of the given title, once shown. */
    static DialogFragment dialog(FragmentActivity activity, String title) throws Exception {
        // A one-slot array lets the lambda record the match, since lambdas can capture only
        // effectively final locals. Only BaseDialogFragment instances with a view and a matching
        // title count, and if several match, the last one wins.
        DialogFragment[] found = new DialogFragment[1];
        Host.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseDialogFragment && f.getView() != null
                        && title.equals(((TextView) f.getView().findViewById(R.id.tv_title)).getText().toString())) {
                    found[0] = (DialogFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void formRules() throws Exception {
        LoginActivity login = openLogin();
        login.loginWithPhoneFragment.getView().findViewById(R.id.tv_login_with_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View email = login.loginWithEmailFragment.getView();
        email.findViewById(R.id.btn_login_google).performClick();   // reaches the sign-in client, whose screen Play services would show
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(101, google.requestCode);
        type(email, R.id.et_email, "not-an-email");
        email.findViewById(R.id.btn_login).performClick();
        // The checks run before any request. A malformed address gives the email toast, and a
        // valid address with an empty password gives the password-format toast.
        assertEquals(login.getString(R.string.toast_email_error), Host.toast());
        type(email, R.id.et_email, "a@b.example");
        email.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.dmsg_password_format_error), Host.toast());

        email.findViewById(R.id.tv_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = login.registerWithEmailFragment.getView();
        type(form, R.id.et_email, "new@b.example");
        type(form, R.id.et_password, "12345");   // 6 to 20 characters
        form.findViewById(R.id.btn_register).performClick();
        // A password that is too short is reported in a dialog on this page, not in a toast.
        dialog(login, login.getString(R.string.home_menu_message));
        type(form, R.id.et_password, "secret1");
        form.findViewById(R.id.btn_register).performClick();
        // With a valid password but the privacy row unticked, registration stops with a toast.
        assertEquals(login.getString(R.string.please_check_before_register), Host.toast());
        // The test backs out and switches to phone registration through the activity's own
        // methods.
        login.returnToPreviousFragment();
        login.showRegisterWithPhone();
        shadowOf(Looper.getMainLooper()).idle();
        View phone = login.registerWithPhoneFragment.getView();
        type(phone, R.id.tv_country, "+86");
        type(phone, R.id.et_phone, "2380000111");   // mainland: 11 digits from 1
        // 2380000111 has ten digits and starts with 2, so it breaks both rules. The captcha button
        // stays disabled and register shows the phone-format toast.
        assertFalse(phone.findViewById(R.id.btn_retry_captcha).isEnabled());
        phone.findViewById(R.id.btn_register).performClick();
        assertEquals(login.getString(R.string.dmsg_phone_format_error), Host.toast());
    }

    @Test
    public void registerByEmailThenLogInByEmail() throws Exception {
        LoginActivity login = openLogin();
        login.showLoginWithEmail();
        shadowOf(Looper.getMainLooper()).idle();
        login.loginWithEmailFragment.getView().findViewById(R.id.tv_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = login.registerWithEmailFragment.getView();
        type(form, R.id.et_email, "mail@b.example");
        type(form, R.id.et_password, "secret1");
        form.findViewById(R.id.ll_check_privacy).performClick();
        form.findViewById(R.id.btn_register).performClick();
        // Email registration ends in a sent-mail dialog, and confirming it completes the login.
        dialog(login, login.getString(R.string.dtitle_email_send)).getView().findViewById(R.id.btn_positive).performClick();
        finishLogin(login);
        // The stored user and the client are cleared so that the second half starts signed out.
        MyUserManager.getInstance().clearUser();
        AppRetrofit.reset();

        // A new MainActivity is built because the old one hid its login bar after signing in.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = openLogin();
        login.showLoginWithEmail();
        shadowOf(Looper.getMainLooper()).idle();
        View email = login.loginWithEmailFragment.getView();
        type(email, R.id.et_email, "mail@b.example");
        type(email, R.id.et_password, "secret1");
        email.findViewById(R.id.btn_login).performClick();
        finishLogin(login);
        assertEquals("mail@b.example", MyUserManager.getInstance().getUser().getEmailAddress());
    }

    /** Signs up on the server and opens the profile from the drawer header. */
    private UserEditActivity openProfile(String phone) throws Exception {
        // The server's own user record is put into MyUserManager before MainActivity is rebuilt,
        // so the drawer shows a signed-in user.
        MyUserManager.getInstance().setUser(serverUser(signUp(phone)));
        // The signed-out activity from setup is destroyed only once; a second openProfile in the
        // same test finds it already destroyed.
        if (!signedOutMain.get().isDestroyed()) signedOutMain.destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While signed in, tapping the drawer name requests the profile screen with request code
        // 20.
        main.findViewById(R.id.tv_name).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(20, edit.requestCode);
        return Robolectric.buildActivity(UserEditActivity.class, edit.intent).setup().get();
    }

    /** A phone account made on the server; its access token. */
    private static String signUp(String phone) throws Exception {
        // The captcha must be requested first so that captchaOf has one to read, and execute is
        // called only for its effect on the server.
        AppRetrofit.getApiService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile("+86", phone, "NUT_REGISTER_ACCOUNT")).execute();
        // getString rather than optString, so a missing token throws here.
        return AppRetrofit.toJson(AppRetrofit.getApiService().register("mobile",
                RegisterRequestBody.createWithMobile("+86", phone, captchaOf("86-" + phone), "secret1")).blockingFirst()).getString("access_token");
    }

    private static User serverUser(String token) {
        String answer = AppRetrofit.getApiService().getUser("Basic " + token).blockingFirst();
        return GsonHelper.fromJson(AppRetrofit.toJson(answer).optString("user"), User.class);
    }

    @Test
    public void editNameAndGenderIsSavedLocallyAndOnTheServer() throws Exception {
        UserEditActivity profile = openProfile("13800003333");
        Robolectric.buildService(NutTrackerService.class).create();
        profile.findViewById(R.id.tv_name_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InputTextDialogFragment input = (InputTextDialogFragment) profile.getSupportFragmentManager().findFragmentByTag("input_text");
        input.editText.setText("Anna");
        // The name dialog's positive button sits in the fragment's view.
        input.getView().findViewById(R.id.btn_positive).performClick();
        profile.findViewById(R.id.tv_gender_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("selectGender"))
                .getView().findViewById(R.id.ctv_gender_woman).performClick();
        User local = MyUserManager.getInstance().getUser();
        assertEquals("Anna", local.userName);
        // The woman choice is stored as gender 2.
        assertEquals(2, local.gender);
        // The local user changes at once, but the server copy is polled because the upload runs in
        // the background.
        Host.waitFor(() -> "Anna".equals(serverUser(local.accessToken).userName));
        assertEquals(2, serverUser(local.accessToken).gender);
    }

    @Test
    public void bindEmail() throws Exception {
        UserEditActivity profile = openProfile("13800004444");
        // The phone number is masked, keeping the first three and last four digits, so 13800004444
        // shows as 138****4444.
        assertEquals("138****4444", profile.phoneText.getText().toString());
        profile.findViewById(R.id.tv_email_bind_title).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(profile).getNextStartedActivityForResult();
        // The email row's intent carries bind_type 100.
        assertEquals(100, bind.intent.getIntExtra("bind_type", 0));
        BindEmailActivity page = Robolectric.buildActivity(BindEmailActivity.class, bind.intent).setup().get();
        type(page.getWindow().getDecorView(), R.id.et_email, "anna@b.example");
        page.findViewById(R.id.btn_bind_email).performClick();
        dialog(page, page.getString(R.string.dtitle_email_send)).getView().findViewById(R.id.btn_positive).performClick();
        // The bind page finishes as soon as the sent-mail dialog is confirmed.
        assertTrue(page.isFinishing());
        // Replaying the bind result into the profile makes it show the email as unverified, while
        // the server already holds the address.
        shadowOf(profile).receiveResult(bind.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals(profile.getString(R.string.me_edit_third_unverified), profile.emailText.getText().toString());
        assertTrue(MyUserManager.getInstance().getUser().isEmailUnverified());
        assertEquals("anna@b.example", serverUser(MyUserManager.getInstance().getUser().accessToken).getEmailAddress());
    }

    @Test
    public void logOutThenDeleteAccount() throws Exception {
        UserEditActivity profile = openProfile("13800005555");
        String token = MyUserManager.getInstance().getUser().accessToken;
        profile.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first BaseDialogFragment on the page is the logout confirmation.
        profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BaseDialogFragment)
                .findFirst().get().getView().findViewById(R.id.btn_positive).performClick();
        Host.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals("com.wellelio.action.logout", shadowOf(profile).getNextStartedActivity().getAction());
        List<String> started = new ArrayList<>();
        // Every started service intent is drained into a list, because the logout action may not
        // be the first one queued.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(i.getAction());
        assertTrue(started.contains("com.wellelio.action.logout"));
        // The old token must no longer work: the server's answer for it parses to error code 202.
        assertEquals(202, AppRetrofit.parseApiError(AppRetrofit.getApiService().getUser("Basic " + token).blockingFirst(), false).errorCode);

        UserEditActivity other = openProfile("13800006666");
        other.onTypeSelected("user_profile_1", null);   // the profile menu's delete entry
        dialog(other, other.getString(R.string.delete_account)).getView().findViewById(R.id.btn_positive).performClick();
        Host.waitFor(() -> shadowOf(other).peekNextStartedActivity() != null);
        // After the delete, logging in with the old credentials must parse to error code 201.
        String login = AppRetrofit.getApiService().login("mobile", LoginRequestBody.createWithMobile("+86", "13800006666", "secret1")).blockingFirst();
        assertEquals(201, AppRetrofit.parseApiError(login, false).errorCode);
    }

    @Test
    public void resetPasswordByPhoneCaptchaAndByMail() throws Exception {
        // The account exists beforehand, so the reset has to replace its password.
        signUp("13800007777");
        LoginActivity login = openLogin();
        View phoneLogin = login.loginWithPhoneFragment.getView();
        type(phoneLogin, R.id.et_phone, "13800007777");
        phoneLogin.findViewById(R.id.tv_forget_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResetWithPhoneFragment reset = login.resetWithPhoneFragment;
        View form = reset.getView();
        type(form, R.id.tv_country, "+86");
        type(form, R.id.et_phone, "13800007777");
        form.findViewById(R.id.btn_retry_captcha).performClick();
        Host.waitFor(() -> !reset.captchaButton.isEnabled());
        type(form, R.id.et_captcha, captchaOf("86-13800007777"));
        type(form, R.id.et_password, "newpass1");
        // Submit is an action bar item, so it is clicked through the shadow's menu support.
        shadowOf(login).clickMenuItem(R.id.action_submit);
        Host.waitFor(login::isFinishing);
        String answer = AppRetrofit.getApiService().login("mobile", LoginRequestBody.createWithMobile("+86", "13800007777", "newpass1")).blockingFirst();
        // Logging in with the new password succeeding shows the reset reached the server.
        assertTrue(AppRetrofit.isSuccess(answer));

        // The email account is registered over the API; this half checks only the prefilled
        // address and the sent-mail dialog.
        AppRetrofit.getApiService().register("email", RegisterRequestBody.createWithEmail("reset@b.example", "secret1")).blockingFirst();
        // A fresh MainActivity gives openLogin a login bar to click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity mail = openLogin();
        mail.showLoginWithEmail();
        shadowOf(Looper.getMainLooper()).idle();
        View emailLogin = mail.loginWithEmailFragment.getView();
        type(emailLogin, R.id.et_email, "reset@b.example");
        emailLogin.findViewById(R.id.tv_forget_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset page is prefilled with the address typed on the login page.
        assertEquals("reset@b.example", mail.resetWithEmailFragment.emailInput.getText().toString());
        shadowOf(mail).clickMenuItem(R.id.action_submit);
        dialog(mail, mail.getString(R.string.dtitle_email_send));
    }

    /** The reset screen's submit item, in the action bar, is still there after the screen is re-created. */
    @Test
    public void resetScreenKeepsItsSubmitWhenRecreated() throws Exception {
        // Built without an intent, unlike the login screens openLogin builds.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().showResetWithEmail("a@b.example");
        // recreate runs a destroy and re-create cycle with saved state, so the menu and the
        // visible fragment must be rebuilt from it.
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().resetWithEmailFragment.isVisible());
        assertTrue(login.get().menu.findItem(R.id.action_submit).isVisible());
    }

    /**
     * An account without a password (code 212) is sent to the reset screen, whose phone page gets a
     * code and sets one; a code that doesn't arrive by text is mailed for the reset.
     */
    @Test
    public void resetScreenSetsAPasswordWithAMailedCode() throws Exception {
        // A +44 number, so its captcha key is 44-7700900123.
        AppRetrofit.getApiService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile("+44", "7700900123", "NUT_REGISTER_ACCOUNT")).execute();
        AppRetrofit.getApiService().register("mobile",
                RegisterRequestBody.createWithMobile("+44", "7700900123", captchaOf("44-7700900123"), "secret1")).blockingFirst();
        // Called directly, so the 212 handling shows on MainActivity without a failing login.
        HandleErrorHelper.showErrorByCode(main, 212, "");
        dialog(main, main.getString(R.string.dtitle_setting_passwd)).getView().findViewById(R.id.btn_positive).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.emailInput != null);   // the email page has its field
        reset.countryCodeView.setText("+44");
        reset.phoneInput.setText("7700900123");
        reset.captchaButton.performClick();
        Host.waitFor(() -> !reset.captchaButton.isEnabled());
        // The no-code link is visible once a captcha has been requested.
        assertEquals(View.VISIBLE, reset.noCodeView.getVisibility());
        reset.noCodeView.performClick();
        // The negative button of the message dialog is the one that leads on to SendMailActivity.
        dialog(reset, reset.getString(R.string.home_menu_message)).getView().findViewById(R.id.btn_negative).performClick();
        SendMailActivity mail = Robolectric.buildActivity(SendMailActivity.class, shadowOf(reset).getNextStartedActivity()).setup().get();
        ((EditText) mail.findViewById(R.id.et_mail)).setText("me@b.example");
        mail.findViewById(R.id.btn_submit).performClick();
        Host.waitFor(mail::isFinishing);
        // The captcha is still read from the server after the mail page finishes.
        reset.captchaInput.setText(captchaOf("44-7700900123"));
        reset.passwordInput.setText("newpass2");
        shadowOf(reset).clickMenuItem(R.id.action_submit);
        Host.waitFor(reset::isFinishing);
        String answer = AppRetrofit.getApiService().login("mobile", LoginRequestBody.createWithMobile("+44", "7700900123", "newpass2")).blockingFirst();
        assertTrue(AppRetrofit.isSuccess(answer));
    }

    /** The fusion target's profile row opens the QR code; the service makes the first group on the server. */
    @Test
    public void myGroupQrCodeCarriesTheGroupMadeOnTheServer() throws Exception {
        // Set before openProfile so that every screen reads the fusion target; the finally block
        // clears it because Host.stop does not.
        Host.TargetSetting.target = "fusion";
        try {
            UserEditActivity profile = openProfile("13800008888");
            Robolectric.buildService(NutTrackerService.class).create();
            profile.findViewById(R.id.tv_user_qrcode_title).performClick();
            UserQRCodeActivity page = Robolectric.buildActivity(UserQRCodeActivity.class,
                    shadowOf(profile).getNextStartedActivity()).setup().get();
            // No group yet: the home screen offers the member feature, and confirming makes one.
            Host.waitFor(() -> PrefUtils.isMemberFeatureRequested(main));
            // Moves the main looper's clock forward five seconds so that anything scheduled within
            // that time runs before the dialog is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            dialog(main, main.getString(R.string.global_people)).getView().findViewById(R.id.btn_positive).performClick();
            // The bitmap is polled because the group must first be created on the server.
            Host.waitFor(() -> page.qrBitmap != null);
            Uri url = Uri.parse(page.joinGroupUrl);
            User me = MyUserManager.getInstance().getUser();
            assertEquals(me.uuid, url.getQueryParameter("uuid"));
            assertEquals("fusion", url.getQueryParameter("app"));
            long start = Long.parseLong(url.getQueryParameter("timestamp"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is the uuid's hex with its dashes removed. The 16-byte IV is the timestamp t
            // followed by t + 1, each written as a big-endian long.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtils.hexToBytes(me.uuid.replace("-", "")), "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(start).putLong(start + 1).array()));
            String code = new String(cipher.doFinal(AESUtils.hexToBytes(url.getQueryParameter("code"))), StandardCharsets.UTF_8);
            String groups = AppRetrofit.getMemberApi().getGroupList().blockingFirst();
            // The decrypted code must equal the code of the first group the server lists for this
            // user.
            assertEquals(code, AppRetrofit.toJson(groups).getJSONArray("data").getJSONObject(0).getString("code"));
        } finally {
            Host.TargetSetting.target = null;
        }
    }
}
