/*
 * Stand-in for com.huawei.hms.location.ActivityIdentificationData (Huawei HMS Core is not served
 * by any registry): one identified activity and its possibility (0-100).
 */
package com.huawei.hms.location;

public class ActivityIdentificationData {
    private final int identificationActivity;
    private final int possibility;

    public ActivityIdentificationData(int identificationActivity, int possibility) {
        this.identificationActivity = identificationActivity;
        this.possibility = possibility;
    }

    public int getIdentificationActivity() {
        return identificationActivity;
    }

    public int getPossibility() {
        return possibility;
    }
}
