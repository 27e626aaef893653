/*
 * Tests the member location screen against a BackendServer that is started once per class and
 * reached through the nutapp.api.url system property. The first test stores a member and its
 * location directly in the Room database, checks the name, battery, geocoded street and map
 * marker, then renames the member through the remark dialog. The second registers two users over
 * the API, joins one to the owner's group through the server's admin endpoint, and deletes that
 * member from the screen. NamedGeocoder makes the street text depend only on latitude, and reset
 * drops the singletons after each test so the next one opens a fresh database and client.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.map.MapViewFragment;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mapview.StandInMapView;
import server.BackendServer;

/** A group member's last location, from the stored member and its newest location record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemberLocationTest.NamedGeocoder.class)
public class MemberLocationTest {
    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        // The property is set once before any test runs, so every client built during the class
        // points at this server.
        System.setProperty("nutapp.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared after the server stops so that later test classes don't read its address.
        System.clearProperty("nutapp.api.url");
    }

    @Implements(Geocoder.class)
    public static class NamedGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            // Locale.US keeps the decimal separator a dot, so latitude 48.86 becomes "Rue 48.86",
            // the text the first test waits for. A comma-decimal locale would print 48,86 instead.
            address.setThoroughfare(String.format(Locale.US, "Rue %.2f", latitude));
            // Exactly one address comes back whatever maxResults or longitude are.
            return List.of(address);
        }
    }

    @After
    public void reset() throws InterruptedException {
        // Lets pending database callbacks run before the database is closed under them.
        Host.settle();
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        AppDatabase.instance.close();
        AppDatabase.instance = null;
        DataRepository.instance = null;
        // The client is rebuilt in the next test, after whatever user that test signs in.
        AppRetrofit.reset();
    }

    /** Registers a user on the stand-in server and signs the app in as that user. */
    static User signIn(String email) {
        // Registers by email with a fixed password, takes access_token from the JSON answer, then
        // fetches the profile with that token sent as a Basic credential.
        String token = AppRetrofit.toJson(AppRetrofit.getApiService().register("email",
                RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst()).optString("access_token");
        User user = GsonHelper.fromJson(AppRetrofit.toJson(AppRetrofit.getApiService().getUser("Basic " + token)
                .blockingFirst()).optString("user"), User.class);
        // The registration token is attached to the parsed user so that the app's later requests
        // can carry it.
        user.accessToken = token;
        MyUserManager.getInstance().setUser(user);
        // The client is reset after the user changes, so the next AppRetrofit call builds a new
        // one.
        AppRetrofit.reset();
        return user;
    }

    static List<Member> members(String group) {
        // The group's members as the server holds them, parsed from the answer's data field and
        // requested as whichever user is signed in.
        return GsonHelper.parseMembers(AppRetrofit.toJson(AppRetrofit.getMemberApi().getMemberList(group).blockingFirst()).optString("data"));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each of up to 1000 rounds moves the main looper's clock forward 100 ms, so delayed posts
        // come due, then sleeps 10 ms to give background threads time. Unlike Host.waitFor, it
        // does not idle once more before the final check.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theMemberIsShownWhereLastSeenAndGetsARemark() throws Exception {
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        User me = new User();
        me.uuid = "u-1";
        // The signed-in user's uuid differs from the member's userCode.
        MyUserManager.getInstance().setUser(me);
        Member anna = new Member();
        anna.memberCode = "g-1:u-2";
        anna.groupCode = "g-1";
        anna.userCode = "u-2";
        anna.type = "2";
        anna.name = "Anna";
        anna.nickName = "Annie";
        anna.device = new MemberDevice();
        anna.device.deviceCode = "dev-2";
        anna.device.deviceName = "Pixel";
        anna.device.batteryLevel = 45;
        anna.device.locationEnabled = 1;
        // The member and its location go straight into the database with no server involved. The
        // location record shares the member's userCode and deviceCode.
        app.getDatabaseManager().getMemberDao().insertAll(List.of(anna));
        MemberLocation seen = new MemberLocation();
        seen.userCode = "u-2";
        seen.deviceCode = "dev-2";
        seen.createTime = 1_700_000_000L;
        seen.latitude = 48.86;
        seen.longitude = 2.35;
        app.getDatabaseManager().getMemberLocationDao().insertAll(List.of(seen));

        MemberLocationActivity screen = Robolectric.buildActivity(MemberLocationActivity.class,
                new Intent(app, MemberLocationActivity.class).putExtra("member", anna)).setup().get();
        TextView name = screen.findViewById(R.id.tv_member_name);
        // Expected as the name followed by the device name in parentheses; the nickname does not
        // appear.
        assertEquals("Anna (Pixel)", name.getText().toString());
        assertEquals("45%", ((TextView) screen.findViewById(R.id.tv_member_battery_level)).getText().toString());
        TextView place = screen.findViewById(R.id.tv_member_location);
        // The street is geocoded off the main thread, so the test polls for the text NamedGeocoder
        // builds from latitude 48.86.
        waitFor(() -> place.getText().toString().contains("Rue 48.86"));
        // The map is filled after setup, so the marker count is polled too, and the single marker
        // must carry the stored latitude.
        waitFor(() -> markers(screen).size() == 1);
        assertEquals(48.86, markers(screen).get(0).latitude, 1e-9);

        name.performClick();
        // Idle lets the dialog's fragment transaction commit before the fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        InputTextDialogFragment remark = (InputTextDialogFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InputTextDialogFragment).findFirst().get();
        remark.editText.setText("Sister");
        // The positive button is looked up in the dialog's window.
        remark.getDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The remark replaces the name in the heading while the device name stays.
        assertEquals("Sister (Pixel)", name.getText().toString());
    }

    static List<StandInMapView.Marker> markers(MemberLocationActivity screen) {
        // Returns an empty list while no map fragment is attached, which keeps waitFor polling.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapViewFragment) {
                return ((MapViewFragment) f).getMapView().getMarkers();
            }
        }
        return List.of();
    }

    @Test
    public void theOwnerRemovesAMemberAndTheScreenCloses() throws Exception {
        // System.nanoTime keeps the addresses unique, because one server serves every test in the
        // class.
        User anna = signIn("anna" + System.nanoTime() + "@mail.example");
        // The owner signs in last, so the group below is created, and the member list later
        // requested, as the owner.
        User owner = signIn("owner" + System.nanoTime() + "@mail.example");
        String group = AppRetrofit.toJson(AppRetrofit.getMemberApi().createGroup(new GroupCreateRequestBody("Family", null))
                .blockingFirst()).optString("data");
        // Joining happens on the web page the owner's QR code opens, outside the app.
        HttpURLConnection join = (HttpURLConnection) new URL(server.url() + "admin/groupMember").openConnection();
        join.setRequestMethod("POST");
        join.setDoOutput(true);
        try (OutputStream out = join.getOutputStream()) {
            // The body is sent as relaxed JSON with single quotes and unquoted keys; the 200 check
            // below requires the server to accept it.
            out.write(("{groupCode:'" + group + "',userCode:'" + anna.uuid + "'}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, join.getResponseCode());
        List<Member> synced = members(group);
        // The synced list must mark the owner, the signed-in user, through isMyself.
        assertEquals(owner.uuid, synced.stream().filter(Member::isMyself).findFirst().get().userCode);
        // The server's rows are stored locally so the screen opens on the same data.
        NutTrackerApplication.getInstance().getDatabaseManager().getMemberDao().insertAll(synced);
        Member member = synced.stream().filter(m -> anna.uuid.equals(m.userCode)).findFirst().get();

        MemberLocationActivity screen = Robolectric.buildActivity(MemberLocationActivity.class,
                new Intent(NutTrackerApplication.getInstance(), MemberLocationActivity.class).putExtra("member", member)).setup().get();
        screen.findViewById(R.id.btn_member_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is found by its tag once idle has let it attach.
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("baseDialog");
        confirm.getDialog().findViewById(R.id.btn_positive).performClick();
        // The screen finishing is the signal that the delete is done, after which the server's
        // list must no longer hold the removed user.
        waitFor(screen::isFinishing);
        assertFalse(members(group).stream().anyMatch(m -> anna.uuid.equals(m.userCode)));
    }
}
