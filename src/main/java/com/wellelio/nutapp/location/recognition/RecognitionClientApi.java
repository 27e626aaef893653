/*
 * Base for the GMS and HMS activity recognition clients. Subclasses set up their service in init,
 * report start and stop results through OnResultListener, and share a static helper that
 * rebroadcasts a text summary within the app.
 */
package com.wellelio.nutapp.location.recognition;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class RecognitionClientApi {
    public Context context;

    abstract public void init(Context context);

    abstract public void startRecognition(OnResultListener onResultListener);

    abstract public void stopRecognition(OnResultListener onResultListener);

    public static void sendRecognitionBroadcast(Context context, String infos) {
        if (context != null) {
            // Listeners register for this action and read the text under key_recognition_status; a
            // null context sends nothing.
            Intent activityIntent = new Intent("com.wellelio.action.recognition.broadcast");
            activityIntent.putExtra("key_recognition_status", infos);
            LocalBroadcastManager.getInstance(context).sendBroadcast(activityIntent);
        }
    }
}
