/*
 * Handles both geofence and activity identification broadcasts from HMS, telling them apart by the
 * action string set on the PendingIntents in HWGeoFenceClient and HWActivityRecognition. Geofence
 * data is flattened into id and error-code lines and passed with a status to
 * GeoFenceClientApi.broadcastStatus. Identification data becomes a "Type: name(possibility) "
 * string for RecognitionClientApi.sendRecognitionBroadcast. Intents with any other action, or
 * whose data cannot be extracted, are dropped without any broadcast.
 */
package com.wellelio.nutapp.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.location.ActivityIdentificationData;
import com.huawei.hms.location.ActivityIdentificationResponse;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.HWActivityRecognition;

import java.util.List;

public class HWGeoFenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            StringBuilder builder = new StringBuilder();
            // A null action matches neither branch, so the intent is ignored.
            if ("com.wellelio.action.geofence.hm.broadcast".equals(action)) {
                GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
                if (geofenceData != null) {
                    int errorcode = geofenceData.getErrorCode();
                    int geoFenceEvent = geofenceData.getConversion();
                    List<Geofence> geofenceList = geofenceData.getConvertingGeofenceList();
                    // Ids are listed in the order given, one per line. For example, two fences "a"
                    // and "b" give "id :a\nid :b\nerrorcode: 0\n".
                    for (int i = 0; i < geofenceList.size(); i++) {
                        String id = geofenceList.get(i).getUniqueId();
                        builder.append("id :" + id + "\n");
                    }
                    builder.append("errorcode: " + errorcode + "\n");

                    int status = -1;
                    // Conversion 1 and 2 pass through as status 1 and 2. Any other value sends -1
                    // with the same text, so the error code still reaches listeners.
                    switch (geoFenceEvent) {
                        case 1:
                            status = 1;
                            break;
                        case 2:
                            status = 2;
                            break;
                        default:
                            break;
                    }
                    GeoFenceClientApi.broadcastStatus(context, builder.toString(), status);
                }
            } else if ("com.wellelio.action.recognition.hm.broadcast".equals(action)) {
                //Activity Recognition
                ActivityIdentificationResponse activityIdentificationResponse = ActivityIdentificationResponse.getDataFromIntent(intent);
                if (activityIdentificationResponse != null) {
                    List<ActivityIdentificationData> identificationDatas = activityIdentificationResponse.getActivityIdentificationDatas();
                    // A null or empty list sends nothing, whereas the geofence branch broadcasts
                    // even when no ids are listed.
                    if (identificationDatas != null && identificationDatas.size() > 0) {
                        builder.append("Type: ");
                        for (int i = 0; i < identificationDatas.size(); i++) {
                            // Example: a single entry with activity 103 and possibility 80 yields
                            // "Type: still(80) ".
                            builder.append(HWActivityRecognition.getActivityName(identificationDatas.get(i).getIdentificationActivity()));
                            builder.append("(");
                            builder.append(identificationDatas.get(i).getPossibility());
                            builder.append(") ");
                        }
                        RecognitionClientApi.sendRecognitionBroadcast(context, builder.toString());
                    }
                }
            }
        }
    }
}
