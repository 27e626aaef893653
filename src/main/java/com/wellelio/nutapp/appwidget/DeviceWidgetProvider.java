/*
 * Home-screen widget listing up to five trackers. On each update it saves the ids of all its
 * widgets (PrefUtils) and asks NutTrackerService to fill them with DEVICE_WIDGET_UPDATE; the
 * service binds the grid to WidgetGridService and handles a tile tap as ringing that tracker.
 */
package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.PrefUtils;

public class DeviceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class));
        // Saved as "[3,7]", the form PrefUtils.getDeviceAppWidgetIdList parses.
        StringBuilder ids = new StringBuilder();
        for (int id : allWidgetIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        if (ids.length() > 0) {
            PrefUtils.setDeviceAppWidgetIdList(context, "[" + ids + "]");
        }
        Intent intent = new Intent(context, NutTrackerService.class);
        intent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE");
        intent.putExtra("app_widget_ids", allWidgetIds);
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
