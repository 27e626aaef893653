/*
 * Shows the user's tracked devices in a list, keeps each row's status current and polls every
 * device through the host activity. A LiveData observer on the list view model refills the shared
 * nuts list and redraws it. While the fragment is resumed, scanRunnable loops on a main-thread
 * handler and queues one status command per device, spaced 3.5 s apart. ActionReceiver feeds
 * signal and nearby updates back into single rows. Tapping a row opens a settings screen with
 * request code 100 and records the tapped index for later dialog callbacks. Nearly every action
 * goes through MainActivity and is skipped when no activity is attached.
 */
package com.wellelio.nutapp.ui.findthing;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FindListFragment extends BaseFragment implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public static final String TAG = FindListFragment.class.getSimpleName();

    public View rootView;

    public RecyclerView recyclerView;
    public HeaderAndFooterWrapper<Nut> adapter;
    /**
     * Backing list shared by the adapter, the scan loop and the receiver callbacks. It is changed
     * in place (clear/addAll), so the adapter built over this same instance sees every change
     * without being rebuilt.
     */
    public ArrayList<Nut> nuts = new ArrayList<>();

    /**
     * Index into nuts of the last row tapped, or -1 before any tap. onDialogButtonClick checks it
     * against the current size because the list may have been refilled since the tap.
     */
    public int selectedIndex = -1;

    /**
     * Bound to the main looper, so scan ticks and delayed commands run on the UI thread, in turn
     * with observer and receiver updates. That is what lets them all touch nuts without locking.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public final BroadcastReceiver receiver = new ActionReceiver(this);

    /**
     * Self-rescheduling poll. Each tick queues one command per device 3500 ms apart, then waits
     * one 3500 ms slot per device before the next tick. With 3 devices, commands go out at 0, 3.5
     * and 7 s and the next tick runs at 10.5 s. With no devices it still checks again every 3.5 s.
     */
    public Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleCommands();
            int delayIndex = nuts != null && nuts.size() > 0 ? nuts.size() : 1;
            long delayTime = 3500 * delayIndex;
            handler.postDelayed(scanRunnable, delayTime);
        }
    };

    public static FindListFragment newInstance() {
        FindListFragment fragment = new FindListFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.initServiceBinding();
            activity.startMonitorService();
            activity.checkAppUpdate(false);
        }
        final NutListViewModel viewModel = getNutListViewModel();
        observeNuts(viewModel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used by SettingItemClick. The result code and data are ignored,
        // so any return from the settings screen redraws every row.
        if (requestCode == 100) {
            notifyAdapterChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find_list, container, false);

        final View topStatusView = rootView.findViewById(R.id.fl_home_status);
        // The banner click is chosen by the text currently shown, compared with the same string
        // resources that updateHomeStatus writes, so the two must stay in step. Text that matches
        // none of the three does nothing.
        topStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView tvTopStatus = rootView.findViewById(R.id.tv_home_status);
                if (tvTopStatus == null)
                    return;
                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null)
                    return;
                String title = tvTopStatus.getText().toString();
                if (title.equals(getString(R.string.home_subtitle_bluetooth_off))) {
                    activity.checkBluetooth();
                } else if (title.equals(getString(R.string.home_subtitle_location_off))) {
                    activity.checkLocation();
                } else if (title.equals(getString(R.string.home_email_not_verify))){
                    Intent intent = new Intent();
                    intent.setClass(activity, BindEmailActivity.class);
                    intent.putExtra("bind_type", 102);
                    launchIntent(intent);
                }
            }
        });

        recyclerView = rootView.findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // With no item animator, the frequent notifyItemChanged calls from signal updates redraw
        // rows in place without the default change animation.
        recyclerView.setItemAnimator(null);
        // The adapters are chained. CommonAdapter binds rows from nuts, EmptyWrapper shows the
        // add-device view when the list is empty, and the outer HeaderAndFooterWrapper is the one
        // that gets notified. No headers are added here, so indexes into nuts are used directly as
        // adapter positions.
        CommonAdapter<Nut> commonAdapter = new CommonAdapter<Nut>(getActivity(), R.layout.item_find_list, nuts) {
            @Override
            public void convert(ViewHolder holder, Nut nut, int position) {
                MyImageLoader.showNutImage((TrickCircleImageView) holder.getView(R.id.civ_list_nut_avatar), nut);

                holder.setText(R.id.tv_list_nut_name, nut.name);

                // The share icon shows only for devices the user owns, when at least one share
                // user exists.
                if (nut.isOwner) {
                    List<ShareUserInfo> shareUsers = nut.shareUsers;
                    holder.setVisible(R.id.iv_list_nut_share_mode, shareUsers != null && !shareUsers.isEmpty());
                } else {
                    holder.setVisible(R.id.iv_list_nut_share_mode, false);
                }
                // Bind item status
                bindItemStatus(holder, nut);
            }
        };
        // The listener keeps its own reference to the fragment. It accepts at most one tap per
        // second.
        commonAdapter.setOnItemClickListener(new SettingItemClick(this));
        EmptyWrapper emptyWrapper = new EmptyWrapper<>(commonAdapter);
        // Both the button and the text in the empty view lead to the same add-device flow in
        // MainActivity.
        View empty = View.inflate(getActivity(), R.layout.include_bind_find, null);
        empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        empty.findViewById(R.id.btn_add_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddDeviceScreen();
            }
        });
        empty.findViewById(R.id.tv_add_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddDeviceScreen();
            }
        });
        emptyWrapper.setEmptyView(empty);
        adapter = new HeaderAndFooterWrapper<>(emptyWrapper);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The position is an index into nuts, which matches the adapter position because the wrappers
     * add no rows of their own here.
     */
    public final void notifyItemChangedAt(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    @Override
    public void onDetach() {
        nuts.clear();
        super.onDetach();
    }

    @Override
    public void onPause() {
        unregisterActionReceiver();
        // Stop schedule scan task
        stopPeriodicScan();
        super.onPause();
        NutTrackerApplication.getInstance().getStatsApi().trackPageEnd("page_device_list");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHomeStatus();
        // Start schedule scan task
        startPeriodicScan();
        if (NutTrackerApplication.getInstance().isPushClientReady()) {
            NutTrackerApplication.getInstance().sendPendingPushMessage();
        }
        registerActionReceiver();

        NutTrackerApplication.getInstance().getStatsApi().trackPageStart("page_device_list");
    }

    @Override
    public void onStart() {
        // BLE service binding follows onStart/onStop, which is a wider span than the scan loop's
        // onResume/onPause span.
        super.onStart();
        notifyActivityStarted();
    }

    @Override
    public void onStop() {
        notifyActivityStopped();
        super.onStop();
    }

    public final void notifyActivityStarted() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.bindBleService();
        }
    }

    public final void notifyActivityStopped() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.unbindBleService();
        }
    }

    public final void registerActionReceiver() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.registerFragmentReceiver(receiver);
        }
    }

    public final void unregisterActionReceiver() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.unregisterFragmentReceiver(receiver);
        }
    }

    public final void launchIntent(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startActivityByDirection(intent);
        }
    }

    public final void startActivityWithRequest(Intent intent, int requestCode) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startActivityForResultByDirection(intent, requestCode);
        }
    }

    public final void openActivity(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startActivityWithTransition(intent);
        }
    }

    public void openAddDeviceScreen() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.onAddClick();
        }
    }

    /**
     * Does nothing for users who are not logged in. Bluetooth is checked before location, so only
     * one warning shows, and a Bluetooth-off warning wins. When both are on, the banner is hidden.
     * rootView must already exist, and both callers run after onCreateView.
     */
    public void updateHomeStatus() {
        if (!MyUserManager.getInstance().isLoggedIn()) {
            return;
        }

        int visibility = View.GONE;
        int value = R.color.c4;
        String tips = "";
        TextView tvTopStatus = rootView.findViewById(R.id.tv_home_status);
        int icon = R.drawable.ic_list_warning_location;
        if (nuts == null || nuts.isEmpty()) {

        }
        if (!GeneralUtil.isBluetoothEnabled(getActivity())) {
            tips = getString(R.string.home_subtitle_bluetooth_off);
            value = R.color.c13;
            visibility = View.VISIBLE;
            icon = R.drawable.ic_list_warning_bluetooth;
        } else if (!GeneralUtil.isLocationEnabled(getActivity())) {
            tips = getString(R.string.home_subtitle_location_off);
            value = R.color.c13;
            visibility = View.VISIBLE;
            icon = R.drawable.ic_list_warning_location;
        }

        if (visibility == View.VISIBLE) {
            rootView.findViewById(R.id.fl_home_status).setVisibility(visibility);
            rootView.findViewById(R.id.fl_home_status).setBackgroundColor(ContextCompat.getColor(getContext(), value));
            if (tips != null && !TextUtils.isEmpty(tips)) {
                tvTopStatus.setText(tips);
            }
            tvTopStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.c1));
            UIUtils.setDrawableStart(tvTopStatus, icon, true);
        } else {
            rootView.findViewById(R.id.fl_home_status).setVisibility(visibility);
        }
    }

    /**
     * Posting with no delay means the first round of status commands is queued on the next
     * main-loop pass. Any exception is printed and swallowed.
     */
    public final void startPeriodicScan() {
        try {
            handler.post(scanRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopPeriodicScan() {
        try {
            handler.removeCallbacks(scanRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        if (selectedIndex < 0 || selectedIndex >= nuts.size())
            return;

        Nut nut = nuts.get(selectedIndex);
        Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
        if (product == null || product.firmware == null)
            return;

        String tag = dialog.getTag();
        switch (tag) {
            case "dfu":
                startDfuActivity(nut);
                break;
            case "download_failed":
                DfuHelper.downloadFirmware(getActivity(), product.id, product.firmware, this);
                break;
        }
    }

    public final void startDfuActivity(Nut nut) {
        Intent intent = new Intent(getContext(), DfuActivity.class);
        intent.putExtra("nut", nut);
        openActivity(intent);
    }

    /**
     * Puts the quoted device names and the firmware version into the message. The dialog has only
     * an acknowledge button.
     */
    public final void showDfuUpdateDialog(Firmware firmware, String nutNames) {
        EasyDialog.newCancelableDialog(getActivity(), getString(R.string.dfu_title),
                getString(R.string.dmsg_dfu_update_tips, nutNames, firmware.version),
                R.string.dbtn_iknow, null).showInActivity(getActivity());
    }

    /**
     * Runs only while the preference allows it. It groups bound devices that support DFU and have
     * new firmware by productId, building a quoted name list joined with the U+3001 separator. For
     * example, devices A and B of one product give "A"、"B" with quotes. The preference is cleared
     * before any dialog shows, so the tips appear once. If no device qualifies, the preference
     * stays set.
     */
    public final void showFirmwareUpdateTips() {
        if (nuts.isEmpty() || !PrefUtils.isDeviceShowDfu(getContext()))
            return;
        SparseArray<StringBuilder> productNuts = new SparseArray<>();
        for (Nut nut : nuts) {
            if (nut.isDfuSupported() && nut.hasNewFirmware() && nut.isBound()) {
                int productId = nut.productId;
                if (productNuts.indexOfKey(productId) >= 0) {
                    StringBuilder stringBuilder = productNuts.get(productId);
                    stringBuilder.append("\u3001\"");
                    stringBuilder.append(nut.name);
                    stringBuilder.append("\"");
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("\"");
                    stringBuilder.append(nut.name);
                    stringBuilder.append("\"");
                    productNuts.put(productId, stringBuilder);
                }
            }
        }

        if (productNuts.size() > 0) {
            PrefUtils.setDeviceShowDfu(getContext(), false);
            int size = productNuts.size();
            // One dialog is shown per product group. A product without firmware data is skipped
            // silently.
            for (int i = 0; i < size; i++) {
                int productId = productNuts.keyAt(i);
                Firmware firmware = ProductDataHelper.getInstance().getProduct(productId).firmware;
                if (firmware != null) {
                    showDfuUpdateDialog(firmware, productNuts.get(productId).toString());
                }
            }
        }
    }

    public final void observeNuts(NutListViewModel viewModel) {
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. Each
        // emission clears the list and refills it. A non-empty list also asks the activity to
        // check permissions and passes the list on. After that the rows, the banner and the guide
        // are refreshed.
        if (viewModel != null) {
            viewModel.getNuts().observe(getViewLifecycleOwner(), new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> data) {
                    nuts.clear();
                    if (data != null && data.size() > 0) {
                        final MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.checkPermissions();
                            activity.batchSyncMyNutsSignalStrength(data);
                        }
                        nuts.addAll(data);
                    }
                    notifyAdapterChanged();
                    updateHomeStatus();
                    showFindListGuide(nuts);
                }
            });
        }
    }

    /**
     * Starts an asynchronous reverse geocode of the device's last position. Any exception,
     * including one from a device with no position record, is printed and swallowed, and the row
     * keeps its map prompt.
     */
    public final void resolveAddress(Nut nut) {
        try {
            PositionRecord lastPosition = nut.lastPosition;
            double lat = lastPosition.latitude;
            double lon = lastPosition.longitude;
            GeocodeClientManager.createClient(lat, lon)
                    .reGeocode(getActivity(), lat, lon, (mixAddress, retCode) -> onAddressResolved(nut, mixAddress, retCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * retCode 0 means success. The address is stamped with the position's createTime and saved per
     * deviceId. The redraw of that row then finds a matching cache entry, so it does not start
     * another lookup.
     */
    private void onAddressResolved(Nut nut, MixAddress mixAddress, int retCode) {
        if (retCode == 0) {
            mixAddress.createTime = nut.lastPosition.createTime;
            PrefAddressUtils.saveAddress(getActivity(), nut.deviceId, mixAddress);
            notifyItemChangedAt(nuts.indexOf(nut));
        }
    }

    /**
     * Returns the distance label, the distance and a U+FF5C separator, for putting in front of the
     * time. It returns an empty string when the distance is unknown.
     */
    public final String getDistanceText(Nut nut) {
        if (nut != null) {
            final String distance = nut.getDistance(getActivity());
            if (!TextUtils.isEmpty(distance)) {
                final String nutDistanceFormat = getString(R.string.nut_detail_status_distance);
                return String.format(Locale.ENGLISH, "%s %s\uff5c", nutDistanceFormat, distance);
            }
        }
        return "";
    }

    /**
     * Row status by state. For state 1, the near/far text is replaced by low battery first, then
     * by a firmware update; only these rows show the call button. Other states read a cached
     * address or start a geocode, show the position time, and are overridden by the nearby text
     * when nearby. State 2 can show the found status; every other state shows offline.
     */
    public final void bindItemStatus(ViewHolder holder, final Nut nut) {
        if (nut == null)
            return;
        String nutStatus;
        String nutDesc = "";
        String nutTime = "";
        boolean showCall = false;
        int nutDescColor = R.color.c2;
        int nutStatusIcon = R.drawable.shape_circle_gray;
        final PositionRecord lastPosition = nut.lastPosition;

        switch (nut.state) {
            case Nut.STATE_CONNECTED:
                nutStatusIcon = R.drawable.shape_circle_c8;
                nutStatus = getString(R.string.home_nut_status_online);
                nutDesc = getString(nut.isNear() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
                if (nut.isLowBattery()) {
                    nutDescColor = R.color.c15;
                    nutDesc = getString(R.string.nut_detail_status_low_power);
                } else if (nut.isDfuSupported() && nut.hasNewFirmware()) {
                    nutDescColor = R.color.c11;
                    nutDesc = getString(R.string.settings_device_firmware_update);
                } else {
                    nutDescColor = R.color.c2;
                }
                showCall = true;
                break;
            case Nut.STATE_LOST:
                if (nut.isFound(getActivity())) {
                    nutStatus = getString(R.string.nut_state_found_title);
                    nutStatusIcon = R.drawable.shape_circle_c11;
                } else {
                    nutStatus = getString(R.string.home_nut_status_offline);
                    nutStatusIcon = R.drawable.shape_circle_gray;
                }

                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);
                // The cache only counts when its recordTime equals the current position's
                // createTime, so any new position forces a new lookup.
                if (address != null && lastPosition != null && address.createTime == lastPosition.createTime) {
                    nutDesc = address.getAddressText();
                } else {
                    resolveAddress(nut);
                    nutDesc = getString(R.string.location_record_view_on_map);
                }

                if (lastPosition != null) {
                    long createTime;
                    // A createTime of 0 is shown as the current time rather than as the zero
                    // epoch.
                    if (lastPosition.createTime == 0) {
                        createTime = CalendarUtils.getCurrentTime();
                    } else {
                        createTime = lastPosition.createTime;
                    }
                    nutTime = FormatUtils.formatTime(getActivity(), createTime);
                }
                if (nut.isNearby()) {
                    nutStatus = getString(R.string.home_nut_status_nearby);
                    nutDesc = nut.getNearbyText();
                }
                break;
            default:
                nutStatus = getString(R.string.home_nut_status_offline);
                MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);
                if (mixAddress != null && lastPosition != null && mixAddress.createTime == lastPosition.createTime) {
                    nutDesc = mixAddress.getAddressText();
                } else {
                    resolveAddress(nut);
                    nutDesc = getString(R.string.location_record_view_on_map);
                }

                if (lastPosition != null) {
                    long createTime;
                    if (lastPosition.createTime == 0) {
                        createTime = System.currentTimeMillis();
                    } else {
                        createTime = nut.lastPosition.createTime;
                    }
                    nutTime = FormatUtils.formatTime(getActivity(), createTime);
                }
                if (nut.isNearby()) {
                    nutStatus = getString(R.string.home_nut_status_nearby);
                    nutDesc = nut.getNearbyText();
                }
                break;
        }

        holder.setImageResource(R.id.iv_list_nut_status, nutStatusIcon);
        holder.setText(R.id.tv_list_nut_status, nutStatus);
        holder.setText(R.id.tv_list_nut_extra_status, nutDesc);
        holder.setTextColorRes(R.id.tv_list_nut_extra_status, nutDescColor);

        // The time line is hidden when there is no position record. When a distance is known, it
        // is put in front, giving "label distance｜time".
        if (TextUtils.isEmpty(nutTime)) {
            holder.setVisible(R.id.tv_list_nut_time, false);
        } else {
            String distance = getDistanceText(nut);
            if (!TextUtils.isEmpty(distance)) {
                nutTime = distance + nutTime;
            }
            holder.setText(R.id.tv_list_nut_time, nutTime);
            holder.setVisible(R.id.tv_list_nut_time, true);
        }
        holder.setVisible(R.id.iv_list_nut_call, showCall);
        // The listener is cleared first because rows are recycled. Without this, a row reused for
        // a device that is not online could keep an older call listener.
        holder.setOnClickListener(R.id.iv_list_nut_call, null);
        if (showCall) {
            holder.setOnClickListener(R.id.iv_list_nut_call, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), FindDeviceActivity.class);
                    intent.putExtra("nut", nut);
                    openActivity(intent);
                }
            });
        }
    }

    /**
     * Shows the newbie guide only when the first device in the list is bound.
     */
    public final void showFindListGuide(List<Nut> list) {
        if (list != null && list.size() > 0) {
            Nut nut = list.get(0);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && nut.isBound()) {
                activity.showFindButtonGuide(R.layout.view_guide_find_list_find);
            }
        }
    }

    /**
     * Stores the signal strength only for a device that is not online, and stops at the first
     * match. Online devices are updated through updateRssi instead.
     */
    public void updateNearby(String deviceId, int rssi) {
        if (nuts.isEmpty()) {
            return;
        }

        final int nutIndex = nuts.size();
        for (int i = 0; i < nutIndex; i++) {
            final Nut nut = nuts.get(i);
            if (nut.deviceId.equals(deviceId)) {
                if (nut.state != Nut.STATE_CONNECTED) {
                    nut.rssi = rssi;
                    notifyItemChangedAt(i);
                }
                break;
            }
        }
    }

    /**
     * Marks the matching device online and stores its signal strength. The device is written back
     * through the activity only when its state actually changes, then its row is redrawn. The
     * firmware tips are checked after every reading.
     */
    public void updateRssi(String deviceId, int rssi) {
        if (nuts.isEmpty()) {
            return;
        }
        // Update nut rssi
        final int nutIndex = nuts.size();
        for (int i = 0; i < nutIndex; i++) {
            final Nut nut = nuts.get(i);
            if (nut.deviceId.equals(deviceId)) {
                if (nut.state != Nut.STATE_CONNECTED) {
                    nut.state = Nut.STATE_CONNECTED;
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.updateNut(nut);
                    }
                }
                nut.rssi = rssi;
                notifyItemChangedAt(i);
                break;
            }
        }
        showFirmwareUpdateTips();
    }

    /**
     * These runnables are separate from scanRunnable, so stopPeriodicScan leaves ones already
     * queued in place. Each one checks for an attached activity when it runs.
     */
    public final void  sendDelayedCommand(String deviceId, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.sendRequestWithBundle(DeviceCmdFactory.createReadRssiCommand(deviceId));
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Returns a snapshot of ids, so delayed commands refer to devices by id rather than by list
     * position, which can shift when the list is refilled.
     */
    public List<String> getNutIds() {
        List<String> ids = new ArrayList<>();
        if (nuts == null || nuts.isEmpty()) {
            return ids;
        }

        for (Nut nut : nuts) {
            ids.add(nut.deviceId);
        }
        return ids;
    }

    /**
     * Device i is delayed i*3500 ms, for example 0, 3500 and 7000 ms for three devices. This
     * spreads status requests across the interval that scanRunnable waits.
     */
    public final void scheduleCommands() {
        List<String> ids = getNutIds();
        if (ids == null || ids.isEmpty()) {
            return;
        }

        for (int i = 0; i < ids.size(); i++) {
            long delayInterval = i * 3500;
            String id = ids.get(i);
            sendDelayedCommand(id, delayInterval);
        }
    }

    /**
     * Passes the whole device list to the scan page as a parcelable extra.
     */
    public void openScanFindPage() {
        Intent intent = new Intent(getActivity(), ScanFindActivity.class);
        intent.putParcelableArrayListExtra("nuts", nuts);
        openActivity(intent);
    }

    /**
     * Inner class, so each instance belongs to one fragment. A tap is dropped when it comes within
     * 1000 ms of the last accepted one, timed by the wall clock. Long clicks are not handled.
     */
    public abstract class DebouncedItemClick implements MultiItemTypeAdapter.OnItemClickListener {
        public long lastClickTime = 0;

        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            if ((currentTimeMillis - lastClickTime) > 1000) {
                lastClickTime = currentTimeMillis;
                onDebouncedClick(view, position);
            }
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            return false;
        }

        public abstract void onDebouncedClick(View view, int position);
    }

    /**
     * Static nested class that extends an inner class. The fragment.super() call supplies the
     * enclosing fragment that DebouncedItemClick needs.
     */
    private static final class SettingItemClick extends DebouncedItemClick {

        private FindListFragment fragment;

        public SettingItemClick(FindListFragment fragment) {
            fragment.super();
            this.fragment = fragment;
        }

        @Override
        public void onDebouncedClick(View view, int position) {
            // The tapped index is stored before the settings screen opens, so dialog callbacks and
            // the result for code 100 refer to this device.
            if (position >= 0 && position < fragment.nuts.size()) {
                fragment.selectedIndex = position;
                final Nut nut = fragment.nuts.get(position);
                Intent intent = new Intent(fragment.getContext(), FindSettingActivity.class);
                intent.putExtra("nut", nut);
                fragment.startActivityWithRequest(intent, 100);
            }
        }
    }

}
