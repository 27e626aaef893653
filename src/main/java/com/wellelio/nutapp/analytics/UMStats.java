/*
 * Sends analytics to the Umeng SDK and gates full initialization on privacy consent. init stores
 * the context that trackEvent and trackEventDuration need, and until it runs they do nothing. When
 * consent is required but not yet given, only the pre-initialization runs, so initUmengSdk must be
 * called once the user agrees.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class UMStats extends StatsApi {

    @Override
    public void init(Context context) {
        this.context = context;
        if (null != context) {
            String umKey = context.getString(R.string.stats_key_umeng);
            // When consent is required, only pre-initialize until the user has agreed
            if (GeneralUtil.needsPrivacyConsent(context)) {
                if (PrefUtils.isPrivacyAuthorized(context)) {
                    UMConfigure.preInit(context, umKey, null);
                    initUmengSdk(context);
                } else {
                    UMConfigure.preInit(context, umKey, null);
                }
            } else {
                initUmengSdk(context);
            }
        }
    }

    public void initUmengSdk(Context context) {
        if (null != context) {
            // The SDK is configured with the app key, the phone device type and the push secret
            // from resources, and only then is page collection switched to automatic.
            UMConfigure.init(context, context.getString(R.string.stats_key_umeng), null, UMConfigure.DEVICE_TYPE_PHONE, context.getString(R.string.push_secret_umeng));

            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
    }

    @Override
    public void trackPageStart(String viewName) {
        MobclickAgent.onPageStart(viewName);
    }

    @Override
    public void trackPageEnd(String viewName) {
        MobclickAgent.onPageEnd(viewName);
    }

    @Override
    public void trackEvent(String eventID, Map<String, String> params) {
        if (context != null) {
            MobclickAgent.onEvent(context, eventID, params);
        }
    }

    @Override
    public void trackEventDuration(String eventID, Map<String, String> params, long durationMs, long inMemoryMs) {
        if (context != null) {
            // The reported value is inMemoryMs minus durationMs, narrowed to int: 5000 and 2000
            // give 3000.
            MobclickAgent.onEventValue(context, eventID, params, (int) (inMemoryMs - durationMs));
        }
    }

}
