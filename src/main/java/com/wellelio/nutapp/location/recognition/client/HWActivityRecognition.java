/*
 * Requests periodic activity identification updates from the HMS ActivityIdentificationService and
 * routes them by PendingIntent to the recognition branch of HWGeoFenceBroadcastReceiver. init must
 * come before start and stop, because it stores the context and obtains the service once; while
 * the service is null, both calls only reach their else branch and never call the listener. Start
 * and stop share one cached PendingIntent, and each reports its asynchronous outcome to the
 * optional OnResultListener as true or false.
 */
package com.wellelio.nutapp.location.recognition.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationService;
import com.wellelio.nutapp.location.receiver.HWGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.util.CompatibilityUtils;

import timber.log.Timber;

public class HWActivityRecognition extends RecognitionClientApi {
    public ActivityIdentificationService client;
    public PendingIntent pendingIntent;

    @Override
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("HWActivityRecognition Init exception, context is null.");
        }
        // A repeated init is ignored once the service exists, so the first context stays in use.
        if (this.client == null) {
            this.context = context;
            this.client = ActivityIdentification.getService(context);
        }
    }

    @Override
    public void startRecognition(final OnResultListener onResultListener) {
        if (this.client != null) {
            // Interval between activity updates, in milliseconds.
            final int interval = 60000;
            client.createActivityIdentificationUpdates(interval, getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Timber.i("HWActivityRecognition createRecognition onSuccess");
                            if (onResultListener != null) {
                                // The listener is optional; when it is null, success only reaches
                                // Timber.
                                onResultListener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("HWActivityRecognition createRecognition onFailure:" + e.getMessage());
                            if (onResultListener != null) {
                                onResultListener.onResult(false);
                            }
                        }
                    });
        } else {
            Timber.d("HWActivityRecognition createRecognition fail, recognitionService client is null.");
        }
    }

    @Override
    public void stopRecognition(final OnResultListener onResultListener) {
        if (this.client != null) {
            // Deletion passes the same cached PendingIntent that creation used, so both calls
            // address one target.
            client.deleteActivityIdentificationUpdates(getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Timber.i("HWActivityRecognition removeRecognition onSuccess");
                            if (onResultListener != null) {
                                onResultListener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("HWActivityRecognition removeRecognition onFailure:" + e.getMessage());
                            if (onResultListener != null) {
                                // On failure, the listener gets false and the exception message
                                // goes only to Timber.
                                onResultListener.onResult(false);
                            }
                        }
                    });
        } else {
            Timber.d("HWActivityRecognition removeRecognition fail, recognitionService client is null.");
        }
    }

    public final PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(context, HWGeoFenceBroadcastReceiver.class);
            // This action must match the recognition branch in HWGeoFenceBroadcastReceiver.
            // HWGeoFenceClient uses the same receiver and request code 0 with a different action,
            // so Android treats the two PendingIntents as distinct and neither replaces the other.
            intent.setAction("com.wellelio.action.recognition.hm.broadcast");
            int flags = CompatibilityUtils.addFlagIfNeeded(PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * Maps HMS identification codes to the same labels as the GMS mapper, so both receivers
     * produce matching text. Any code not listed, for example 104, returns "unknown".
     */
    public static String getActivityName(int activityType) {
        switch (activityType) {
            case 100:
                return "vehicle";
            case 101:
                return "bicycle";
            case 102:
                return "walking/running";
            case 103:
                return "still";
            case 107:
                return "walking";
            case 108:
                return "running";
            default:
                return "unknown";
        }
    }
}
