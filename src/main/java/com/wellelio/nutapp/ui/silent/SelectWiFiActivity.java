/*
 * Lets the user tick Wi-Fi networks to place in one named group ("home", "company" or "other",
 * passed as the "WIFIConf" extra), stored in the current User's WifiRegion. A network already held
 * by another group is shown greyed out and can't be toggled. loadWifiList merges the SSIDs saved
 * in any group, the connected SSID and the configured networks into wifiList, and the adapter
 * draws each row's icon from getWifiState. A row click adds or removes the SSID, saves and syncs
 * the user, then posts refreshMessage to the handler, which updates the instruction text, reloads
 * the list and redraws it. Received Wi-Fi broadcasts take the same reload path.
 */
package com.wellelio.nutapp.ui.silent;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.entity.WiFi;
import com.wellelio.nutapp.entity.WiFiItemInfo;
import com.wellelio.nutapp.entity.WifiRegion;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.MyBaseAdapter;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectWiFiActivity extends BaseActivity {

    /**
     * The three state constants below are returned by getWifiState and switched on in
     * updateCheckIcon, so they must stay distinct.
     */
    public final int refreshMessage = 0x01;
    public final int checkedState = 0x0b;
    public final int disabledState = 0x0c;
    public final int uncheckedState = 0x0d;
    public ListView wifiListView;
    public TextView instructionText;
    public String wifiConfName;
    public WifiListAdapter wifiAdapter;
    public List<WifiConfiguration> wifiConfigs;
    public List<WiFiItemInfo> wifiList;
    public User user;
    public WiFi wifi;
    /**
     * Set on every accepted toggle, in both directions; nothing in this class reads it.
     */
    public boolean changed = false;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only refreshMessage is handled; the no-argument Handler is bound to the looper of
            // the thread that builds the activity.
            if (msg.what == refreshMessage) {
                if (GeneralUtil.isWifiConnected(SelectWiFiActivity.this)) {
                    instructionText.setText(R.string.not_disturb_instruction_in);
                } else {
                    instructionText.setText(R.string.not_disturb_no_wifi);
                }
                // loadWifiList rebuilds wifiList in place, and the adapter holds that same list,
                // so only a notify is needed.
                loadWifiList();
                wifiAdapter.notifyDataSetChanged();
            }
        }
    };

    public final void init() {
        // If user is null, the region helpers return false, and loadWifiList throws inside its try
        // block, which logs the error and leaves wifiList empty.
        user = MyUserManager.getInstance().getUser();
        wifi = new WiFi(this);
        Intent intent = getIntent();
        // Name of the group edited on this screen; the region helpers compare it against "home",
        // "company" and "other".
        wifiConfName = intent.getStringExtra("WIFIConf");

        wifiListView = findViewById(R.id.lv_wifi_list);
        instructionText = findViewById(R.id.tv_scene_mode_instruction);
        wifiList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        setActionBarTitleRes(R.string.not_disturb_setting_bar);

        // Must run before loadWifiList, which uses user, wifi and wifiList.
        init();

        // 读取wifi列表
        loadWifiList();

        // 注册广播监听器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // System broadcasts: registered here and unregistered in onDestroy.
        registerReceiver(wifiReceiver, intentFilter);

        // 使用适配器
        wifiAdapter = new WifiListAdapter(this, wifiList);
        wifiListView.setAdapter(wifiAdapter);

        // 设置監聽
        setupListListener();

    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is swallowed, so super.onDestroy still runs.
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            // 注销失败时忽略
        }
        super.onDestroy();
    }

    // 判斷是否已經被加入過其他分類中
    public final boolean isInOtherRegion(String ssid) {

        // 加入每一種
        ArrayList<String> regionsList = new ArrayList<>();
        regionsList.add("home");
        regionsList.add("company");
        regionsList.add("other");

        // 移去本身的分類
        regionsList.remove(wifiConfName);

        // 判斷是否存在其他分類
        for (String regionStr : regionsList) {
            if (isSsidInRegion(regionStr, ssid)) {
                return true;
            }
        }
        return false;
    }

    // 判斷特定分類是否存在該wifi
    public boolean isSsidInRegion(String region, String ssid) {
        if (user == null) {
            return false;
        }

        // An empty region or SSID returns false without looking at the user's groups.
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(ssid)) {
            ArrayList<String> regionSsids = user.getWifiRegionItems(region);
            if (regionSsids != null) {
                return regionSsids.contains(ssid);
            }
        }
        return false;
    }

    // 取得改wifi分類狀態
    public int getWifiState(String ssid) {

        // SSIDs not saved in any group stay unchecked. A saved SSID is disabled whenever another
        // group holds it, even if this group holds it too. Otherwise it is checked only when this
        // group holds it.
        int retState = uncheckedState;

        // 是否已保存
        if (isSavedSsid(ssid)) {
            // 存在本分類
            if (isSsidInRegion(wifiConfName, ssid)) {
                // 是否存在其他分類
                if (isInOtherRegion(ssid)) {
                    retState = disabledState;
                } else {
                    retState = checkedState;
                }
            } else {
                if (isInOtherRegion(ssid)) {
                    retState = disabledState;
                }
            }
        }

        return retState;
    }

    // 加入wifi到特定分類
    public boolean addToRegion(String region, String ssid) {
        if (user == null) return false;

        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(ssid)) {
            // Edits the WifiRegion obtained from the user, then serializes the whole object with
            // Gson into setSafeRegionAndroid. A region name other than the three still re-saves
            // unchanged and returns true.
            WifiRegion wireRegion = user.getWifiRegion();
            if (wireRegion != null) {
                if (region.equals("home")) {
                    if (wireRegion.home == null) {
                        wireRegion.home = new ArrayList<>();
                    }
                    // There is no duplicate check here; the click handler only adds SSIDs from
                    // rows not marked checked.
                    wireRegion.home.add(ssid);
                } else if (region.equals("company")) {
                    if (wireRegion.company == null) {
                        wireRegion.company = new ArrayList<>();
                    }
                    wireRegion.company.add(ssid);
                } else if (region.equals("other")) {
                    if (wireRegion.other == null) {
                        wireRegion.other = new ArrayList<>();
                    }
                    wireRegion.other.add(ssid);
                }
                user.setSafeRegionAndroid(GsonHelper.getGson().toJson(wireRegion));
                return true;
            }
        }
        return false;
    }

    // 移除特定分類中的wifi
    public boolean removeFromRegion(String region, String ssid) {
        if (user == null) return false;

        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(ssid)) {
            WifiRegion wireRegion = user.getWifiRegion();
            if (wireRegion != null) {
                if (region.equals("home")) {
                    // remove(Object) drops only the first matching entry.
                    if (wireRegion.home.contains(ssid)) {
                        wireRegion.home.remove(ssid);
                    }
                } else if (region.equals("company")) {
                    if (wireRegion.company.contains(ssid)) {
                        wireRegion.company.remove(ssid);
                    }
                } else if (region.equals("other")) {
                    if (wireRegion.other.contains(ssid)) {
                        wireRegion.other.remove(ssid);
                    }
                }

                user.setSafeRegionAndroid(GsonHelper.getGson().toJson(wireRegion));
                return true;
            }
        }
        return false;
    }

    public boolean isSavedSsid(String ssid) {
        if (user == null) {
            return false;
        }

        // Linear scan over every SSID from getAllWifiRegions; a null or empty list means the SSID
        // is not saved.
        ArrayList<String> saveWifiList = user.getAllWifiRegions();
        if (saveWifiList != null && !saveWifiList.isEmpty()) {
            for (String savedWifi : saveWifiList) {
                if (savedWifi.equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void loadWifiList() {
        try {
            wifiList.clear();
            // The list from getAllWifiRegions is extended in place with the connected and
            // configured SSIDs below, and every entry then becomes one row.
            List<String> saveWifiList = user.getAllWifiRegions();

            FileUtils.writeLog(this, "Wifi Scan Result: %s", wifi.getScanResultInfo());
            FileUtils.writeLog(this, "Wifi Scan Size: %s", (wifi.getScanResults() != null ? wifi.getScanResults().size() : -1));
            // getSsid may return the name wrapped in double quotes; removing them makes
            // "\"Office\"" into Office, the same form as the saved names.
            String connectWifi = wifi.getSsid().replace("\"", "");
            FileUtils.writeLog(this, "Wifi Connect SSID: %s", connectWifi);

            // 加入目前连接ＳＳＩＤ清單
            if (wifi.getConnectionInfo() != null && !saveWifiList.contains(connectWifi)) {
                saveWifiList.add(connectWifi);
            }

            wifiConfigs = wifi.getConfiguredNetworks();
            FileUtils.writeLog(this, "Wifi Conf Size: %s", (wifiConfigs != null ? wifiConfigs.size() : -1));

            if (wifiConfigs != null) {
                for (int i = 0; i < wifiConfigs.size(); i++) {

                    WifiConfiguration config = wifiConfigs.get(i);
                    if (!TextUtils.isEmpty(config.SSID)) {
                        // Configured SSIDs go through stripQuotes before the duplicate check, so
                        // they compare equal to saved and connected names.
                        String rawSSID = stripQuotes(config.SSID);
                        if (!saveWifiList.contains(rawSSID)) {
                            saveWifiList.add(rawSSID);
                        }
                    }
                }
            }

            for (String savedWifi : saveWifiList) {
                // A row's initial checked flag says whether the SSID is saved in any group;
                // onItemClick later uses it to choose between add and remove.
                WiFiItemInfo info = new WiFiItemInfo(savedWifi, isSavedSsid(savedWifi));
                wifiList.add(info);
            }

        } catch (Exception e) {
            // On any exception, wifiList keeps the rows added before the failure.
            Timber.e(e,"initWIFIList Exception");
        }
    }

    public final void setupListListener() {
        // 設置監聽
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
                //根据点击的位置取得数据
                WiFiItemInfo info = wifiList.get(position);

                // Rows held by another group ignore clicks entirely.
                if (disabledState == getWifiState(info.getSsid())) {
                    return;
                }

                //切换选中状态
                if (!info.isChecked()) {
                    info.setChecked(true);
                    addToRegion(wifiConfName, info.getSsid());
                    changed = true;
                } else {
                    info.setChecked(false);
                    removeFromRegion(wifiConfName, info.getSsid());
                    changed = true;
                }

                // The user is saved and synced for both add and remove before the refresh.
                MyUserManager.getInstance().updateUser(user);
                broadcastSyncUser();

                // The refresh goes through the handler, which reloads rows from the user's groups
                // so the icons reflect the new state.
                Message message = Message.obtain();
                message.what = refreshMessage;
                handler.sendMessage(message);
            }
        });
    }

    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is reloaded here and again when the handler processes the message.
            loadWifiList();
            Message message = Message.obtain();
            message.what = refreshMessage;
            handler.sendMessage(message);
        }
    };

    public final String stripQuotes(String ssid) {
        // Removes exactly one character from each end, so "\"Cafe\"" becomes Cafe.
        return ssid.substring(1, ssid.length() - 1);
    }

    // 列表项视图
    public static final class WifiViewHolder {
        public TextView ssidText;
        public ImageView checkIcon;
    }

    // 适配器对象
    public class WifiListAdapter extends MyBaseAdapter<WiFiItemInfo, ListView> {

        public WifiListAdapter(Context context, List<WiFiItemInfo> datas) {
            super(context, datas);
        }

        public final void updateCheckIcon(String ssid, WifiViewHolder holder) {
            // The icon is recomputed from the user's stored groups on every bind, not from
            // WiFiItemInfo.isChecked.
            switch (getWifiState(ssid)) {
                case checkedState:
                    holder.checkIcon.setBackgroundResource(R.drawable.ic_list_checked);
                    break;
                case disabledState:
                    holder.checkIcon.setBackgroundResource(R.drawable.ic_list_checked_disable);
                    break;
                case uncheckedState:
                    holder.checkIcon.setBackgroundResource(R.drawable.ic_list_unchecked);
                    break;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WifiViewHolder holder;

            //判断是否缓存
            if (convertView == null) {
                // New rows are inflated once and tagged with a fresh holder; recycled rows reuse
                // the tagged one.
                convertView = View.inflate(context, R.layout.item_wifi_list, null);
                holder = new WifiViewHolder();

                holder.ssidText = convertView.findViewById(R.id.tv_wifi);
                holder.checkIcon = convertView.findViewById(R.id.iv_checked);

                convertView.setTag(holder);
            } else {
                holder = (WifiViewHolder) convertView.getTag();
            }

            // 显示內容
            String ssid = list.get(position).getSsid();
            holder.ssidText.setText(ssid);

            // 更新狀態
            updateCheckIcon(ssid, holder);

            return convertView;
        }
    }
}
