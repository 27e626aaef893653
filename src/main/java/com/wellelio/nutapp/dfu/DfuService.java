/*
 * Nordic's DFU service for the app: it runs the update DfuActivity starts, and its notification
 * leads back to that screen.
 */
package com.wellelio.nutapp.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
