/*
 * Requests periodic activity recognition updates from Google Play services and routes them by
 * PendingIntent to GMSGeoFenceBroadcastReceiver, which formats them with getActivityName. init
 * must come before start and stop, because it stores the context and creates the client once.
 * While the client is null, both calls only reach their else branch and never call the listener.
 * Start and stop share one cached PendingIntent, and each reports its asynchronous outcome to the
 * optional OnResultListener as true or false.
 */
package com.wellelio.nutapp.location.recognition.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wellelio.nutapp.location.receiver.GMSGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.util.CompatibilityUtils;

import timber.log.Timber;

public class GMSActivityRecognition extends RecognitionClientApi {
    public ActivityRecognitionClient client;
    public PendingIntent pendingIntent;

    @Override
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("GMSActivityRecognition Init exception, context is null.");
        }
        // A repeated init is ignored once the client exists, so the first context stays in use.
        if (this.client == null) {
            this.context = context;
            this.client = ActivityRecognition.getClient(context);
        }
    }

    @Override
    public void startRecognition(final OnResultListener onResultListener) {
        if (client != null) {
            // Interval between activity updates, in milliseconds.
            int interval = 60000;
            client.requestActivityUpdates(interval, getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Timber.i("GMSActivityRecognition createRecognition onSuccess");
                            // The listener is optional; when it is null, the outcome only reaches
                            // Timber.
                            if (onResultListener != null) {
                                onResultListener.onResult(true);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Timber.i("GMSActivityRecognition createRecognition onFailure:" + e.getMessage());
                    if (onResultListener != null) {
                        onResultListener.onResult(false);
                    }
                }
            });
        } else {
            Timber.d("GMSActivityRecognition createActivityRecognition fail, recognitionService client is null.");
        }
    }

    @Override
    public void stopRecognition(final OnResultListener onResultListener) {
        if (client != null) {
            // getPendingIntent returns the cached object, so stop hands over the same
            // PendingIntent that start registered.
            client.removeActivityUpdates(getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Timber.i("GMSActivityRecognition removeRecognition onSuccess");
                            if (onResultListener != null) {
                                onResultListener.onResult(true);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Timber.i("GMSActivityRecognition removeRecognition onFailure:" + e.getMessage());
                    if (onResultListener != null) {
                        // On failure, the listener gets false and the exception message goes only
                        // to Timber.
                        onResultListener.onResult(false);
                    }
                }
            });
        } else {
            Timber.d("GMSActivityRecognition removeActivityRecognition fail, recognitionService client is null.");
        }
    }

    public final PendingIntent getPendingIntent() {
        // Built lazily from the stored context, so it depends on init having run. The intent sets
        // no action, and GMSGeoFenceBroadcastReceiver instead separates recognition intents by
        // checking whether they carry a recognition result.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, GMSGeoFenceBroadcastReceiver.class);
            int flags = CompatibilityUtils.addFlagIfNeeded(PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * Maps DetectedActivity constants to the labels used in broadcast text. Any type not listed,
     * such as DetectedActivity.UNKNOWN, returns "unknown".
     */
    public static String getActivityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "bicycle";
            case DetectedActivity.ON_FOOT:
                return "walking/running";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
            default:
                return "unknown";
        }
    }
}
