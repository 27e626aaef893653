/*
 * Exercises the app's push layer under Robolectric. PushClientManager picks a client from the
 * device brand, and a HWClient token travels through initPush to the user record on a local
 * BackendServer. OPPOClient and VIVOClient publish their tokens into the application's
 * pushTokenLiveData, and four receivers forward incoming messages as local broadcasts.
 * Asynchronous work is awaited by polling while the main looper is idled, and each test ends by
 * clearing the user and database singletons.
 */
package com.wellelio.nutapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.push.client.HWClient;
import com.wellelio.nutapp.push.client.MiClient;
import com.wellelio.nutapp.push.client.OPPOClient;
import com.wellelio.nutapp.push.client.UMClient;
import com.wellelio.nutapp.push.client.VIVOClient;
import com.wellelio.nutapp.push.receiver.FCMMessagingService;
import com.wellelio.nutapp.push.receiver.HWMessagingService;
import com.wellelio.nutapp.push.receiver.OPPOPushService;
import com.wellelio.nutapp.push.receiver.XiaomiPushMessageReceiver;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application is the Context handed to every client and receiver, and its
     * pushClient and pushTokenLiveData fields are what the checks read.
     */
    final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
    }

    /**
     * Polls up to 300 times, sleeping 10 ms and then running pending main-looper tasks so work
     * posted there can finish, about three seconds in all. If the condition never holds, the final
     * assertTrue fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each call sets the brand and the manufacturer to the same value, so the manager sees a
     * consistent device.
     */
    static void brand(String brand) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
    }

    @Test
    public void theClientFollowsThePhoneBrand() {
        brand("HUAWEI");
        assertTrue(PushClientManager.create(app) instanceof HWClient);
        brand("Xiaomi");
        assertTrue(PushClientManager.create(app) instanceof MiClient);
        brand("OPPO");
        assertTrue(PushClientManager.create(app) instanceof OPPOClient);
        brand("vivo");
        assertTrue(PushClientManager.create(app) instanceof VIVOClient);
        brand("google");
        assertTrue(PushClientManager.create(app) instanceof UMClient);
        // A Xiaomi-branded phone without MIUI push falls back to Umeng too.
        ShadowBuild.setBrand("Xiaomi");
        // Only the brand changed here, so the manufacturer keeps the value from the previous brand
        // call. With that mix the manager returns UMClient rather than MiClient.
        assertTrue(PushClientManager.create(app) instanceof UMClient);
    }

    @Test
    public void theHuaweiTokenReachesTheServer() throws Exception {
        // Port 0 lets the server take a free port, and the system property passes its URL to the
        // app. AppRetrofit.reset is called after the property is set, so the calls that follow use
        // this server.
        BackendServer server = BackendServer.start(0);
        System.setProperty("nutapp.api.url", server.url());
        try {
            AppRetrofit.reset();
            String phone = "13800000009";
            AppRetrofit.getApiService().getCaptcha("captcha",
                    CaptchaRequestBody.createWithMobile("+86", phone, "NUT_REGISTER_ACCOUNT")).execute();
            String code;
            // The server exposes the captcha it sent at admin/captcha, keyed as country code,
            // hyphen, number. The code is read from the data field of its one-line JSON answer.
            try (Scanner in = new Scanner(new URL(server.url() + "admin/captcha?account=86-" + phone).openStream())) {
                code = AppRetrofit.toJson(in.nextLine()).optString("data");
            }
            String token = AppRetrofit.toJson(AppRetrofit.getApiService().register("mobile",
                    RegisterRequestBody.createWithMobile("+86", phone, code, "secret1")).blockingFirst()).optString("access_token");
            String auth = "Basic " + token;
            // The registered account is set on MyUserManager before push starts, so the later
            // getUser call reads this same account.
            MyUserManager.getInstance().setUser(GsonHelper.fromJson(AppRetrofit.toJson(
                    AppRetrofit.getApiService().getUser(auth).blockingFirst()).optString("user"), User.class));

            brand("HUAWEI");
            app.initPush();
            // The token is taken straight from the HMS SDK so it can be compared with what the
            // server stores.
            String hmsToken = HmsInstanceId.getInstance(app).getToken(app.getString(R.string.push_id_hw), "HCM");
            // The user is fetched again only after isPushSynced reports true.
            await(() -> app.pushClient.isPushSynced(app));
            JSONObject user = AppRetrofit.toJson(AppRetrofit.getApiService().getUser(auth).blockingFirst()).getJSONObject("user");
            // The server is expected to record push type "6" for this client, along with the exact
            // HMS token.
            assertEquals("6", user.getString("push_type"));
            assertEquals(hmsToken, user.getString("push_token"));
        } finally {
            // Stopping the server and restoring the property and AppRetrofit in finally runs even
            // when an assertion fails, so later tests don't use a stopped server.
            server.stop();
            System.clearProperty("nutapp.api.url");
            AppRetrofit.reset();
        }
    }

    @Test
    public void vendorClientsHandTheirTokenToTheApp() throws Exception {
        new OPPOClient().register(app);
        // The token reaches pushTokenLiveData only after looper work has run, so the test polls
        // for it.
        await(() -> app.pushTokenLiveData.getValue() != null);
        String oppoToken = app.pushTokenLiveData.getValue();
        new VIVOClient().register(app);
        // Waiting for the value to differ from the OPPO token shows that the vivo registration has
        // replaced it.
        await(() -> !oppoToken.equals(app.pushTokenLiveData.getValue()));
        assertEquals(com.vivo.push.PushClient.getInstance(app).getRegId(), app.pushTokenLiveData.getValue());
    }

    @Test
    public void messagesFromEachReceiverAreRebroadcastToTheService() throws Exception {
        User user = new User();
        user.uuid = "u-1";
        // The user is placed on MyUserManager directly and marked loaded, without going through
        // setUser.
        MyUserManager.getInstance().user = user;
        MyUserManager.getInstance().userLoaded = true;
        List<String> messages = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so the list fills only when the
        // looper is idled. Messages are recorded in the order they were sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.wellelio.action.push.message"));

        Intent mi = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        mi.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH);
        // The content is percent-encoded, and the first assertion below expects it to be forwarded
        // decoded.
        mi.putExtra(PushMessageReceiver.EXTRA_CONTENT, "%7B%22event%22%3A%22beep%22%7D");
        new XiaomiPushMessageReceiver().onReceive(app, mi);

        Intent hw = new Intent().putExtra(HmsMessageService.EXTRA_DATA, "{\"event\":\"found\"}");
        // startCommand(0, 1) passes no flags and start id 1, which makes the service handle the
        // intent's extras.
        Robolectric.buildService(HWMessagingService.class, hw).create().startCommand(0, 1);
        Intent oppo = new Intent().putExtra(DataMessageCallbackService.EXTRA_CONTENT, "{\"event\":\"logout\"}");
        Robolectric.buildService(OPPOPushService.class, oppo).create().startCommand(0, 1);
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app@fcm").addData("event", "notification").addData("title", "Hi").build());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{\"event\":\"beep\"}", messages.get(0));
        assertEquals("{\"event\":\"found\"}", messages.get(1));
        assertEquals("{\"event\":\"logout\"}", messages.get(2));
        // The FCM data is given as a map, so the forwarded text is parsed and checked field by
        // field rather than compared as one string.
        JSONObject fcm = new JSONObject(messages.get(3));
        assertEquals("notification", fcm.getString("event"));
        assertEquals("Hi", fcm.getString("title"));
    }
}
