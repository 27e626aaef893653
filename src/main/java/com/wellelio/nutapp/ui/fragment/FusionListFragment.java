/*
 * Shows the home list, which puts the user's nuts and, for logged-in online users, group members
 * into one RecyclerView, with a status bar and a dismissible tips header above it. LiveData
 * observers copy the view-model lists into nuts and members. rebuildItems turns them into ListItem
 * rows keyed by device id or user id, and the adapter looks each row back up by that key when
 * binding. While resumed, a main-thread loop asks each nut in turn for a signal reading, and the
 * broadcast receiver feeds answers back through onRssiUpdate and onNearbyUpdate to redraw single
 * rows. Most navigation goes through MainActivity, so those calls do nothing once the fragment has
 * no activity.
 */
package com.wellelio.nutapp.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.MemberLocationActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.SectionedWrapper;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.ui.device.ScanDeviceActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.settings.BeginnerGuideActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberListViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class FusionListFragment extends BaseFragment implements BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public static final String TAG = FusionListFragment.class.getSimpleName();

    /**
     * Preference keys for the five header tips. The first three are tested with
     * isHomeTipsFeatureShown and set with setHomeTipsFeatureShown; the last two use the
     * notification pair isHomeTipsNotificationShown and setHomeTipsNotificationShown. showTipsIfNeeded
     * shows the first one still pending in the order permission, silent mode, alert mode,
     * notification, version.
     */
    private static final String KEY_ALERT_MODE_TIP = "tips_feature_alert_mode_1";
    private static final String KEY_PERMISSION_TIP = "tips_feature_permission_1";
    private static final String KEY_SILENT_MODE_TIP = "tips_feature_silent_mode_1";
    private static final String KEY_NOTIFICATION_TIP = "tips_notification_1";
    private static final String KEY_VERSION_TIP = "tips_version_v3.11.78";

    /**
     * Milliseconds between successive signal commands, and also the per-nut period of the refresh
     * loop. With three nuts, commands go out at 0, 3500 and 7000 ms, and the loop runs again after
     * 10500 ms.
     */
    private static final int DELAY_TIME = 3500;

    public View rootView;

    public DatabaseManager databaseManager;

    public RecyclerView recyclerView;

    /**
     * Outermost adapter, the one set on the RecyclerView. The chain built in onCreateView is
     * content adapter, then EmptyWrapper, then SectionedWrapper, then this one. Positions reported
     * by clicks therefore include header and section rows and must be mapped back before indexing
     * items.
     */
    public HeaderAndFooterWrapper<ListItem> headerFooterWrapper;

    public SectionedWrapper<ListItem> sectionedWrapper;

    /**
     * Latest nut list from NutListViewModel, cleared and refilled on every change. Rows hold only
     * device ids and look nuts up here, so binding always reads the current objects. onRssiUpdate
     * and onNearbyUpdate change rssi and state on these objects in place until the next observer
     * update replaces them.
     */
    public List<Nut> nuts = new ArrayList<>();

    /**
     * Latest member list; it is only filled when observeMembers was started, which needs a
     * logged-in user who is not in offline mode.
     */
    public List<Member> members = new ArrayList<>();

    /**
     * Rows in display order: every nut first (type 0, value deviceId), then every member (type 1,
     * value userCode). Because nuts come first, a row index below nuts.size() is also that nut's
     * index in nuts.
     */
    public List<ListItem> items = new ArrayList<>();

    /**
     * Row key for the adapter. type selects the binder (0 nut, 1 member) and value is the id
     * passed to findNutById, findMemberById and matched by indexOfItem.
     */
    public class ListItem {
        public int type;
        public String value;
    }

    /**
     * Index in items of the last clicked row, or -1 before any click. onDialogButtonClick and
     * openAlertModeFromTips read it after the click has opened another screen.
     */
    public int selectedIndex = -1;

    /**
     * Main-looper handler that runs the refresh loop and every delayed command. Because all of
     * them run on the UI thread, they can touch nuts and the adapter without locking, and
     * stopRefreshLoop can remove the loop runnable by identity.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered through MainActivity in onResume and unregistered in onPause, so signal and
     * pairing broadcasts reach this fragment only while it is resumed.
     */
    public final BroadcastReceiver receiver = new FusionReceiver(this);

    /**
     * Tips header, inflated once by ensureHeaderView and reused for every tip. addHeaderTips adds
     * it to the adapter at most once.
     */
    public View headerView;

    public static FusionListFragment newInstance() {
        return new FusionListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds only the views and the adapter chain. Data arrives later through the observers
        // started in onActivityCreated, so items is empty at this point.
        rootView = inflater.inflate(R.layout.fragment_nut_list, container, false);

        rootView.findViewById(R.id.fl_home_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's action is chosen by comparing its current text with the strings
                // refreshStatusView writes. Those texts must stay distinct, and taps on the
                // region, silence or alert-mode texts do nothing.
                TextView tvHomeStatus = rootView.findViewById(R.id.tv_home_status);
                if (tvHomeStatus != null) {

                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        String text = tvHomeStatus.getText().toString();

                        if (text.equals(getString(R.string.home_subtitle_bluetooth_off))) {
                            activity.checkBluetooth();
                        } else if (text.equals(getString(R.string.home_subtitle_location_off))) {
                            activity.checkLocation();
                        } else if (text.equals(getString(R.string.home_email_not_verify))) {
                            Intent intent = new Intent();
                            intent.setClass(activity, BindEmailActivity.class);
                            intent.putExtra("bind_type", 102);
                            startActivityByDirection(intent);
                        }
                    }
                }
            }
        });

        recyclerView = rootView.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Without an item animator, the frequent single-row redraws caused by signal updates
        // happen without change animations.
        recyclerView.setItemAnimator(null);

        MultiItemTypeAdapter multiItemTypeAdapter = new CommonAdapter<ListItem>(getActivity(), R.layout.item_nut_list, items) {
            @Override
            public void convert(ViewHolder holder, ListItem item, int position) {
                // The binders read fresh state from nuts and members on every call, so redrawing
                // one row only needs its index in items.
                switch (item.type) {
                    case 0: {
                        Nut nut = findNutById(item.value);

                        if (nut != null) {

                            bindNoticeStatus(holder, nut);
                            bindNutCard(holder, nut);
                            bindNutStatus(holder, nut);
                            bindNutMore(holder, nut);
                        }

                        break;
                    }
                    case 1: {
                        Member member = findMemberById(item.value);

                        if (member != null) {
                            bindMemberCard(holder, member);
                            bindMember(holder, member);
                        }

                        // Member rows reuse the nut row layout, so a notice line left over from a
                        // recycled nut row must be hidden here.
                        holder.getView(R.id.tv_list_nut_notice_status).setVisibility(View.GONE);

                        break;
                    }
                }
            }
        };
        multiItemTypeAdapter.setOnItemClickListener(new ItemClickListener());

        // The EmptyWrapper shows the bind-a-nut layout, whose banner opens the beginner guide and
        // whose button starts adding a device.
        EmptyWrapper emptyWrapper = new EmptyWrapper<>(multiItemTypeAdapter);

        View emptyView = View.inflate(getActivity(), R.layout.include_bind_nut, null);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        emptyView.findViewById(R.id.iv_banner).setOnClickListener(v -> openBeginnerGuide());
        emptyView.findViewById(R.id.btn_add_nut).setOnClickListener(v -> openAddNut());

        emptyWrapper.setEmptyView(emptyView);

        // Sections must wrap the empty wrapper, and the header wrapper must wrap the sections.
        // DebouncedItemClickListener undoes them in the reverse order: headers first, then
        // sections.
        sectionedWrapper = new SectionedWrapper<>(emptyWrapper);
        headerFooterWrapper = new HeaderAndFooterWrapper<>(sectionedWrapper);

        recyclerView.setAdapter(headerFooterWrapper);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Like NutListFragment, it prepares the service binding, starts the tracker service and
        // runs the automatic update check.
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.initServiceBinding();
            activity.startMonitorService();
            activity.checkAppUpdate(false);
        }

        // Nuts are always observed. Groups and members are observed only for a logged-in user who
        // is not offline, so otherwise the list holds nuts alone and no People section appears.
        observeNuts(getNutListViewModel());

        if (MyUserManager.getInstance().isLoggedIn() && !MyUserManager.getInstance().isOfflineMode()) {
            observeGroups(getGroupListViewModel());
            observeMembers(getMemberListViewModel());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used when opening NutSettingActivity from a row click or the
        // More menu. On return the list is redrawn from the current nuts and members, whatever the
        // result code.
        switch (requestCode) {
            case 100: {
                notifyListChanged();

                break;
            }
        }
    }

    @Override
    public void onDetach() {
        // Empties the nut snapshot when detaching. The nut observer refills it on the next attach.
        if (nuts != null) {
            nuts.clear();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Receiver and loop stop before super.onPause, mirroring onResume, so no commands are sent
        // and no rows are updated while the fragment is paused.
        unregisterNutReceiver();
        stopRefreshLoop();

        super.onPause();

        NutTrackerApplication.getInstance().getStatsApi().trackPageEnd("page_device_list");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bluetooth, location or silence settings may have changed while another screen was in
        // front, so the bar is recomputed before the loop posts its first run immediately.
        refreshStatusView();
        startRefreshLoop();

        if (NutTrackerApplication.getInstance().isPushClientReady()) {
            NutTrackerApplication.getInstance().sendPendingPushMessage();
        }

        registerNutReceiver();

        NutTrackerApplication.getInstance().getStatsApi().trackPageStart("page_device_list");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The device service stays bound from onStart to onStop, a wider window than the receiver
        // and refresh loop, which are tied to resume and pause.
        bindService();
    }

    @Override
    public void onStop() {
        unbindService();

        super.onStop();
    }

//----------------------------------------------------------
// Action
//----------------------------------------------------------

    // Ignores clicks that follow the previous one within a second
    public abstract class DebouncedItemClickListener implements MultiItemTypeAdapter.OnItemClickListener {
        /**
         * Time of the last accepted click in milliseconds, kept per listener instance. For
         * example, if a click was accepted at 10 000 ms, a click at 10 800 ms is dropped (800 is
         * not above 1000) and one at 11 200 ms is accepted.
         */
        public long lastClickTime = 0L;

        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

            long now = Calendar.getInstance().getTimeInMillis();

            if (now - lastClickTime > 1000) {
                lastClickTime = now;

                // First header rows are stripped, then section rows are removed, leaving an index
                // into items. onDebouncedClick still range-checks the result before using it.
                int adapterPosition = headerFooterWrapper.getRealPosition(position);
                onDebouncedClick(view, sectionedWrapper.sectionedPositionToPosition(adapterPosition));
            }
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            // Long presses are not consumed, so the list has no long-press action.
            return false;
        }

        public abstract void onDebouncedClick(View view, int position);
    }

    public class ItemClickListener extends DebouncedItemClickListener {
        @Override
        public void onDebouncedClick(View view, int position) {
            // Rejects positions that do not map to a row in items before anything reads from it.
            if (position < 0 || position >= items.size()) {
                return;
            }

            // Stored before navigating, so dialogs and tips shown later can still tell which row
            // was chosen.
            selectedIndex = position;

            ListItem listItem = items.get(position);

            switch (listItem.type) {
                case 0: {

                    Nut nut = findNutById(listItem.value);

                    if (nut != null) {
                        Intent intent = new Intent(getContext(), NutSettingActivity.class);
                        intent.putExtra("nut", nut);
                        // Uses request code 100 so that onActivityResult redraws the list on
                        // return.
                        startForResult(intent, 100);

                    }

                    break;
                }
                case 1: {
                    Member member = findMemberById(listItem.value);

                    if (member != null) {
                        Intent intent = new Intent(getContext(), MemberLocationActivity.class);
                        intent.putExtra("member", member);
                        startActivityByDirection(intent);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Static receiver that holds an explicit fragment reference and turns three broadcast actions
     * into fragment calls. A missing rssi extra arrives as 0. The nearby action only updates nuts
     * that are not online, while the rssi action also marks the nut online.
     */
    public static class FusionReceiver extends BroadcastReceiver {
        private final FusionListFragment fragment;

        public FusionReceiver(FusionListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellelio.action.fragment.update.nearby".equals(action)) {
                String deviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                fragment.onNearbyUpdate(deviceId, rssi);
            } else if ("com.wellelio.action.fragment.update.rssi".equals(action)) {
                String deviceId = intent.getStringExtra("device_id");
                int rssi = intent.getIntExtra("device_rssi", 0);
                fragment.onRssiUpdate(deviceId, rssi);
            } else if ("com.wellelio.action.fragment.pair.device".equals(action)) {
                fragment.openScanDevice();
            }
        }
    }

    // Sends a command to every nut in turn, then reschedules itself after all of them
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendDelayedCommands();

            // The period never falls below one DELAY_TIME. With no nuts the loop still wakes every
            // 3500 ms and picks up nuts added later; with four nuts it waits 14000 ms, just after
            // the last of its four commands.
            int size = 1;
            if (nuts != null && nuts.size() > 0) {
                size = nuts.size();
            }

            handler.postDelayed(refreshRunnable, size * DELAY_TIME);
        }
    };

    /**
     * Every screen opened from here goes through MainActivity. The call does nothing when the
     * fragment has no activity.
     */
    public void launchActivity(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startActivityByDirection(intent);
        }
    }

    /**
     * Looks up the address for a member position with a client chosen by its coordinates. On
     * success (errorCode 0) it stamps the address with the position time before caching it under
     * the member's device code. That stamp is what bindMember compares against, so the cache is
     * reused until the member's position time changes. On failure nothing is cached, and the next
     * bind starts another lookup.
     */
    public void reverseGeocodeMember(Member member, long createTime, double latitude, double longitude) {
        try {
            GeocodeClientManager.createClient(latitude, longitude).reGeocode(getActivity(), latitude, longitude, (address, errorCode) -> {
                if (errorCode == 0) {

                    address.createTime = createTime;

                    PrefAddressUtils.saveAddress(getActivity(), member.getDeviceCode(), address);

                    refreshItem(member.userCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reverseGeocodeNut(Nut nut) {
        try {
            PositionRecord positionRecord = nut.lastPosition;

            double latitude = positionRecord.latitude;
            double longitude = positionRecord.longitude;

            // The cached address gets nut.positionRecord.createTime, read when the callback runs,
            // and bindNutStatus compares against that same field. Entries are keyed by deviceId,
            // and refreshItem is then given the nut's uuid.
            GeocodeClientManager.createClient(latitude, longitude).reGeocode(getActivity(), latitude, longitude, (address, errorCode) -> {
                if (errorCode == 0) {

                    address.createTime = nut.lastPosition.createTime;

                    PrefAddressUtils.saveAddress(getActivity(), nut.deviceId, address);

                    refreshItem(nut.deviceId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spreads the signal commands so that nut i is queried at i × DELAY_TIME. For example, ids [a,
     * b, c] are sent at 0, 3500 and 7000 ms, so the device service never gets them all at once.
     */
    public void sendDelayedCommands() {
        List<String> deviceIds = collectNutIds();

        if (deviceIds == null || deviceIds.isEmpty()) {
            return;
        }

        final int count = deviceIds.size();

        for (int i = 0; i < count; i++) {
            String deviceId = deviceIds.get(i);
            long delay = i * DELAY_TIME;
            scheduleCommand(deviceId, delay);
        }
    }

    /**
     * Posts the loop without delay. onPause removes it again, so each resume starts exactly one
     * loop.
     */
    public void startRefreshLoop() {
        try {
            handler.post(refreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the loop runnable. Command runnables already posted by scheduleCommand are
     * separate objects and still run; each of them checks getActivity first.
     */
    public void stopRefreshLoop() {
        try {
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNutReceiver() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.registerFragmentReceiver(receiver);
        }
    }

    public void unregisterNutReceiver() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.unregisterFragmentReceiver(receiver);
        }
    }

    /**
     * Drops every header view, which here is only the tips header, and redraws. The next pending
     * tip is not shown until showTipsIfNeeded runs again on the next nut list change.
     */
    public void notifyHeaderChanged() {
        if (headerFooterWrapper != null) {
            headerFooterWrapper.removeAllHeaderViews();

            notifyListChanged();
        }
    }

    /**
     * showTipsIfNeeded runs on every nut update, so this check keeps the same header from being
     * added twice. The redraw happens only when the header was actually added.
     */
    public void addHeaderTips() {
        if (headerFooterWrapper != null) {
            if (!headerFooterWrapper.hasHeaderView(headerView)) {
                headerFooterWrapper.addHeaderView(headerView);
                notifyListChanged();
            }
        }
    }

    /**
     * Clears sections without notifying the adapter. rebuildItems redraws right after
     * updateSections, so the cleared state becomes visible.
     */
    public void notifySectionChanged() {
        if (sectionedWrapper != null) {
            sectionedWrapper.clearSections();
        }
    }

    /**
     * Finds the row by its id value. Nothing happens when no row holds that value or the adapter
     * chain is not built yet.
     */
    public void refreshItem(String value) {
        int index = indexOfItem(value);
        if (index >= 0) {

            if (headerFooterWrapper != null && sectionedWrapper != null) {
                int count = headerFooterWrapper.getItemCount();
                for (int position = 0; position < count; position++) {
                    int adapterPosition = headerFooterWrapper.getRealPosition(position);
                    if (sectionedWrapper.sectionedPositionToPosition(adapterPosition) == index) {
                        headerFooterWrapper.notifyItemChanged(position);
                        break;
                    }
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyListChanged() {
        if (headerFooterWrapper != null) {
            headerFooterWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Sets the avatar, the name and the mode icons for a nut row. The avatar trick type follows
     * state: state 1 gives 6, state 2 together with isLost gives 5, state 0 gives 7 when nearby
     * and 4 otherwise, and any other case gives 4. Mode icons are built only for owned nuts.
     */
    public void bindNutCard(ViewHolder holder, Nut nut) {
        if (holder == null || nut == null) {
            return;
        }

        TrickCircleImageView imageView = holder.getView(R.id.civ_list_nut_avatar);
        MyImageLoader.showNutImage(imageView, nut);

        if (nut.state == Nut.STATE_CONNECTED) {
            imageView.setTrickType(6);
        } else if (nut.state == Nut.STATE_LOST && nut.isLost(getActivity())) {
            imageView.setTrickType(5);
        } else if (nut.state == Nut.STATE_DISCONNECTED) {

            if (nut.isNearby()) {
                imageView.setTrickType(7);
            } else {
                imageView.setTrickType(4);
            }
        } else {
            imageView.setTrickType(4);
        }

        holder.setText(R.id.tv_list_nut_name, nut.name);

        if (nut.isOwner) {
            List<Integer> icons = new ArrayList<>();

            boolean share = nut.shareUsers != null && !nut.shareUsers.isEmpty();

            // Mute takes priority over alert icons. With alerts on, phone and nut icons appear
            // individually; if neither is on, a single generic alert icon appears instead. For
            // example, an owned, unmuted, shared nut with both alerts on fills all three slots:
            // phone, nut, share.
            if (nut.isMuted()) {
                icons.add(R.drawable.ic_list_mute);
            } else if (nut.isAlertEnabled()) {

                if (nut.isPhoneAlertEnabled() || nut.isNutAlertEnabled()) {
                    if (nut.isPhoneAlertEnabled()) {
                        icons.add(R.drawable.ic_list_alert_mode_phone);
                    }

                    if (nut.isNutAlertEnabled()) {
                        icons.add(R.drawable.ic_list_alert_mode_nut);
                    }
                } else {
                    icons.add(R.drawable.ic_list_alert_mode);
                }
            }

            if (share) {
                icons.add(R.drawable.ic_list_share);
            }

            bindModeIcons(holder, icons);
        } else {
            bindModeIcons(holder, null);
        }
    }

    /**
     * The menu depends on ownership at bind time. The listener keeps the Nut object it was bound
     * with until the row is bound again.
     */
    public void bindNutMore(ViewHolder holder, Nut nutItem) {
        if (holder == null || nutItem == null) {
            return;
        }

        holder.setVisible(R.id.iv_list_nut_more, true);
        holder.setOnClickListener(R.id.iv_list_nut_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (nutItem.isOwner) {

                    showNutMenu(view, nutItem);
                } else {

                    showSharedNutMenu(view, nutItem);
                }
            }
        });
    }

    /**
     * Decides the one notice line shown above a nut row. For an online nut (state 1), low power
     * takes priority over an available firmware update. A nut the user does not own always shows
     * the shared notice, replacing either of those. For example, an online, low-power, shared nut
     * shows "shared".
     */
    public void bindNoticeStatus(ViewHolder holder, Nut nut) {
        if (holder == null || nut == null) {
            return;
        }

        int icon = 0;
        int textId = 0;
        int visibility = View.GONE;

        if (nut.state == Nut.STATE_CONNECTED) {

            if (nut.isLowPower()) {
                icon = R.drawable.ic_list_notice_low_power;
                textId = R.string.nut_detail_status_low_power;
                visibility = View.VISIBLE;
            } else if (nut.hasFirmwareInfo() && nut.hasNewFirmware()) {
                icon = R.drawable.ic_list_notice_update;
                textId = R.string.settings_device_firmware_update;
                visibility = View.VISIBLE;
            }
        }

        if (!nut.isOwner) {
            icon = R.drawable.ic_list_notice_shared;
            textId = R.string.nut_detail_status_share;
            visibility = View.VISIBLE;
        }

        TextView tvStatus = holder.getView(R.id.tv_list_nut_notice_status);

        // The text and icon are only written when visible. Hidden rows keep stale text, which is
        // harmless while the line is GONE.
        if (visibility == View.VISIBLE) {
            tvStatus.setText(textId);

            UIUtils.setDrawableStart(tvStatus, icon, true);
        }

        tvStatus.setVisibility(visibility);
    }

    /**
     * Fills the two status lines of a nut row and the find button. State 1 shows online with
     * distance and the current time with "with you", and only this state enables find. State 2 and
     * all other states show the position time plus a cached address or a "view on map"
     * placeholder, the latter starting a reverse-geocode lookup whose callback redraws later.
     * Every bind without a matching cache entry starts another lookup.
     */
    public void bindNutStatus(ViewHolder holder, Nut nut) {
        if (holder == null || nut == null) {
            return;
        }

        String status = "";
        String time = "";
        boolean showFind = false;

        PositionRecord positionRecord = nut.lastPosition;

        if (nut.state == Nut.STATE_CONNECTED) {

            status = getString(R.string.home_nut_status_online) + "\uff5c" +
                    getString(R.string.nut_detail_status_distance) + " " + nut.getDistanceText();

            time = FormatUtils.formatTime(getActivity(), CalendarUtils.currentTimeSeconds()) +
                    "\uff5c" +
                    getString(R.string.home_nut_status_withyou);

            showFind = true;
        } else if (nut.state != Nut.STATE_LOST) {
            StringBuilder buffer = new StringBuilder();
            long createTime = positionRecord.createTime;

            // A record time of 0 is displayed as now. The cache comparison further down still uses
            // the raw positionRecord.createTime, not this replaced value.
            if (createTime == 0) {
                createTime = CalendarUtils.currentTimeSeconds();
            }

            if (nut.isNearby()) {
                buffer.append(getString(R.string.home_nut_status_nearby));

                buffer.append("\uff5c");

                buffer.append(getString(R.string.nut_detail_status_distance));
                buffer.append(" ").append(nut.getDistanceText());

                status = buffer.toString();

                buffer = new StringBuilder();

                DeviceStatus deviceStatus = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);

                // disconnectedTime is divided by 1000 to compare in the same unit as createTime, and
                // "last seen" is prefixed when the gap exceeds an hour. For example, 9 000 000 /
                // 1000 = 9000, and 9000 − 5000 = 4000, which is more than 3600, so the prefix
                // appears.
                if (deviceStatus != null && deviceStatus.disconnectedTime > 0 &&
                        (deviceStatus.disconnectedTime / 1000 - createTime) > 3600L) {
                    buffer.append(getString(R.string.nut_detail_status_last_seen));

                    buffer.append(" ");
                }

                buffer.append(FormatUtils.formatTime(getActivity(), createTime));

                buffer.append("\uff5c");

                MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);

                // Uses the cached address only when it was stamped with this exact record time.
                // Any newer record falls through to a fresh lookup and the placeholder text.
                if (address != null && address.createTime == positionRecord.createTime) {
                    buffer.append(address.getDisplayAddress());
                } else {
                    reverseGeocodeNut(nut);
                    buffer.append(getString(R.string.location_record_view_on_map));
                }

                time = buffer.toString();
            } else {
                buffer.append(getString(R.string.home_nut_status_offline));

                buffer.append("\uff5c");

                // For an offline nut, the distance text comes from getDistanceToPhone. When it is
                // empty, the "address unavailable" text replaces the distance.
                String address = nut.getDistanceToPhone(getActivity());

                if (TextUtils.isEmpty(address)) {
                    buffer.append(getString(R.string.global_address_unavailable));
                } else {
                    buffer.append(getString(R.string.nut_detail_status_distance));
                    buffer.append(" ").append(address);
                }

                status = buffer.toString();

                buffer = new StringBuilder();

                DeviceStatus deviceStatus = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);

                // Same rule as the nearby branch above: "last seen" is prefixed only when the
                // stored device status is more than 3600 seconds newer than the record time.
                if (deviceStatus != null && deviceStatus.disconnectedTime > 0 &&
                        (deviceStatus.disconnectedTime / 1000 - createTime) > 3600L) {
                    buffer.append(getString(R.string.nut_detail_status_last_seen));
                    buffer.append(" ");
                }

                buffer.append(FormatUtils.formatTime(getActivity(), createTime));

                buffer.append("\uff5c");

                MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);

                if (mixAddress != null && mixAddress.createTime == positionRecord.createTime) {
                    buffer.append(mixAddress.getDisplayAddress());
                } else {
                    reverseGeocodeNut(nut);

                    buffer.append(getString(R.string.location_record_view_on_map));
                }

                time = buffer.toString();
            }

        } else {
            StringBuilder buffer = new StringBuilder();
            long createTime = positionRecord.createTime;

            if (createTime == 0) {
                createTime = CalendarUtils.currentTimeSeconds();
            }

            // In the state 2 branch, nearby takes priority over isLost, and isLost over plain
            // offline. Unlike the other branch, the time line here never gets the "last seen"
            // prefix.
            if (nut.isNearby()) {
                buffer.append(getString(R.string.home_nut_status_nearby));

                buffer.append("\uff5c");

                buffer.append(getString(R.string.nut_detail_status_distance));
                buffer.append(" ").append(nut.getDistanceText());

                status = buffer.toString();
            } else if (nut.isLost(getActivity())) {
                buffer.append(getString(R.string.nut_state_found_title));

                buffer.append("\uff5c");

                String address = nut.getDistanceToPhone(getActivity());

                if (TextUtils.isEmpty(address)) {
                    buffer.append(getString(R.string.global_address_unavailable));
                } else {
                    buffer.append(getString(R.string.nut_detail_status_distance));
                    buffer.append(" ").append(address);
                }

                status = buffer.toString();
            } else {
                buffer.append(getString(R.string.home_nut_status_offline));

                buffer.append("\uff5c");

                String address = nut.getDistanceToPhone(getActivity());

                if (TextUtils.isEmpty(address)) {
                    buffer.append(getString(R.string.global_address_unavailable));
                } else {
                    buffer.append(getString(R.string.nut_detail_status_distance));
                    buffer.append(" ").append(address);
                }

                status = buffer.toString();
            }

            buffer = new StringBuilder();
            buffer.append(FormatUtils.formatTime(getActivity(), createTime));

            buffer.append("\uff5c");

            MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);

            if (mixAddress != null && mixAddress.createTime == positionRecord.createTime) {
                buffer.append(mixAddress.getDisplayAddress());
            } else {
                reverseGeocodeNut(nut);

                buffer.append(getString(R.string.location_record_view_on_map));
            }

            time = buffer.toString();
        }

        holder.setText(R.id.tv_list_nut_status, status);
        holder.setText(R.id.tv_list_nut_time, time);
        holder.setVisible(R.id.iv_list_nut_find, showFind);
        // The listener is cleared first because holders are recycled. A row that no longer allows
        // find must not keep the previous nut's listener.
        holder.setOnClickListener(R.id.iv_list_nut_find, null);

        if (showFind) {
            holder.setOnClickListener(R.id.iv_list_nut_find, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), FindDeviceActivity.class);
                    intent.putExtra("nut", nut);
                    launchActivity(intent);
                }
            });
        }
    }

    /**
     * Member avatars always use trick type 4. One warning icon appears only when the member
     * has not enabled location on its device. Otherwise an empty list is passed, which
     * still clears icons left over from a recycled nut row.
     */
    public void bindMemberCard(ViewHolder holder, Member member) {
        if (holder == null || member == null) {
            return;
        }

        TrickCircleImageView imageView = holder.getView(R.id.civ_list_nut_avatar);
        MyImageLoader.showMemberHead(imageView, member);
        imageView.setTrickType(4);

        holder.setText(R.id.tv_list_nut_name, member.getDisplayName(getActivity()));

        List<Integer> icons = new ArrayList<>();

        if (!member.isLocationEnabled()) {
            icons.add(R.drawable.img_list_toast_warn2);
        }

        bindModeIcons(holder, icons);
    }

    public void bindMember(ViewHolder holder, Member member) {
        if (holder == null || member == null) {
            return;
        }

        String status = "";
        String time = "";

        // With no known position both lines stay empty. Otherwise the first line is the distance
        // and the second is the position time plus a cached or requested address, using the same
        // timestamp-match rule as nut rows.
        Position position = member.getPosition(getActivity());

        if (position != null) {
            StringBuilder buffer = new StringBuilder();

            String address = member.getDistanceText(getActivity());

            if (TextUtils.isEmpty(address)) {
                buffer.append(getString(R.string.global_address_unavailable));
            } else {
                buffer.append(getString(R.string.nut_detail_status_distance));
                buffer.append(" ").append(address);
            }

            status = buffer.toString();

            buffer = new StringBuilder();
            buffer.append(FormatUtils.formatTime(getActivity(), position.time));

            buffer.append("\uff5c");

            MixAddress mixAddress = PrefAddressUtils.getAddress(getActivity(), member.getDeviceCode());

            if (mixAddress != null && mixAddress.createTime == position.time) {
                buffer.append(mixAddress.getDisplayAddress());
            } else {
                reverseGeocodeMember(member, position.time, position.latitude, position.longitude);

                buffer.append(getString(R.string.location_record_view_on_map));
            }

            time = buffer.toString();
        }

        holder.setText(R.id.tv_list_nut_status, status);
        holder.setText(R.id.tv_list_nut_time, time);
        // Member rows have no More menu or find action, so buttons left visible from recycled nut
        // rows are hidden.
        holder.setVisible(R.id.iv_list_nut_more, false);
        holder.setVisible(R.id.iv_list_nut_find, false);
    }

    /**
     * Hides all three icon slots first, then fills them in list order. Entries beyond the third
     * are ignored, and a null or empty list leaves all three hidden.
     */
    public void bindModeIcons(ViewHolder holder, List<Integer> icons) {
        if (holder == null) {
            return;
        }

        holder.setVisible(R.id.iv_list_nut_mode_status_1, false);
        holder.setVisible(R.id.iv_list_nut_mode_status_2, false);
        holder.setVisible(R.id.iv_list_nut_mode_status_3, false);

        if (icons != null && !icons.isEmpty()) {
            int size = icons.size();

            for (int i = 0; i < size; i++) {
                switch (i) {
                    case 0: {
                        holder.setImageResource(R.id.iv_list_nut_mode_status_1, icons.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_1, true);
                        break;
                    }
                    case 1: {
                        holder.setImageResource(R.id.iv_list_nut_mode_status_2, icons.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_2, true);
                        break;
                    }
                    case 2: {
                        holder.setImageResource(R.id.iv_list_nut_mode_status_3, icons.get(i));
                        holder.setVisible(R.id.iv_list_nut_mode_status_3, true);
                        break;
                    }
                }
            }
        }
    }

    public SectionedWrapper.Section createSection(int position, String title) {
        return new SectionedWrapper.Section(position, title, R.layout.item_section_nut_list, R.id.tv_section_text);
    }

    /**
     * A section is added only when its position is non-negative and its title is non-empty. For
     * example, (-1, "", 0, people) yields just a People section at index 0.
     */
    public void setSections(int nutPosition, String nutTitle, int memberPosition, String memberTitle) {
        List<SectionedWrapper.Section> sections = new ArrayList<>();

        if (nutPosition >= 0 && !TextUtils.isEmpty(nutTitle)) {
            sections.add(createSection(nutPosition, nutTitle));
        }

        if (memberPosition >= 0 && !TextUtils.isEmpty(memberTitle)) {
            sections.add(createSection(memberPosition, memberTitle));
        }

        SectionedWrapper.Section[] sectionArray = new SectionedWrapper.Section[sections.size()];

        if (sectionedWrapper != null) {
            sectionedWrapper.setSections(sections.toArray(sectionArray));
        }
    }

    public void updateSections() {
        boolean hasNuts = nuts != null && !nuts.isEmpty();
        boolean hasMembers = members != null && !members.isEmpty();

        // Section positions are indexes in items, where members start right after the nuts. For
        // example, 2 nuts and 3 members give Device at 0 and People at 2. With no rows at all, the
        // sections are cleared.
        if (hasNuts && hasMembers) {
            setSections(0, getString(R.string.global_device), nuts.size(), getString(R.string.global_people));
        } else if (hasNuts) {
            setSections(0, getString(R.string.global_device), -1, "");
        } else if (hasMembers) {
            setSections(-1, "", 0, getString(R.string.global_people));
        } else {
            notifySectionChanged();
        }
    }

    /**
     * Returns the index of the first row whose value equals the given id, or -1 for an empty id,
     * an empty list or no match. indexOf finds that same row again because ListItem keeps Object
     * identity equality.
     */
    public int indexOfItem(String value) {
        if (!TextUtils.isEmpty(value) && items != null && !items.isEmpty()) {

            for (ListItem item : items) {
                if (!TextUtils.isEmpty(item.value) && item.value.equals(value)) {
                    return items.indexOf(item);
                }
            }

            return -1;
        } else {
            Timber.d("indexOfFusionList fail, parameter is invalid");
            return -1;
        }
    }

    /**
     * Only the first nut is checked. The guide layer is shown when that nut is trackable.
     */
    public void checkNearbyGuide(List<Nut> nuts) {
        if (nuts != null && nuts.size() > 0) {
            Nut nut = nuts.get(0);

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (nut.isTrackable()) {
                    activity.showFindButtonGuide(R.layout.view_guide_nut_list_find);
                }
            }
        }
    }

    /**
     * Asks the service, through MainActivity, to sync the members when the first group has a
     * non-empty id, and to sync the group list when the list is null or empty. A first group
     * without an id does nothing, and all updates are ignored while logged out.
     */
    public void observeGroups(GroupListViewModel viewModel) {
        if (viewModel != null) {
            viewModel.getGroups().observe(getViewLifecycleOwner(), new Observer<List<Group>>() {
                @Override
                public void onChanged(List<Group> groups) {

                    if (MyUserManager.getInstance().isLoggedIn()) {

                        if (groups != null && groups.size() > 0) {
                            Group group = groups.get(0);

                            if (group != null && !TextUtils.isEmpty(group.groupCode)) {

                                MainActivity activity = (MainActivity) getActivity();
                                if (activity != null) {
                                    activity.broadcastSyncMember();
                                }
                            }

                        } else {

                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null) {
                                activity.sendSyncGroupBroadcast();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the member snapshot and rebuilds every row. checkPermissions runs only for a
     * non-empty list, and the status bar is recomputed either way.
     */
    public void observeMembers(MemberListViewModel viewModel) {
        if (viewModel != null) {
            viewModel.getMembers().observe(getViewLifecycleOwner(), new Observer<List<Member>>() {
                @Override
                public void onChanged(@Nullable List<Member> members) {

                    FusionListFragment.this.members.clear();

                    if (members != null && members.size() > 0) {
                        MainActivity activity = (MainActivity) getActivity();

                        if (activity != null) {
                            activity.checkPermissions();
                        }

                        FusionListFragment.this.members.addAll(members);
                    }

                    rebuildItems();

                    refreshStatusView();
                }
            });
        }
    }

    /**
     * Replaces the nut snapshot, hands the list to MainActivity, and rebuilds the rows. The nearby
     * guide is only considered when showTipsIfNeeded showed no tip, so a pending tip always comes
     * before the guide.
     */
    public void observeNuts(NutListViewModel viewModel) {
        if (viewModel != null) {
            viewModel.getNuts().observe(getViewLifecycleOwner(), new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nuts) {

                    FusionListFragment.this.nuts.clear();

                    if (nuts != null && nuts.size() > 0) {
                        MainActivity activity = (MainActivity) getActivity();

                        if (activity != null) {
                            activity.checkPermissions();

                            activity.batchSyncMyNutsSignalStrength(nuts);
                        }

                        FusionListFragment.this.nuts.addAll(nuts);

                        if (!showTipsIfNeeded()) {
                            checkNearbyGuide(FusionListFragment.this.nuts);
                        }
                    }

                    rebuildItems();

                    refreshStatusView();
                }
            });
        }
    }

    public void bindService() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.bindBleService();
        }
    }

    public void unbindService() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.unbindBleService();
        }
    }

    public void openDfu(Nut nut) {
        Intent intent = new Intent(getContext(), DfuActivity.class);
        intent.putExtra("nut", nut);
        launchActivity(intent);
    }

    public void openScanDevice() {
        Intent intent = new Intent(getActivity(), ScanDeviceActivity.class);
        // Passes a copy of the current nut list, so later observer updates do not change what the
        // scan screen received.
        intent.putParcelableArrayListExtra("nuts", new ArrayList<>(nuts));
        launchActivity(intent);
    }

    /**
     * Public accessors for the tip preference keys. Screens opened from a tip get these keys to
     * match what this fragment reads.
     */
    public static String alertModeTipKey() {
        return KEY_ALERT_MODE_TIP;
    }

    public static String permissionTipKey() {
        return KEY_PERMISSION_TIP;
    }

    public static String silentModeTipKey() {
        return KEY_SILENT_MODE_TIP;
    }

    public static String notificationTipKey() {
        return KEY_NOTIFICATION_TIP;
    }

    public static String versionTipKey() {
        return KEY_VERSION_TIP;
    }

    public void openBeginnerGuide() {
        startActivityByDirection(new Intent(getActivity(), BeginnerGuideActivity.class));
    }

    public void openAddNut() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.addDevice();
        }
    }

    public void openSilentMode() {
        Intent intent = new Intent(getActivity(), SilentModeSettingsActivity.class);
        // The home_tips extra lets the opened settings screen know it was reached from a header
        // tip.
        intent.putExtra("home_tips", true);
        startActivityByDirection(intent);
    }

    public void openAlertModeFromTips() {
        if (nuts != null && !nuts.isEmpty()) {

            // selectedIndex is an index into items, but here it indexes nuts. Because nuts come
            // first, a clicked nut row maps to the same nut. A member row or no click falls back
            // to the first nut; for example, 2 nuts with selectedIndex 3 resets it to 0.
            if (selectedIndex < 0 || selectedIndex >= nuts.size()) {
                selectedIndex = 0;
            }

            Nut nut = nuts.get(selectedIndex);
            if (nut != null) {
                Intent intent = new Intent(getActivity(), AlertModeSettingActivity.class);
                intent.putExtra("nut", nut);
                intent.putExtra("home_tips", true);
                startActivityByDirection(intent);
            }
        }
    }

    public void openPermissionStatus() {
        Intent intent = new Intent(getActivity(), PermissionStatusActivity.class);
        intent.putExtra("home_tips", true);
        startActivityByDirection(intent);
    }

    /**
     * Menu for owned nuts, offering location records, alert mode, about and settings. Settings
     * uses request code 100 so that the list redraws on return.
     */
    public void showNutMenu(View anchor, Nut nut) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor, Gravity.END, 0, R.style.ListPopupMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_location_record: {
                        Intent locations = new Intent(getActivity(), MapLocationActivity.class);
                        locations.putExtra("nut", nut);
                        startActivityByDirection(locations);
                        return true;
                    }
                    case R.id.action_more_alert_mode: {
                        Intent alertMode = new Intent(getActivity(), AlertModeSettingActivity.class);
                        alertMode.putExtra("nut", nut);
                        startActivityByDirection(alertMode);
                        return true;
                    }
                    case R.id.action_more_about_nut: {
                        Intent aboutNut = new Intent(getActivity(), AboutNutActivity.class);
                        aboutNut.putExtra("nut", nut);
                        startActivityByDirection(aboutNut);
                        return true;
                    }
                    case R.id.action_more_more: {
                        Intent intent = new Intent(getActivity(), NutSettingActivity.class);
                        intent.putExtra("nut", nut);
                        startForResult(intent, 100);
                        return true;
                    }
                }
                return false;
            }
        });
        popup.inflate(R.menu.menu_list_more);
        popup.show();
    }

    /**
     * Same as the owner menu but without the alert-mode entry, since shared nuts cannot change it
     * here.
     */
    public void showSharedNutMenu(View anchor, Nut nut) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor, Gravity.END, 0, R.style.ListPopupMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more_location_record: {
                        Intent locations = new Intent(getActivity(), MapLocationActivity.class);
                        locations.putExtra("nut", nut);
                        startActivityByDirection(locations);
                        return true;
                    }
                    case R.id.action_more_about_nut: {
                        Intent aboutNut = new Intent(getActivity(), AboutNutActivity.class);
                        aboutNut.putExtra("nut", nut);
                        startActivityByDirection(aboutNut);
                        return true;
                    }
                    case R.id.action_more_more: {
                        Intent intent = new Intent(getActivity(), NutSettingActivity.class);
                        intent.putExtra("nut", nut);
                        startForResult(intent, 100);
                        return true;
                    }
                }
                return false;
            }
        });
        popup.inflate(R.menu.menu_list_shared_more);
        popup.show();
    }

    public void openReleaseNote() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            // The release-note asset follows the locale: the Chinese file for a Chinese locale,
            // the English file otherwise.
            String language = "releaseNoteEN.md";

            if (GeneralUtil.isChineseLocale(activity)) {
                language = "releaseNoteCN.md";
            }

            Intent intent = new Intent(activity, MarkdownActivity.class);
            intent.putExtra("title_name", getString(R.string.about_list_release_note));
            intent.putExtra("asset_res_name", language);
            startActivityByDirection(intent);
        }
    }

    /**
     * Posts one signal command for one device after delayMillis. The activity is read when the
     * command runs, not when it is scheduled, so a command due after the fragment loses its
     * activity is dropped.
     */
    public void scheduleCommand(String deviceId, long delayMillis) {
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
     * Informational dialog with a single button and no listener. nutName can hold several quoted
     * names joined by checkFirmwareUpdates.
     */
    public void showFirmwareUpdateDialog(Firmware firmware, String nutName) {
        EasyDialog.newCancelableDialog(getActivity(), getString(R.string.dfu_title),
                getString(R.string.dmsg_dfu_update_tips, nutName, firmware.version),
                R.string.dbtn_iknow, null).showInActivity(getActivity());
    }

    /**
     * Linear search by deviceId. It returns null (and logs) for an empty id, an empty list or no
     * match, and callers skip the row in that case.
     */
    public Nut findNutById(String nutId) {
        if (TextUtils.isEmpty(nutId) || nuts == null || nuts.isEmpty()) {
            Timber.d("findDeviceForNutList fail, parameter is invalid");
            return null;
        }

        for (Nut nut : nuts) {
            if (!TextUtils.isEmpty(nut.deviceId) && nut.deviceId.equals(nutId)) {
                return nut;
            }
        }

        Timber.d("findDeviceForNutList fail, nut not exist");

        return null;
    }

    /**
     * Linear search by userCode with the same null-and-log behavior as findNutById.
     */
    public Member findMemberById(String memberId) {
        if (TextUtils.isEmpty(memberId) || members == null || members.isEmpty()) {
            Timber.d("findMemberForNutList fail, parameter is invalid");
            return null;
        }

        for (Member member : members) {
            if (!TextUtils.isEmpty(member.userCode) && member.userCode.equals(memberId)) {
                return member;
            }
        }

        Timber.d("findMemberForNutList fail, member not exist");

        return null;
    }

    /**
     * Inflates the tips header once. Layout params are only set when its root is a FrameLayout;
     * showTipsIfNeeded casts it to FrameLayout, and a failed cast ends in its catch block, which
     * returns false.
     */
    public void ensureHeaderView() {
        if (headerView == null) {
            headerView = View.inflate(getActivity(), R.layout.view_header_home_tips, null);

            if (headerView instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                headerView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Shows at most one header tip, the first still pending in the order permission, silent mode,
     * alert mode, WeChat mini-program (China target only), release note. Returns true only when a
     * tip header was shown, which callers use to skip the nearby guide. When nothing is pending,
     * bg becomes 0, the header is removed and false is returned.
     */
    public boolean showTipsIfNeeded() {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return false;
        }

        int icon = 0;
        int bg = R.drawable.bg_tips_notification_header;
        int visibility = View.GONE;

        final String title;
        String description;

        if (!PrefUtils.isHomeTipsFeatureShown(activity, permissionTipKey())) {
            title = getString(R.string.permission_setting_title);
            description = getString(R.string.permission_status_background_desc);
            visibility = View.VISIBLE;

            bg = R.drawable.bg_tips_feature_header;
            icon = R.drawable.ic_list_tips_feature;
        } else if (!PrefUtils.isHomeTipsFeatureShown(activity, silentModeTipKey())) {
            title = getString(R.string.silent_mode_setting_title);
            description = getString(R.string.silence_tips);
            visibility = View.VISIBLE;

            bg = R.drawable.bg_tips_feature_header;
            icon = R.drawable.ic_list_tips_feature;
        } else if (!PrefUtils.isHomeTipsFeatureShown(activity, alertModeTipKey())) {
            title = getString(R.string.settings_tab_text_mode_tracker);
            description = getString(R.string.settings_tracker_mode_tips);
            visibility = View.VISIBLE;

            bg = R.drawable.bg_tips_feature_header;
            icon = R.drawable.ic_list_tips_feature;
        } else if (!PrefUtils.isHomeTipsNotificationShown(activity, notificationTipKey()) && TargetUtils.isChinaTarget(activity)) {
            title = getString(R.string.about_list_wechat_miniprogram);
            description = getString(R.string.wechat_miniprogram_tips);
            visibility = View.VISIBLE;

            icon = R.drawable.ic_list_tips_notification;
        } else if (!PrefUtils.isHomeTipsNotificationShown(activity, versionTipKey())) {
            title = getString(R.string.about_list_release_note);
            description = String.format("%s v%s %s", getString(R.string.app_name), GeneralUtil.getVersionName(), title);
            visibility = View.VISIBLE;

            icon = R.drawable.ic_list_tips_version;
        } else {
            title = "";
            description = "";
            bg = 0;
        }

        try {
            // All five tips set an icon, and the last two keep the default notification
            // background, so the only path that removes the header is the final else, where bg is
            // 0.
            if (visibility != View.GONE && bg != 0 && icon != 0) {
                ensureHeaderView();

                Drawable drawable = ContextCompat.getDrawable(activity, bg);

                showTips((FrameLayout) headerView, drawable, icon, title, description, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tip is identified by comparing its title with each title string, so
                        // those titles must stay distinct. Close only marks the tip done; go also
                        // opens the matching screen. Both then remove the header.
                        if (title.equals(getString(R.string.permission_setting_title))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, permissionTipKey());
                        } else if (title.equals(getString(R.string.silent_mode_setting_title))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, silentModeTipKey());
                        } else if (title.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, alertModeTipKey());
                        } else if (title.equals(getString(R.string.about_list_wechat_miniprogram))) {
                            PrefUtils.setHomeTipsNotificationShown(activity, notificationTipKey());
                        } else if (title.equals(getString(R.string.about_list_release_note))) {
                            PrefUtils.setHomeTipsNotificationShown(activity, versionTipKey());
                        }

                        notifyHeaderChanged();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (title.equals(getString(R.string.permission_setting_title))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, permissionTipKey());
                            openPermissionStatus();
                        } else if (title.equals(getString(R.string.silent_mode_setting_title))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, silentModeTipKey());
                            MyUserManager.getInstance().setEntrySource(getString(R.string.more_list_silence_time));
                            openSilentMode();
                        } else if (title.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                            PrefUtils.setHomeTipsFeatureShown(activity, alertModeTipKey());
                            openAlertModeFromTips();
                        } else if (title.equals(getString(R.string.about_list_wechat_miniprogram))) {
                            PrefUtils.setHomeTipsNotificationShown(activity, notificationTipKey());
                            WechatShareUtils.openMiniProgram(activity, WechatShareUtils.MINI_PROGRAM_ID);
                        } else if (title.equals(getString(R.string.about_list_release_note))) {
                            PrefUtils.setHomeTipsNotificationShown(activity, versionTipKey());
                            openReleaseNote();
                        }

                        notifyHeaderChanged();
                    }
                });

                addHeaderTips();

                return true;
            } else {
                notifyHeaderChanged();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

// ----------------------------------------------------------
// Fusion Update
// ----------------------------------------------------------

    public void onNearbyUpdate(String deviceId, int rssi) {
        // Only nuts that are not online (state != 1) take the nearby reading. Only rssi changes,
        // and state is left as it is. The loop stops at the first matching deviceId.
        if (nuts.isEmpty()) {
            return;
        }
        int size = nuts.size();
        for (int i = 0; i < size; i++) {
            Nut device = nuts.get(i);
            if (device.deviceId.equals(deviceId)) {

                if (device.state != Nut.STATE_CONNECTED) {
                    device.rssi = rssi;

                    refreshItem(device.deviceId);
                }

                break;
            }
        }
    }

    /**
     * Snapshot of device ids at the moment the loop runs. Nuts added later are only queried on the
     * next loop run.
     */
    public List<String> collectNutIds() {
        List<String> ids = new ArrayList<>();

        if (nuts != null && !nuts.isEmpty()) {
            for (Nut nut : nuts) {
                ids.add(nut.deviceId);
            }
        }

        return ids;
    }

    /**
     * Groups trackable nuts that have a newer firmware by productId and shows one dialog per
     * product. For example, nuts A and B of product 7 and C of product 9 give two dialogs, the
     * first naming A and B quoted and joined by the separator. The preference is switched off as
     * soon as any update is found, so further calls do nothing until it is enabled again
     * elsewhere.
     */
    public void checkFirmwareUpdates() {
        if (nuts.isEmpty() || !PrefUtils.isDeviceShowDfu(getContext())) {
            return;
        }

        SparseArray<StringBuilder> nutArray = new SparseArray<>();

        for (Nut nut : nuts) {
            if (nut.hasFirmwareInfo() && nut.hasNewFirmware() && nut.isTrackable()) {
                if (nutArray.indexOfKey(nut.productId) >= 0) {
                    nutArray.get(nut.productId).append("\u3001\"").append(nut.name).append("\"");
                } else {
                    nutArray.put(nut.productId, new StringBuilder("\"").append(nut.name).append("\""));
                }
            }
        }

        int firmwareNum = nutArray.size();

        if (firmwareNum > 0) {
            PrefUtils.setDeviceShowDfu(getContext(), false);

            for (int i = 0; i < firmwareNum; i++) {
                int productId = nutArray.keyAt(i);

                Product product = ProductDataHelper.getInstance().getProduct(productId);
                Firmware firmware = product.firmware;

                if (firmware != null) {
                    showFirmwareUpdateDialog(firmware, nutArray.get(productId).toString());
                }
            }
        }
    }

    /**
     * Rows are rebuilt from scratch, nuts first and then members (members only while logged in).
     * Sections are updated before the redraw so that the new rows and section headers appear
     * together.
     */
    public void rebuildItems() {
        items.clear();

        if (nuts != null && !nuts.isEmpty()) {
            for (Nut nut : nuts) {
                ListItem listItem = new ListItem();
                listItem.type = 0;
                listItem.value = nut.deviceId;

                items.add(listItem);
            }
        }

        if (MyUserManager.getInstance().isLoggedIn()) {
            if (members != null && !members.isEmpty()) {
                for (Member member : members) {
                    ListItem listItem = new ListItem();
                    listItem.type = 1;
                    listItem.value = member.userCode;

                    items.add(listItem);
                }
            }
        }

        updateSections();
        notifyListChanged();
    }

    /**
     * Recomputes the bar above the list and shows it only when there is at least one nut. The
     * priority is Bluetooth off, location off, inside a safe region, inside silence time, and
     * otherwise the phone alert mode. Warnings switch the text color, while the informational
     * states switch the background. It reads rootView, so it must run after onCreateView.
     */
    public void refreshStatusView() {
        TextView tvHomeStatus = rootView.findViewById(R.id.tv_home_status);
        String status = "";
        boolean visible = false;
        int iconId = 0;
        int bg = R.color.c13;
        int textColor = R.color.c2;

        if (nuts != null && !nuts.isEmpty()) {

            if (!GeneralUtil.isBluetoothEnabled(getActivity())) {

                visible = true;
                status = getString(R.string.home_subtitle_bluetooth_off);

                iconId = R.drawable.ic_list_warning_bluetooth;
                textColor = R.color.c1;
            } else if (!GeneralUtil.isLocationEnabled(getActivity())) {

                visible = true;
                status = getString(R.string.home_subtitle_location_off);

                iconId = R.drawable.ic_list_warning_location;
                textColor = R.color.c1;
            } else if (MyUserManager.getInstance().isInSafeRegion(getContext())) {

                visible = true;
                status = getString(R.string.home_subtitle_region_inner);

                iconId = R.drawable.ic_list_warning_disturb_loaction;
                bg = R.color.c4;
            } else if (!MyUserManager.getInstance().isInSilenceTime()) {

                // The alert-mode summary appears only when some trackable nut has alerts enabled.
                // Smart alert takes priority over the sound and vibration combination; for
                // example, sound without vibration shows the alert-mode label, then the sound
                // label, with the ring icon. If none of the three is on, the bar stays hidden.
                boolean display = false;

                for (Nut device : nuts) {
                    if (device.isTrackable()) {
                        if (device.isAlertEnabled()) {
                            display = true;
                            break;
                        }
                    }
                }

                if (display) {
                    boolean smart = MyUserManager.getInstance().isSmartAlertEnabled();
                    boolean sound = MyUserManager.getInstance().isAlertSoundEnabled();
                    boolean vibration = MyUserManager.getInstance().isAlertVibrationEnabled();

                    String alertMode = getString(R.string.settings_phone_alert);
                    String nuttrackerSound = getString(R.string.app_setting_phone_alert_sound);
                    String nuttrackerVibration = getString(R.string.app_setting_phone_alert_vibration);

                    if (smart) {
                        visible = true;
                        status = getString(R.string.app_setting_phone_smart_alert);

                        iconId = R.drawable.ic_list_phone_shake_ring;
                        bg = R.color.c4;
                    } else if (sound && vibration) {
                        visible = true;
                        status = String.format("%s: %s + %s", alertMode, nuttrackerSound, nuttrackerVibration);

                        iconId = R.drawable.ic_list_phone_shake_ring;
                        bg = R.color.c4;
                    } else if (sound) {
                        visible = true;
                        status = String.format("%s: %s", alertMode, nuttrackerSound);

                        iconId = R.drawable.ic_list_phone_ring;
                        bg = R.color.c4;
                    } else if (vibration) {
                        visible = true;
                        status = String.format("%s: %s", alertMode, nuttrackerVibration);

                        iconId = R.drawable.ic_list_phone_shake;
                        bg = R.color.c4;
                    }
                }
            } else {
                visible = true;
                status = getString(R.string.home_subtitle_in_silence_time);

                iconId = R.drawable.ic_list_warning_disturb_sleep;
                bg = R.color.c4;
            }
        }

        if (visible) {
            rootView.findViewById(R.id.fl_home_status).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fl_home_status).setBackgroundColor(ContextCompat.getColor(getContext(), bg));

            // Every path that sets visible also sets status, so the bar never keeps text from an
            // earlier state.
            if (!TextUtils.isEmpty(status)) {
                tvHomeStatus.setText(status);
            }

            tvHomeStatus.setTextColor(ContextCompat.getColor(getContext(), textColor));
            UIUtils.setDrawableStart(tvHomeStatus, iconId, true);
        } else {
            rootView.findViewById(R.id.fl_home_status).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        // Acts on the row remembered from the last click, and only when that row is a nut. Nothing
        // happens when the product or its firmware is unknown. The dialog tag picks the action:
        // "dfu" opens the update screen, and "download_failed" retries the download with this
        // fragment as its callback.
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }

        ListItem item = items.get(selectedIndex);

        if (item.type == 0) {
            Nut nut = findNutById(item.value);
            Product product = ProductDataHelper.getInstance().getProduct(nut.productId);

            if (product == null || product.firmware == null) {
                return;
            }

            switch (dialog.getTag()) {
                case "dfu": {

                    openDfu(nut);
                    break;
                }
                case "download_failed": {
                    DfuHelper.downloadFirmware(getActivity(), product.id, product.firmware, this);

                    break;
                }
            }
        }
    }

    /**
     * A reading for a listed nut marks it online. MainActivity is told only on the transition to
     * online, while rssi and the row redraw happen every time. checkFirmwareUpdates runs after
     * every reading.
     */
    public void onRssiUpdate(String deviceId, int rssi) {
        if (nuts.isEmpty()) {
            return;
        }

        int size = nuts.size();

        for (int i = 0; i < size; i++) {
            Nut device = nuts.get(i);

            if (device.deviceId.equals(deviceId)) {

                if (device.state != Nut.STATE_CONNECTED) {
                    device.state = Nut.STATE_CONNECTED;

                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.updateNut(device);
                    }
                }

                device.rssi = rssi;

                refreshItem(device.deviceId);

                break;
            }
        }

        checkFirmwareUpdates();
    }

    /**
     * Created lazily on first use. If the constructor throws, the exception is printed, the field
     * stays null, and the next call tries again.
     */
    public DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return databaseManager;
    }

    public void showTips(FrameLayout layout, Drawable bg, int icon, String title,
                         String description, View.OnClickListener closeListener, View.OnClickListener gotoListener) {
        // Every view lookup is optional, so a header layout missing one of these ids simply skips
        // that part.
        if (layout != null) {
            FrameLayout flBg = layout.findViewById(R.id.fl_device_list_tips_bg);
            ImageView ivIcon = layout.findViewById(R.id.iv_device_list_tips_icon);
            TextView tvTitle = layout.findViewById(R.id.tv_device_list_tips_title);
            TextView tvDescription = layout.findViewById(R.id.tv_device_list_tips_description);
            ImageView ivClose = layout.findViewById(R.id.iv_device_list_tips_close);
            Button btnGoto = layout.findViewById(R.id.btn_device_list_tips_goto);

            if (flBg != null) {
                flBg.setBackground(bg);
            }

            if (ivIcon != null) {
                ivIcon.setImageResource(icon);
            }

            if (tvTitle != null) {
                tvTitle.setText(title);
            }

            if (tvDescription != null) {
                tvDescription.setText(description);
            }

            if (ivClose != null) {
                ivClose.setOnClickListener(closeListener);
            }

            if (btnGoto != null) {
                btnGoto.setOnClickListener(gotoListener);
            }
        }
    }

    /**
     * Starts the screen through MainActivity. It does nothing when the fragment has no activity,
     * so a click after detaching is lost.
     */
    public void startActivityByDirection(Intent intent) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.startActivityByDirection(intent);
        }
    }

    /**
     * Same as startActivityByDirection but with a request code. Within this fragment only 100 is
     * passed, the code that onActivityResult handles.
     */
    public void startForResult(Intent intent, int requestCode) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.startActivityForResultByDirection(intent, requestCode);
        }
    }
}
