/*
 * Checks that the geofence and activity-recognition clients are chosen by phone manufacturer. It
 * then follows a GPS silent scene from the database into a registered AMap fence, and from an
 * entry broadcast into a notification from the running service. The scene is inserted before the
 * ServiceHost starts NutTrackerService, and the test waits until the service's geofence client
 * lists the scene's uuid.
 */
package com.wellelio.nutapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.location.DPoint;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.geofence.client.AMapGeoFenceClient;
import com.wellelio.nutapp.location.geofence.client.HWGeoFenceClient;
import com.wellelio.nutapp.location.recognition.client.HWActivityRecognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    @Test
    public void huaweiPhonesUseHmsElsewhereAMap() {
        // Robolectric's default manufacturer is not HUAWEI, so AMap fences are used and no
        // recognition client exists.
        assertTrue(GeoFenceClientManager.createClient(app) instanceof AMapGeoFenceClient);
        assertNull(RecognitionClientManager.createClient(app));
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(GeoFenceClientManager.createClient(app) instanceof HWGeoFenceClient);
        assertTrue(RecognitionClientManager.createClient(app) instanceof HWActivityRecognition);
    }

    @Test
    public void aGpsSilentAreaBecomesAFenceWhoseEntryReachesTheService() throws Exception {
        SilentScene scene = new SilentScene();
        scene.uuid = "scene-home";
        scene.enabled = 1;
        scene.gpsRegion = new SilentGPSRegion();
        scene.gpsRegion.latitude = 31.23;
        scene.gpsRegion.longitude = 121.47;
        scene.gpsRegion.radius = 200;
        app.getDatabaseManager().getSilentSceneDao().insert(scene);

        try (ServiceHost host = new ServiceHost(null)) {
            GeoFenceClientApi client = host.service().getGeoFenceClient();
            // Polls up to 1000 times, sleeping 20 ms and idling the looper, until the client lists
            // the scene's uuid as a fence id.
            for (int i = 0; i < 1000 && !client.fenceIds.contains("scene-home"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // AMap takes the centre in GCJ-02, a few hundred metres from the GPS point in Shanghai.
            DPoint centre = ((AMapGeoFenceClient) client).fences.get(0).point;
            assertEquals(31.23, centre.getLatitude(), 0.01);
            assertEquals(121.47, centre.getLongitude(), 0.01);
            // The 0.01° tolerance allows for the shift, and this line checks that a conversion
            // happened at all.
            assertTrue(centre.getLongitude() != 121.47);

            // AMap's fence service reports the entry with this broadcast: its own fence id, and the
            // app's id as customId.
            Intent entered = new Intent("com.wellelio.action.geofence.amap.broadcast");
            entered.putExtra("event", 1);
            entered.putExtra("fenceid", "1734450000123");
            entered.putExtra("customId", "scene-home");
            app.sendBroadcast(entered);
            shadowOf(Looper.getMainLooper()).idle();

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The newest notification is the one raised by this entry, and its text names the
            // scene's uuid.
            Notification last = shadowOf(notifications).getAllNotifications()
                    .get(shadowOf(notifications).getAllNotifications().size() - 1);
            assertTrue(shadowOf(last).getContentText().toString().contains("scene-home"));
        }
    }
}
