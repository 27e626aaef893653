/*
 * Downloads a JSON help document and keeps only the entries whose manufacturer matches this
 * device, or a "default" entry when none match. It shows each entry's settings as a paged banner
 * of image cards, with one tab per version. onCreate wires the views first, then
 * loadSettingsFromUrl reads the URL on a worker thread and posts the text back to the main thread,
 * where parseSettings builds settingsByVersion and adds the tabs. Choosing a tab, or calling
 * refreshSettings, hands that version's list to showSettings, which swaps in a new pager adapter
 * and mirrors the list in helpSettings. Tapping a card or the shortcut button runs
 * handleHelpSetting, which opens a system settings screen, a named component or an app's launch
 * activity.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.HelpSetting;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.LoopViewPager;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PermissionHelpActivity extends BaseActivity {

    public TabLayout tabLayout;
    public LoopViewPager viewPager;
    public HelpSettingPagerAdapter adapter;
    /**
     * Holds a copy of the list the pager is showing. The shortcut button indexes it by the pager's
     * current item, so showSettings must replace it in step with the adapter.
     */
    public List<HelpSetting> helpSettings = new ArrayList<>();
    /**
     * Maps a version label, which is also the tab text, to its parsed settings. It is empty until
     * the first load finishes and is replaced whole on each load.
     */
    public Map<String, List<HelpSetting>> settingsByVersion = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_permission_help);
        // Both setup calls must run before loading starts, because the load callback reads
        // tabLayout and viewPager. Without a non-empty permission_url nothing is fetched, and the
        // pager keeps its adapter with a null list.
        setupHelpCenterLinks();
        setupViews();
        Intent intent = getIntent();
        if (intent != null) {
            setActionBarTitleText (intent.getStringExtra("title_name"));
            String permissionUrl = intent.getStringExtra("permission_url");
            if (!TextUtils.isEmpty(permissionUrl)) {
                loadSettingsFromUrl(permissionUrl);
            }
        }
    }

    /**
     * Tabs are appended in the order parseSettings accepts versions, so tab indexes follow the
     * JSON array order of the matching entries.
     */
    public final void addVersionTab(String version) {
        if (tabLayout != null && !TextUtils.isEmpty(version)) {
            tabLayout.addTab(tabLayout.newTab().setText(version));
        }
    }

    public final void loadSettingsFromUrl(String url) {
        LoadingDialogFragment.showLoading(this);
        // A new single-thread executor is made for each call so the network read does not block
        // the main thread. The Handler bound to the main looper carries the result back for the
        // view work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> loadSettingsInBackground(url, handler));
        executorService.shutdown();
    }

    private void loadSettingsInBackground(String url, Handler handler) {
        // Whatever text is fetched is posted back as is; parseSettings handles unparsable content
        // by returning an empty or partial map.
        String settingJson = GeneralUtil.readUrlContent(url);
        handler.post(() -> onSettingsLoaded(settingJson));
    }

    private void onSettingsLoaded(String settingJson) {
        ProgressDialogFragment.dismissProgress(this);
        // parseSettings adds the tabs as it goes. TabLayout selects the first tab added to an
        // empty layout, but that selection fires while settingsByVersion still holds the previous
        // map. refreshSettings therefore runs after the assignment to show the selected tab's
        // list.
        settingsByVersion = parseSettings(settingJson);
        refreshSettings();
        if (tabLayout != null && !settingsByVersion.isEmpty()) {
            // Selects the last tab; with three versions that is index 2. Selecting a different tab
            // fires onTabSelected, which shows that version's cards.
            int lastIndex = settingsByVersion.size() - 1;
            TabLayout.Tab tab = tabLayout.getTabAt(lastIndex);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * A non-empty action takes precedence, and the package then only becomes the settings screen's
     * data. Otherwise a package with a class opens that exact component, and a package alone opens
     * the app's launch activity. With neither, nothing happens.
     */
    public final void handleHelpSetting(HelpSetting setting) {
        if (setting == null) return;
        if (!TextUtils.isEmpty(setting.action)) {
            openSettingsAction(setting.action, setting.packageName);
        } else if (!TextUtils.isEmpty(setting.packageName)){
            if (TextUtils.isEmpty(setting.className)) {
                launchAppByPackage(setting.packageName);
            } else {
                openComponent(setting.packageName, setting.className);
            }
        }
    }

    public final void setupViews() {
        tabLayout = findViewById(R.id.tab_title);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab text is the lookup key into settingsByVersion. A tab whose version has
                // no list, or a selection before any data arrives, leaves the pager as it is.
                if (tab != null && tab.getText() != null && !settingsByVersion.isEmpty()) {
                    String version = tab.getText().toString();
                    List<HelpSetting> settings = settingsByVersion.get(version);
                    if (settings != null && !settings.isEmpty()) {
                        showSettings(settings);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator cpiIndicator = findViewById(R.id.cpi_indicator);
        // Starts with a null list, so getCount is 0 until showSettings installs an adapter with
        // data.
        adapter = new HelpSettingPagerAdapter (this, null);
        viewPager.setAdapter (adapter);
        viewPager.setBoundaryCaching (true);
        cpiIndicator.setViewPager(viewPager);

        View shortcutBtn = findViewById(R.id.btn_shortcut);
        shortcutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    // The pager position is used directly as an index into helpSettings, which
                    // holds the same list the adapter was built from.
                    int position = viewPager.getCurrentItem();
                    if (helpSettings != null && !helpSettings.isEmpty()) {
                        HelpSetting setting = helpSettings.get(position);
                        handleHelpSetting(setting);
                    }
                }
            }
        });
    }

    public final void setupHelpCenterLinks() {
        View helpMore = findViewById(R.id.tv_help_center_more);
        helpMore.setOnClickListener(v -> {
            Intent moreIntent = new Intent(this, JumpWebViewActivity.class);
            moreIntent.putExtra("URL", Config.openPermissionUrl);
            startActivityByDirection(moreIntent);
        });

        View helpFeedback = findViewById(R.id.tv_help_center_feedback);
        helpFeedback.setOnClickListener(v -> {
            Intent feedbackIntent = new Intent(this, JumpWebViewActivity.class);
            // The feedback URL is the configured base with the user's access token appended. When
            // no user is signed in, the web view starts with no URL extra.
            User user = MyUserManager.getInstance().getUser();
            if (user != null) {
                feedbackIntent.putExtra("URL", Config.feedbackUrl + user.accessToken);
            }
            startActivityByDirection(feedbackIntent);
        });
    }

    public final void showSettings(List<HelpSetting> settings) {
        if (settings == null || settings.isEmpty()) return;
        if (adapter != null) {
            // Existing pages are dropped and the mirrored list is cleared before the new list is
            // copied in. This keeps helpSettings matching the adapter that is about to be set.
            helpSettings.clear();
            viewPager.removeAllViews();
        }
        if (helpSettings == null) {
            helpSettings = new ArrayList<>();
        }
        helpSettings.addAll(settings);
        // A fresh adapter is built on every call instead of updating the old one, so the pager
        // re-creates every page.
        adapter = new HelpSettingPagerAdapter(this, settings);
        viewPager.setAdapter(adapter);
    }

    public final void refreshSettings() {
        if (!settingsByVersion.isEmpty()) {
            // Uses whichever tab is currently selected. With no tabs, the position is -1 and
            // getTabAt returns null, so nothing is shown.
            int selectIndex = tabLayout.getSelectedTabPosition();
            TabLayout.Tab selectedTab = tabLayout.getTabAt(selectIndex);
            if (selectedTab != null && selectedTab.getText() != null) {
                String version = selectedTab.getText().toString();
                List<HelpSetting> settings = settingsByVersion.get(version);
                if (settings != null && !settings.isEmpty()) {
                    showSettings(settings);
                }
            }
        }
    }

    @NonNull
    public final Map<String, List<HelpSetting>> parseSettings(String jsonData) {
        // The "settings" field is read as a string and parsed separately by GsonHelper. Matching
        // items with a version and a non-empty parsed list are stored under that version and get a
        // tab. Items marked "default" are only remembered, and the last one seen wins.
        Map<String, List<HelpSetting>> settingMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray != null && dataArray.length() > 0) {
                String defaultVersion = "";
                String defaultJson = "";
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = (JSONObject) dataArray.get(i);
                    // getString throws when a key is missing, which leaves the loop. The catch
                    // then returns whatever versions were stored before that item.
                    String manufacturer = object.getString("manufacturer");
                    // Items are matched against the device's lower-cased Build.MANUFACTURER, so
                    // the JSON values must be lower case to match.
                    if (manufacturer.equals(Build.MANUFACTURER.toLowerCase())) {
                        String version = object.getString("version");
                        String settingsJson = object.getString("settings");
                        if (!TextUtils.isEmpty(settingsJson) && !TextUtils.isEmpty(version)) {
                            List<HelpSetting> settings = GsonHelper.parseHelpSettings(settingsJson);
                            if (settings != null && !settings.isEmpty()) {
                                settingMap.put(version, settings);
                                addVersionTab(version);
                            }
                        }
                    } else if (manufacturer.equals("default")) {
                        defaultVersion = object.getString("version");
                        defaultJson = object.getString("settings");
                    }
                }
                // Fall back to the "default" entry when nothing matched this device's manufacturer
                if (settingMap.isEmpty() && !TextUtils.isEmpty(defaultVersion) && !TextUtils.isEmpty(defaultJson)) {
                    List<HelpSetting> settings = GsonHelper.parseHelpSettings(defaultJson);
                    if (settings != null && !settings.isEmpty()) {
                        settingMap.put(defaultVersion, settings);
                        addVersionTab(defaultVersion);
                    }
                }
            }
        } catch (JSONException jsonException) {
            // A parse failure is only printed; the caller gets the map as built so far, which may
            // be empty.
            jsonException.printStackTrace ();
        }
        return settingMap;
    }

    public final void openSettingsAction(@NonNull String actionString, @NonNull String packageName) {
        try {
            Intent intent = null;
            // The action field holds the Settings constant's name as text, not the intent action
            // value. Each supported name is mapped to its constant here, and any other name leaves
            // intent null.
            switch (actionString) {
                case "android.provider.Settings.ACTION_SETTINGS" :
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_SETTINGS" :
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS":
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS" :
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS" :
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    break;
            }
            if (intent != null && !TextUtils.isEmpty(packageName)) {
                // Adds a package: URI so that screens such as application details open for that
                // specific app.
                intent.setData(Uri.fromParts("package", packageName, null));
            }
            // Any exception thrown while starting is caught and logged at debug level; the user
            // sees no message.
            startActivity(intent);
        } catch (Exception e) {
            Timber.d(e);
        }

    }

    public final void launchAppByPackage(@NonNull String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            // The resulting failure to start is caught below.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            startActivity(intent);
        } catch (Exception e) {
            Timber.d(e);
        }

    }

    public final void openComponent(@NonNull String packageName, @NonNull String className) {
        try {
            ComponentName componentName = new ComponentName(packageName, className);
            Intent intent = new Intent();
            intent.setComponent(componentName);
            // NEW_TASK lets the other app's activity open in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Builds one page per HelpSetting from item_help_setting, showing that setting's image and
     * title. Each page view is itself the key object returned by instantiateItem. That is why
     * isViewFromObject compares by identity and destroyItem removes the object as a view.
     */
    public class HelpSettingPagerAdapter extends PagerAdapter {

        public LayoutInflater inflater;

        public List<HelpSetting> settings;

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return settings == null ? 0 : settings.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View content = inflater.inflate(R.layout.item_help_setting, container, false);
            ImageView helpImage = content.findViewById(R.id.iv_help_setting);
            TextView helpTitle = content.findViewById(R.id.tv_help_setting_title);
            // With a null or empty list, the inflated view is returned without being added to the
            // container. getCount is 0 in that case, so the pager does not ask for pages.
            if (settings != null && !settings.isEmpty()) {
                final HelpSetting setting = settings.get(position);
                MyImageLoader.loadImage(helpImage, setting.imageUrl, R.drawable.img_banner_empty);
                helpTitle.setText(setting.title);
                container.addView(content);

                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a page runs the same handling as the shortcut button does for
                        // that page's setting.
                        handleHelpSetting(setting);
                    }
                });
            }
            return content;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public HelpSettingPagerAdapter(Context context, List<HelpSetting> settings) {
            inflater = LayoutInflater.from(context);
            this.settings = settings;
        }
    }
}
