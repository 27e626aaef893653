package com.wellelio.nutapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.util.PrefUtils;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** The account jobs from MainActivity's login bar through the real screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static BackendServer server;
    private MainActivity main;
    private ServiceController<BLEService> ble;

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

    /** The host's part: screens binding BLEService get the running service. */
    @Before
    public void signedOut() {
        MyUserManager.sInstance = null;
        AppRetrofit.reset();
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setPermissionGuideSkipped(app, true);
        ble = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), ble.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ble.destroy();
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        DataRepository.instance = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static String captchaOf(String account) throws Exception {
        try (Scanner s = new Scanner(new URL(server.url() + "admin/captcha?account=" + account).openStream())) {
            return new JSONObject(s.useDelimiter("\\A").next()).getString("data");
        }
    }

    private ShadowActivity.IntentForResult loginRequest;

    private LoginActivity openLogin() {
        main.findViewById(R.id.btn_login_tips).performClick();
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
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.fl_frame_bottom).getVisibility());
    }

    @Test
    public void registerByPhoneWithCaptcha() throws Exception {
        LoginActivity login = openLogin();
        View phoneLogin = login.loginWithPhoneFragment.getView();
        phoneLogin.findViewById(R.id.tv_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterWithPhoneFragment register = login.registerWithPhoneFragment;
        assertTrue(register.isVisible());
        View form = register.getView();
        type(form, R.id.tv_country, "+86");
        type(form, R.id.et_phone, "13800001111");
        form.findViewById(R.id.btn_retry_captcha).performClick();
        waitFor(() -> !register.retryButton.isEnabled());
        type(form, R.id.et_captcha, captchaOf("86-13800001111"));
        type(form, R.id.et_password, "secret1");
        form.findViewById(R.id.ll_check_privacy).performClick();
        form.findViewById(R.id.btn_register).performClick();
        finishLogin(login);
        assertEquals("13800001111", MyUserManager.getInstance().getUser().getMobileNumber());
    }

    @Test
    public void wrongPasswordThenLoginByPhone() throws Exception {
        AppRetrofit.getApiService().getCaptcha("captcha",
                com.wellelio.nutapp.rxApi.model.CaptchaRequestBody.createWithMobile("+86", "13800002222", "NUT_REGISTER_ACCOUNT")).execute();
        AppRetrofit.getApiService().register("mobile", RegisterRequestBody.createWithMobile("+86", "13800002222",
                captchaOf("86-13800002222"), "secret1")).blockingFirst();
        LoginActivity login = openLogin();
        View form = login.loginWithPhoneFragment.getView();
        type(form, R.id.tv_country, "+86");
        type(form, R.id.et_phone, "13800002222");
        type(form, R.id.et_password, "wrong1");
        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof androidx.fragment.app.DialogFragment && f.getView() != null
                        && String.valueOf(((TextView) f.getView().findViewById(R.id.tv_title)).getText())
                        .equals(login.getString(R.string.dtitle_login_info_error))));
        assertFalse(MyUserManager.getInstance().isLoggedIn());

        type(form, R.id.et_password, "secret1");
        form.findViewById(R.id.btn_login).performClick();
        finishLogin(login);
        assertEquals("13800002222", MyUserManager.getInstance().getUser().getMobileNumber());
    }
}
