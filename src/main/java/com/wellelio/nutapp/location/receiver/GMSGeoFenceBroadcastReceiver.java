/*
 * Receives intents sent through the PendingIntent built by GMSActivityRecognition and turns them
 * into text for local broadcasts. An intent carrying an ActivityRecognitionResult becomes a "Type:
 * ..." string, with each activity's name from getActivityName followed by a number in parentheses,
 * and goes to RecognitionClientApi.sendRecognitionBroadcast. Any other non-null intent is read as
 * a GeofencingEvent. Its ids and the error code become lines of text, which are passed with a
 * status to GeoFenceClientApi.broadcastStatus.
 */
package com.wellelio.nutapp.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.GMSActivityRecognition;

import java.util.List;

public class GMSGeoFenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            StringBuilder builder = new StringBuilder();
            // Recognition results are checked first, and every intent without one is treated as a
            // geofencing event.
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                if (result != null) {
                    builder.append("Type: ");
                    List<DetectedActivity> list = result.getProbableActivities();
                    for (DetectedActivity activity : list) {
                        builder.append(GMSActivityRecognition.getActivityName(activity.getType()));
                        builder.append("(");
                        builder.append(activity.getConfidence());
                        builder.append(") ");
                    }
                    RecognitionClientApi.sendRecognitionBroadcast(context, builder.toString());
                }
            } else {
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                if (geofencingEvent == null) {
                    return;
                }
                int errorCode = geofencingEvent.getErrorCode();
                int geoFenceEvent = geofencingEvent.getGeofenceTransition();
                List<Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();

                for (int i = 0; geofenceList != null && i < geofenceList.size(); i++) {
                    String id = geofenceList.get(i).getRequestId();
                    builder.append("id :" + id + "\n");
                }
                // The error code always follows the id lines, for example "id :home\nerrorcode:
                // 0\n".
                builder.append("errorcode: " + errorCode + "\n");

                int status = -1;
                // Event 1 becomes status 1 and event 2 becomes status 2. Any other value, for
                // example 4, leaves status at -1, and the text is still broadcast.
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
        }
    }
}
