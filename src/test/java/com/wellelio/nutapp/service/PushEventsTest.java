/*
 * Checks that NutTrackerService acts on push payloads sent through PushMsgUtils and on location
 * broadcasts: a beep rings the paired tracker, a share acceptance adds a share user and opens a
 * dialog, a found report is fetched and saved, and a large move uploads the user's and the nut's
 * location. Each test uses a NutTrackerServiceTest instance as its host, calling its static server
 * methods, its setUp and tearDown, and its helpers directly, so it runs against the same
 * BackendServer, BLEService, service and cleanup. JUnit does not run the host's own annotations
 * here, which is why every one is called by hand.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.ui.common.DialogBoxForPushActivity;
import com.wellelio.nutapp.util.PrefUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Push messages (as the push receivers rebroadcast them) and location uploads handled by the
 * service, hosted the way NutTrackerServiceTest hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest {
    /**
     * JUnit creates a new test instance per test, so each test gets a new host with an empty
     * relayed list.
     */
    final NutTrackerServiceTest host = new NutTrackerServiceTest();

    @BeforeClass
    public static void startServer() throws Exception {
        NutTrackerServiceTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        NutTrackerServiceTest.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        host.setUp();
    }

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    void push(String json) {
        // Idling afterwards lets the service handle the rebroadcast message before the test goes
        // on.
        PushMsgUtils.sendPushMessage(host.app, json);
        NutTrackerServiceTest.idle();
    }

    /** A stored nut whose article uuid is "art-" and its device id. */
    Nut storeNut(String deviceId) {
        host.storeNut(deviceId, "Keys", Nut.SYNC_DONE, Nut.STATE_CONNECTED);
        Nut nut = host.app.getDatabaseManager().findNutByIdentifier(deviceId);
        nut.uuid = "art-" + deviceId;
        host.app.getDatabaseManager().getNutDao().insertNut(nut);
        return nut;
    }

    /** Binds a nut of the signed-in user on the server and stores it locally under the same uuid. */
    void nutOnServer(String deviceId) {
        // The server copy is built from the stored nut, so both sides share the "art-" uuid that
        // pushes refer to.
        AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(storeNut(deviceId))).blockingFirst();
    }

    static int rows(String sql) {
        // Runs raw SQL on Room's open helper; try-with-resources closes the cursor even if
        // counting throws.
        try (Cursor c = AppDatabase.instance.getOpenHelper().getReadableDatabase().query(sql)) {
            return c.getCount();
        }
    }

    @Test
    public void beepRingsThePairedTracker() throws Exception {
        host.pairTracker();
        // The payload's device_id is the paired tracker's id, so ringing it proves the push
        // reached BLEService.
        push("{\"event\":\"beep\",\"msg_id\":\"m-1\",\"device_id\":\"" + NutTrackerServiceTest.ID + "\"}");
        NutTrackerServiceTest.await(() -> host.tracker.isRinging());
    }

    @Test
    public void acceptShareAddsTheUserAndShowsItsDialog() throws Exception {
        storeNut("101");
        push("{\"event\":\"accept_share\",\"msg_id\":\"m-2\",\"article_uuid\":\"art-101\","
                + "\"from_user_name\":\"Ann\",\"from_user_email\":\"ann@example.com\"}");
        // Waits for the share user to be added, then expects the push dialog with type 2.
        NutTrackerServiceTest.await(() -> !host.app.getDatabaseManager().findNutByAddress("art-101").shareUsers.isEmpty());
        assertEquals("ann@example.com", host.app.getDatabaseManager().findNutByAddress("art-101").shareUsers.get(0).email);
        Intent dialog = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DialogBoxForPushActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(2, dialog.getIntExtra("type", 0));
    }

    @Test
    public void foundFetchesAndSavesTheFoundLocation() throws Exception {
        host.signInOnServer();
        nutOnServer("401");
        // A found report, as a crowd-find upload of a phone that saw the nut files it.
        AppRetrofit.getSyncApi().uploadSyncMsg(List.of(UploadSyncMsgReqBody.createFoundReqBody("u-9", "401",
                new Position(1_700_000_000L, 48.1, 11.5)))).execute();

        push("{\"event\":\"found\",\"msg_id\":\"m-3\",\"article_uuid\":\"art-401\"}");
        // The saved found time must equal the report's time, 1_700_000_000, and exactly one
        // location record for device 401 must exist.
        NutTrackerServiceTest.await(() -> PrefUtils.getDeviceLatestFoundTime(host.app, "401") == 1_700_000_000L
                && rows("SELECT * FROM location_record WHERE device_id='401'") == 1);
    }

    @Test
    public void aSignificantMoveUploadsTheMemberLocationAndConnectedNuts() throws Exception {
        host.signInOnServer();
        nutOnServer("501");
        String user = MyUserManager.getInstance().getUser().uuid;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // Seconds, the unit the Position times in these tests use.
        long now = System.currentTimeMillis() / 1000;
        broadcasts.sendBroadcast(new Intent("com.wellelio.action.sync.latest.location")
                .putExtra("latest_location", new Position(now, 48.1, 11.5)));
        // About 1 km further on.
        broadcasts.sendBroadcast(new Intent("com.wellelio.action.sync.latest.location")
                .putExtra("latest_location", new Position(now + 60, 48.11, 11.5)));
        // Both sides must show the second point: the server's nut list must contain its latitude,
        // and exactly one member location row for the user must have it.
        NutTrackerServiceTest.await(() -> AppRetrofit.getNutApi().getNuts().blockingFirst().contains("48.11")
                && rows("SELECT * FROM table_member_location WHERE user_code='" + user + "' AND latitude=48.11") == 1);
    }
}
