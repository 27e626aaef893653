/*
 * Returns HWActivityRecognition only on devices that match the manufacturer check and null on all
 * others, so callers must handle having no recognition client.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.HWActivityRecognition;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * 行为识别
 */
public class RecognitionClientFactory {

    public static RecognitionClientApi createClient() {
        if (isHuaweiDevice()) {
            return new HWActivityRecognition();
        }
        return null;
    }

    public static boolean isHuaweiDevice() {
        return GeneralUtil.isManufacturer("HUAWEI");
    }

}
