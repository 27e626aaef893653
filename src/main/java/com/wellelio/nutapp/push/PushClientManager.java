/*
 * Picks the push client by build channel before falling back to the brand-based factory.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.push.client.FCMClient;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * 推送的管理
 */

public class PushClientManager {
    /**
     * 按渠道选择推送客户端
     */
    public static PushClient create(Context context) {
        // googleplay always gets FCMClient, wellelio gets it only when shouldUseFcm is true, and
        // every other channel uses PushClientFactory.
        if (GeneralUtil.isChannel(context, "googleplay")//谷歌版走FCM推送
                || (GeneralUtil.isChannel(context, "wellelio")//渠道为nutspace的版本按条件走FCM推送
                && MyUserManager.getInstance().shouldUseFcm())) {
            return new FCMClient();
        }
        return PushClientFactory.create(context);

    }
}
