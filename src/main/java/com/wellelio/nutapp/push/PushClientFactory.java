/*
 * Chooses a vendor push client from the device brand when TargetUtils allows vendor push, and
 * otherwise falls back to UMClient. Brands are tested in a fixed order: Huawei, Xiaomi, OPPO,
 * Vivo. initAgConnect is the Huawei-side setup and is gated on the same two conditions that make
 * create pick HWClient.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.wellelio.nutapp.push.client.HWClient;
import com.wellelio.nutapp.push.client.MiClient;
import com.wellelio.nutapp.push.client.OPPOClient;
import com.wellelio.nutapp.push.client.UMClient;
import com.wellelio.nutapp.push.client.VIVOClient;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.io.InputStream;

public class PushClientFactory {

    public static PushClient create(Context context) {
        PushClient client = null;
        // Xiaomi and OPPO also need their SDK to confirm support on this device; Huawei and Vivo
        // are picked on brand alone. Any unmatched brand, or a failed SDK check, ends in UMClient.
        if (TargetUtils.supportsVendorPush()) {
            if (isHuawei()) {
                return new HWClient();
            } else if (isXiaomi() && MiPushClient.shouldUseMIUIPush(context)) {
                return new MiClient();
            } else if (isOppo() && HeytapPushManager.isSupportPush(context)) {
                return new OPPOClient();
            } else if (isVivo()) {
                return new VIVOClient();
            } else {
                return new UMClient();
            }
        } else {
            client = new UMClient();
        }
        return client;
    }

    public static boolean isHuawei() {
        return GeneralUtil.isBrand("HUAWEI");
    }

    public static boolean isOppo() {
        return GeneralUtil.isBrand("OPPO");
    }

    public static boolean isVivo() {
        return GeneralUtil.isBrand("VIVO");
    }

    public static boolean isXiaomi() {
        return GeneralUtil.isBrand("Xiaomi");
    }

    public static void initAgConnect(Context context) {
        if (isHuawei() && TargetUtils.supportsVendorPush()) {
            AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(context);
            // The config is overlaid with agconnect-services.json from the app assets, opened
            // lazily. An IOException makes the stream null instead of throwing.
            config.overlayWith(new LazyInputStream(context) {
                @Override
                public InputStream get(Context context) {
                    try {
                        return context.getAssets().open("agconnect-services.json");
                    } catch (IOException e) {
                        return null;
                    }
                }
            });
        }
    }

}
