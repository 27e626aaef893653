/*
 * Stand-in for com.huawei.hms.location.ActivityIdentification (Huawei HMS Core is not served by
 * any registry).
 */
package com.huawei.hms.location;

import android.content.Context;

public class ActivityIdentification {
    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService();
    }
}
