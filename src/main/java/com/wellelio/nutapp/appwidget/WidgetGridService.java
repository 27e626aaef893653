/*
 * Feeds a home-screen collection widget with device tiles. The service gives each widget a
 * DeviceListFactory. That factory loads up to five Nut records from DatabaseManager when it is
 * created and again whenever the widget's data is marked changed, then builds one tile per record
 * on request. deviceList is the state shared between loading and binding. The fill-in intent set
 * on each tile supplies the device id for the widget's click handling.
 */
package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.service.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WidgetGridService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DeviceListFactory(this, intent);
    }


    public class DeviceListFactory implements RemoteViewsFactory {

        public Context context;

        public int appWidgetId;

        public List<Nut> deviceList = new ArrayList<Nut>();

        public DatabaseManager databaseManager;

        public DeviceListFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        public final DatabaseManager getDatabaseManager() {
            // The manager is created lazily on first use. If construction throws, null is returned
            // and the next call tries again.
            if (databaseManager == null) {
                try {
                    databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return databaseManager;
        }

        public final List<Nut> loadDeviceList() {
            try {
                // The same list object is cleared and refilled, so the assignments in onCreate and
                // onDataSetChanged keep the reference unchanged.
                deviceList.clear();
                List<Nut> devices = getDatabaseManager().getAllNuts();
                // Copies the first five stored devices in order. Any exception while reading stops
                // the copy and is swallowed, leaving the entries already added.
                for (int i = 0; i < 5; i++) {
                    deviceList.add(devices.get(i));
                }
                Timber.d("WidgetGridService getDeviceList size: %s", deviceList == null ? 0 : deviceList.size());
            } catch (Exception ex) {

            }
            return deviceList;
        }


        @Override
        public void onCreate() {
            deviceList = loadDeviceList();
        }

        @Override
        public void onDataSetChanged() {
            Timber.d("WidgetGridService onDataSetChanged");
            deviceList = loadDeviceList();
        }

        @Override
        public void onDestroy() {
            if (deviceList != null) deviceList.clear();
        }

        @Override
        public int getCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_item_device_gird);
            // A position beyond the list returns the bare layout with no data bound.
            if (deviceList != null && position < deviceList.size()) {
                Nut nut = deviceList.get(position);

                itemView.setImageViewResource(R.id.item_device_avatar, nut.getAvatarResId());
                itemView.setTextViewText(R.id.item_device_name, nut.name);
                // Connected devices get the connected signal dot and a visible action button whose
                // icon shows whether the device is ringing. Other devices hide the button.
                if (nut.isConnected()) {
                    itemView.setImageViewResource(R.id.item_device_signal, R.drawable.shape_circle_c6);
                    itemView.setViewVisibility(R.id.item_device_action, View.VISIBLE);

                    // The status is looked up on every tile bind. With no status, the button keeps
                    // the layout's default icon.
                    DeviceStatus deviceStatus = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);
                    if (deviceStatus != null) {
                        itemView.setImageViewResource(R.id.item_device_action, deviceStatus.isRinging() ? R.drawable.btn_call_ring_stop : R.drawable.btn_call_ring_selector);
                    }
                } else {
                    itemView.setImageViewResource(R.id.item_device_signal, R.drawable.shape_circle_gray);
                    itemView.setViewVisibility(R.id.item_device_action, View.GONE);
                }

                // The platform merges these extras into the widget's click template intent, so a
                // tile click carries the device id.
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("device_id", nut.deviceId);
                fillInIntent.putExtra("action_find_device", true);
                itemView.setOnClickFillInIntent(R.id.item_widget, fillInIntent);
                Timber.d("WidgetGridService getViewAt name: %s(%s)", nut.name, nut.deviceId);
            }
            return itemView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the platform show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // One view type, since every tile uses the same layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
