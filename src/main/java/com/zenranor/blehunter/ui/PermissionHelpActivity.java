/*
 * Shows device-specific help for turning on permissions. A remote JSON config is fetched, filtered
 * by this phone's manufacturer and grouped by version into tabs, and the selected tab's items fill
 * a looping banner. Each banner item opens a settings action, an app launch or an explicit
 * component. onCreate wires the links and views before starting the download, because parseConfig
 * adds tabs to tabLayout while it parses. helpItems mirrors the list shown in the banner so the
 * shortcut button can act on the current page.
 */
package com.zenranor.blehunter.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.LoopViewPager;

import app.common.core.AppUrls;
import app.common.core.AvatarLoader;
import app.common.core.HelpSettingParser;
import app.common.core.data.Analytics;
import app.common.core.data.SessionManager;
import app.common.core.ui.widget.dialog.DialogUtils;
import app.common.core.ui.widget.dialog.LoadingDialog;
import app.common.core.util.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionHelpActivity extends BaseActivity {
    /**
     * Copy of the items in the current banner, kept in step by setHelpItems.
     */
    public List<Analytics> helpItems = new ArrayList<>();
    public HelpPagerAdapter bannerAdapter;
    public TabLayout tabLayout;
    public LoopViewPager bannerPager;
    /**
     * Maps each version label to its help items; replaced whole after each download and looked up
     * by tab text.
     */
    public Map<String, List<Analytics>> itemsByVersion = new HashMap<>();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_permission_help);
        initLinks();
        initViews();
        Intent i = getIntent();
        if (i != null) {
            setTitleText(i.getStringExtra("title_name"));
            String url = i.getStringExtra("permission_url");
            // Without a URL no config is loaded, so the screen keeps its links but has no tabs or
            // banner items.
            if (!TextUtils.isEmpty(url)) {
                loadHelpConfig(url);
            }
        }
    }

    public final void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_title);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Also fires when the first tab is added during parsing. At that moment
                // itemsByVersion is still the earlier empty map, so the call returns here and
                // showSelectedTabItems fills the banner later.
                if (tab == null || tab.getText() == null || itemsByVersion.isEmpty()) {
                    return;
                }
                String tag = tab.getText().toString();
                List<Analytics> helpSettingLists = itemsByVersion.get(tag);
                if (helpSettingLists != null && !helpSettingLists.isEmpty()) {
                    // refresh banner
                    setHelpItems(helpSettingLists);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        bannerPager = (LoopViewPager) findViewById(R.id.lvp_banner);
        CirclePageIndicator bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_indicator);
        // Starts with a null list, so getCount is 0 until setHelpItems installs a filled adapter.
        bannerAdapter = new HelpPagerAdapter(this, null);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.setBoundaryCaching(true);
        bannerIndicator.setViewPager(bannerPager);
        findViewById(R.id.btn_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bannerPager != null) {
                    // The pager's current item is used as an index into helpItems, so the two must
                    // describe the same list.
                    int currentBannerPage = bannerPager.getCurrentItem();
                    if (helpItems != null && !helpItems.isEmpty()) {
                        openHelpItem(helpItems.get(currentBannerPage));
                    }
                }
            }
        });
    }

    public final void initLinks() {
        findViewById(R.id.tv_help_center_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent web = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                web.putExtra("URL", AppUrls.helpCenterUrl);
                openActivity(web);
            }
        });

        findViewById(R.id.tv_help_center_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent web = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                User user = SessionManager.getInstance().getCurrentUser();
                if (user != null) {
                    // Without a signed-in user, the intent carries no URL extra.
                    web.putExtra("URL", AppUrls.feedbackUrl + user.userId);
                }
                openActivity(web);
            }
        });
    }

    /**
     * Downloads on one background thread and applies the result on the main looper, where views
     * may be touched. Calling shutdown right after execute still lets the queued task run, and the
     * thread ends afterwards.
     */
    public final void loadHelpConfig(final String url) {
        LoadingDialog.show(this);
        final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = ContextUtils.httpGet(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissLoading(PermissionHelpActivity.this);
                        // showSelectedTabItems shows the tab that TabLayout selected when the
                        // first tab was added, and then the last tab is selected. With a single
                        // version that tab is already selected, so only the reselect callback
                        // fires, and this direct call is what fills the banner.
                        itemsByVersion = parseConfig(result);
                        showSelectedTabItems();
                        if (tabLayout != null && !itemsByVersion.isEmpty()) {
                            // The index is the group count minus one; for example, three parsed
                            // versions select the tab at index 2.
                            TabLayout.Tab lastVersion = tabLayout.getTabAt(itemsByVersion.size() - 1);
                            if (lastVersion != null) {
                                lastVersion.select();
                            }
                        }
                    }
                });
            }
        });
        singleExecutor.shutdown();
    }

    /**
     * An action takes priority over the package fields. With no action, a package alone opens its
     * launch activity and a package with a class opens that component; items with neither do
     * nothing.
     */
    public final void openHelpItem(Analytics item) {
        if (item != null) {
            if (!TextUtils.isEmpty(item.action)) {
                openSettingsAction(item.action, item.packageName);
            } else if (!TextUtils.isEmpty(item.packageName)) {
                if (TextUtils.isEmpty(item.className)) {
                    // 直接打开指定包名的应用
                    openAppLaunch(item.packageName);
                } else {
                    openComponent(item.packageName, item.className);
                    // 打开指定包名，指定类名的界面
                }
            }
        }
    }

    /**
     * Reads the "data" array and keeps entries whose manufacturer equals Build.MANUFACTURER in
     * lower case, so config values must be lower case to match. Each kept entry with a non-empty
     * version and settings and at least one parsed item becomes a group and a tab. A "default"
     * entry is used only when no manufacturer entry produced a group, and the last such entry
     * wins. A JSONException, such as one from a missing key, stops parsing and returns the groups
     * and tabs made so far.
     */
    public final Map<String, List<Analytics>> parseConfig(String config) {
        Map<String, List<Analytics>> result = new HashMap<>();
        try {
            JSONObject rootObj = new JSONObject(config);
            JSONArray dataArray = rootObj.optJSONArray("data");
            if (dataArray == null || dataArray.length() <= 0) {
                return result;
            }
            String defaultVersion = "";
            String defaultSettings = "";
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = (JSONObject) dataArray.get(i);
                String manufacturer = obj.getString("manufacturer");
                if (manufacturer.equals(Build.MANUFACTURER.toLowerCase())) {
                    String targetVersion = obj.getString("version");
                    String targetSettings = obj.getString("settings");
                    if (TextUtils.isEmpty(targetSettings) || TextUtils.isEmpty(targetVersion)) {
                        continue;
                    }
                    List<Analytics> targetItems = HelpSettingParser.parseSettings(targetSettings);
                    if (targetItems != null && !targetItems.isEmpty()) {
                        result.put(targetVersion, targetItems);
                        addVersionTab(targetVersion);
                    }
                } else if (manufacturer.equals("default")) {
                    defaultVersion = obj.getString("version");
                    defaultSettings = obj.getString("settings");
                }
            }

            if (result.isEmpty()) {
                if (!TextUtils.isEmpty(defaultVersion) && !TextUtils.isEmpty(defaultSettings)) {
                    List<Analytics> defaultItems = HelpSettingParser.parseSettings(defaultSettings);
                    if (defaultItems != null && !defaultItems.isEmpty()) {
                        result.put(defaultVersion, defaultItems);
                        addVersionTab(defaultVersion);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void addVersionTab(String version) {
        if (tabLayout != null && !TextUtils.isEmpty(version)) {
            // Tabs are appended in parse order, which follows the data array rather than the
            // HashMap's iteration order.
            tabLayout.addTab(tabLayout.newTab().setText(version));
        }
    }

    /**
     * Maps the five supported Settings action names to their Intent actions. When a package name
     * is given, the data becomes a package URI, for example package:com.example.app. Any exception
     * from starting the activity is caught, so a missing screen cannot crash this one.
     */
    public final void openSettingsAction(String action, String packageName) {
        try {
            Intent intent = null;
            switch (action) {
                case "android.provider.Settings.ACTION_SETTINGS":
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    break;
            }

            if (intent != null && !TextUtils.isEmpty(packageName)) {
                intent.setData(Uri.fromParts("package", packageName, null));
            }

            startActivity(intent);
        } catch (Exception e) {
            o.a.a_2.c(e);
        }
    }

    public final void openAppLaunch(String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity; any
            // exception from starting it ends in the catch block.
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            o.a.a_2.c(e);
        }
    }

    public final void openComponent(String packageName, String className) {
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(packageName, className);
            intent.setComponent(cn);
            // NEW_TASK starts the other app's component in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            o.a.a_2.c(e);
        }
    }

    /**
     * Ignores null or empty lists. It clears the mirrored list and the pager's child views, then
     * builds a new adapter over the incoming list, so the banner and helpItems change together.
     */
    public final void setHelpItems(List<Analytics> helpItems) {
        if (helpItems != null && !helpItems.isEmpty()) {
            if (bannerAdapter != null) {
                this.helpItems.clear();
                bannerPager.removeAllViews();
            }
            if (this.helpItems == null) {
                this.helpItems = new ArrayList<>();
            }
            this.helpItems.addAll(helpItems);
            bannerAdapter = new HelpPagerAdapter(this, helpItems);
            bannerPager.setAdapter(bannerAdapter);
        }
    }

    public class HelpPagerAdapter extends PagerAdapter {
        public List<Analytics> items;
        public LayoutInflater inflater;

        public HelpPagerAdapter(Context context, List<Analytics> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_help_setting, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.iv_help_setting);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_help_setting_title);
            // The view is added to the container only when items exist; getCount returns 0 for a
            // null list, so no page is requested in that case.
            if (items != null && !items.isEmpty()) {
                final Analytics item = items.get(position);
                AvatarLoader.loadImage(image, item.imageUrl, R.drawable.img_banner_empty);

                tvTitle.setText(item.title);

                container.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openHelpItem(item);
                    }
                });
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

    /**
     * Looks up the selected tab's text in itemsByVersion; a missing tab or group leaves the banner
     * as it is.
     */
    public final void showSelectedTabItems() {
        if (itemsByVersion.isEmpty()) {
            return;
        }
        int tabIndex = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab == null || tab.getText() == null) {
            return;
        }
        String tag = tab.getText().toString();
        List<Analytics> helpSettingLists = itemsByVersion.get(tag);
        if (helpSettingLists != null && !helpSettingLists.isEmpty()) {
            // refresh banner
            setHelpItems(helpSettingLists);
        }
    }
}
