/*
 * Runs the app's Retrofit APIs against one local BackendServer shared by the whole class. It
 * covers sign-up, login and password reset with their error codes, binding, sharing and deleting a
 * nut, creating a group and checking firmware. Each test starts signed out with AppRetrofit reset.
 * Calls run either blocking through RxJava's blockingFirst, or queued through ResultCallback and
 * awaited, which gives the body on success and the ApiError on failure.
 */
package com.wellelio.nutapp.rxApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import retrofit2.Call;
import server.BackendServer;

/** The app's server calls against the stand-in backend, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class AppRetrofitTest {
    /**
     * The server is started once for every test through the class-level hooks, so accounts persist
     * between tests; this is why each test signs up a different phone number.
     */
    private static BackendServer server;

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

    /**
     * Clearing the user manager and resetting AppRetrofit before each test means calls start
     * unauthenticated until signUp sets a user.
     */
    @Before
    public void signedOut() {
        MyUserManager.sInstance = null;
        AppRetrofit.reset();
    }

    @Test
    public void registerLoginAndTheirErrors() throws Exception {
        // With no user signed in, the sync upload comes back as ApiError 202.
        assertEquals(202, ((ApiError) await(AppRetrofit.getSyncApi().uploadSyncMsg(List.of()))).errorCode);
        String phone = "13800000001";
        await(AppRetrofit.getApiService().getCaptcha("captcha",
                CaptchaRequestBody.createWithMobile("+86", phone, "NUT_REGISTER_ACCOUNT")));
        // A blocking call returns the raw answer even when it is an error. parseApiError reads the
        // code from it, here 205 for a captcha that does not match.
        String wrongCode = AppRetrofit.getApiService().register("mobile",
                RegisterRequestBody.createWithMobile("+86", phone, "bad", "secret1")).blockingFirst();
        assertEquals(205, AppRetrofit.parseApiError(wrongCode, false).errorCode);
        User user = signUp(phone, "secret1");
        assertEquals(phone, user.mobile.number);

        String wrongPassword = AppRetrofit.getApiService().login("mobile",
                LoginRequestBody.createWithMobile("+86", phone, "nope")).blockingFirst();
        // A wrong password gives 220, and the correct one signs in the same account, matched by
        // uuid.
        assertEquals(220, AppRetrofit.parseApiError(wrongPassword, false).errorCode);
        String login = AppRetrofit.getApiService().login("mobile",
                LoginRequestBody.createWithMobile("+86", phone, "secret1")).blockingFirst();
        assertEquals(user.uuid, userOf(login).uuid);
        ApiError reset = (ApiError) await(AppRetrofit.getApiService().resetPassword(
                new ResetPasswordRequestBody("+86", phone, "bad", "secret2", null)));
        // Resetting the password with a wrong code fails with the same 205 as registering with
        // one.
        assertEquals(205, reset.errorCode);
    }

    @Test
    public void nutIsBoundListedSharedAndDeleted() throws Exception {
        User friend = signUp("13800000002", "secret1");
        // The owner signs up last, so it is the user set on MyUserManager when the nut is bound.
        User owner = signUp("13800000003", "secret1");
        Nut nut = new Nut();
        nut.tagId = owner.uuid + "_1";
        nut.deviceId = "C0:FF:EE:00:00:02";
        nut.productId = 1;
        nut.name = "Keys";
        String bound = AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
        // The server assigns the nut's uuid, and the share calls below address the nut by it.
        nut.uuid = GsonHelper.fromJson(AppRetrofit.toJson(bound).optString("nut"), Nut.class).uuid;
        assertEquals(nut.tagId, ownNuts().get(0).tagId);

        InviteShareRequestBody invite = InviteShareRequestBody.createWithMobile(nut.uuid, "1", "", "+86", "13800000002");
        await(AppRetrofit.getShareApi().inviteShareNut(invite));
        // Inviting the same number a second time fails with 322.
        assertEquals(322, ((ApiError) await(AppRetrofit.getShareApi().inviteShareNut(invite))).errorCode);
        String shares = (String) await(AppRetrofit.getShareApi().getSharedUsers(AppRetrofit.params("articleUUID", nut.uuid)));
        assertEquals(friend.uuid, GsonHelper.parseShareUserInfos(
                AppRetrofit.toJson(shares).optString("shareRecords")).get(0).userUuid);
        DeleteSharedRequestBody unshare = new DeleteSharedRequestBody(nut.uuid, friend.uuid);
        assertTrue(await(AppRetrofit.getShareApi().deleteShared(unshare)) instanceof String);
        // Each delete succeeds once with a String body, and repeating it gives an ApiError: 316
        // for the share, 304 for the nut below.
        assertEquals(316, ((ApiError) await(AppRetrofit.getShareApi().deleteShared(unshare))).errorCode);

        assertTrue(await(AppRetrofit.getNutApi().deleteNut(AppRetrofit.params("tagId", nut.tagId))) instanceof String);
        assertEquals(304, ((ApiError) await(AppRetrofit.getNutApi().deleteNut(AppRetrofit.params("tagId", nut.tagId)))).errorCode);
        assertTrue(ownNuts().isEmpty());
    }

    @Test
    public void groupMembersAndFirmware() throws Exception {
        User owner = signUp("13800000004", "secret1");
        String created = AppRetrofit.getMemberApi().createGroup(new GroupCreateRequestBody("Family", "")).blockingFirst();
        // The data field of the create answer is passed straight to getMemberList to name the
        // group.
        String members = AppRetrofit.getMemberApi().getMemberList(AppRetrofit.toJson(created).optString("data")).blockingFirst();
        List<Member> list = GsonHelper.parseMembers(AppRetrofit.toJson(members).optString("data"));
        // The creator comes back as the first member, with its uuid as userCode.
        assertEquals(owner.uuid, list.get(0).userCode);

        String check = (String) await(AppRetrofit.getNutApi().checkFirmwareVersion(new CheckFirmwareVersionRequestBody("1", "10")));
        // Asking about product 1 at version 10 returns a firmware record whose version is 12.
        assertEquals("12", GsonHelper.fromJson(AppRetrofit.toJson(check).optString("firmware"), Firmware.class).version);
    }

    /** Registers a phone account with the code the server sent, then signs in as LoginActivity does. */
    private User signUp(String phone, String password) throws Exception {
        await(AppRetrofit.getApiService().getCaptcha("captcha",
                CaptchaRequestBody.createWithMobile("+86", phone, "NUT_REGISTER_ACCOUNT")));
        String code;
        try (Scanner in = new Scanner(new URL(server.url() + "admin/captcha?account=86-" + phone).openStream())) {
            code = AppRetrofit.toJson(in.nextLine()).optString("data");
        }
        User user = userOf(AppRetrofit.getApiService().register("mobile",
                RegisterRequestBody.createWithMobile("+86", phone, code, password)).blockingFirst());
        MyUserManager.getInstance().setUser(user);
        return user;
    }

    private User userOf(String tokenAnswer) {
        // The access token from a register or login answer is sent back behind a Basic prefix to
        // fetch the user it belongs to.
        String token = AppRetrofit.toJson(tokenAnswer).optString("access_token");
        String answer = AppRetrofit.getApiService().getUser("Basic " + token).blockingFirst();
        return GsonHelper.fromJson(AppRetrofit.toJson(answer).optString("user"), User.class);
    }

    private List<Nut> ownNuts() {
        return GsonHelper.parseNuts(AppRetrofit.toJson(AppRetrofit.getNutApi().getNuts().blockingFirst()).optString("nutsOwn"));
    }

    /** Runs the call through ResultCallback; the body on success, else the ApiError. */
    private static Object await(Call<String> call) throws InterruptedException {
        // A one-element array holds the outcome because the anonymous callback can only write
        // through a final reference.
        Object[] result = new Object[1];
        call.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onError(ApiError error) {
                result[0] = error;
            }
        });
        // Polls up to 500 times at 10 ms, idling the main looper so callbacks posted there can
        // run. If neither callback fires in that time, the result is null.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
