/*
 * Stand-in for com.huawei.hms.location.ActivityIdentificationResponse (Huawei HMS Core is not
 * served by any registry): identified activities read from the broadcast intent's extras, as
 * parallel int arrays; null when the intent holds none.
 */
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityIdentificationResponse {
    public static final String EXTRA_ACTIVITIES = "identification_activities";
    public static final String EXTRA_POSSIBILITIES = "identification_possibilities";

    private final List<ActivityIdentificationData> datas;

    private ActivityIdentificationResponse(List<ActivityIdentificationData> datas) {
        this.datas = datas;
    }

    public static ActivityIdentificationResponse getDataFromIntent(Intent intent) {
        int[] activities = intent == null ? null : intent.getIntArrayExtra(EXTRA_ACTIVITIES);
        int[] possibilities = intent == null ? null : intent.getIntArrayExtra(EXTRA_POSSIBILITIES);
        if (activities == null || possibilities == null || activities.length != possibilities.length) {
            return null;
        }
        List<ActivityIdentificationData> datas = new ArrayList<>();
        for (int i = 0; i < activities.length; i++) {
            datas.add(new ActivityIdentificationData(activities[i], possibilities[i]));
        }
        return new ActivityIdentificationResponse(datas);
    }

    public List<ActivityIdentificationData> getActivityIdentificationDatas() {
        return datas;
    }
}
