/*
 * Follows the same channel rule as GeoFenceClientManager, returning GMSActivityRecognition for
 * those cases. Otherwise it defers to RecognitionClientFactory, which can return null, so this
 * method can return null too.
 */
package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.GMSActivityRecognition;
import com.wellelio.nutapp.util.GeneralUtil;

public class RecognitionClientManager {

    public static RecognitionClientApi createClient(Context context) {
        if (GeneralUtil.isChannel(context, "googleplay")
                || (GeneralUtil.isChannel(context, "wellelio") && MyUserManager.getInstance().isGoogleServiceEnabled())) {
            return new GMSActivityRecognition();
        }
        return RecognitionClientFactory.createClient();
    }

}
