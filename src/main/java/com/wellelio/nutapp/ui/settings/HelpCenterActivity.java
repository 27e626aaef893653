/*
 * Shows a help screen built from a remote index: onCreate wires three fixed click targets, then
 * loadHelpIndex hands the index address to a background thread. That thread turns the address into
 * a JSON string through GeneralUtil.normalize and posts it back to the main thread. There
 * parseHelpIndex groups the entries by title, and renderHelpIndex fills up to three RecyclerViews
 * through addSection, each with a title header. Tapping an entry opens its url in
 * MarkdownActivity.
 */
package com.wellelio.nutapp.ui.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.HelpCenter;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.MaxRecyclerView;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助中心。
 */
public class HelpCenterActivity extends BaseActivity {

    /**
     * Section title to entries, in index order; replaced wholesale on every render, so it only
     * reflects the latest parsed index.
     */
    public Map<String, List<HelpCenter>> groups = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setActionBarTitleRes(R.string.more_list_features);
        bindClickListeners();
        String indexUrl = getString(R.string.help_center_url) + "app/help-center-index-cn.json";
        // Loading starts only after setContentView, because rendering later looks up the section
        // lists by id in this layout.
        loadHelpIndex(indexUrl);
    }

    public final void addSection(int listId, String groupTitle, final List<HelpCenter> listData) {
        // Ignores a missing list id, a blank title or an empty list, so no header is shown without
        // entries beneath it.
        if (listId <= 0
                || TextUtils.isEmpty(groupTitle)
                || listData == null
                || listData.size() <= 0) {
            return;
        }
        MaxRecyclerView recyclerView = findViewById(listId);
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is turned off so the list does not take part in scrolling with its
        // parent as a separate scroller.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        MultiItemTypeAdapter<HelpCenter> multiItemTypeAdapter =
                new CommonAdapter<HelpCenter>(this, R.layout.item_list_help_center, listData) {
                    @Override
                    public void convert(ViewHolder holder, HelpCenter helpCenter, int position) {
                        holder.setText(R.id.tv_help_title, helpCenter.title);
                    }
                };
        multiItemTypeAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Adapter position 0 is the header added below, so data index is shifted by one:
                // tapping position 1 opens listData.get(0), and tapping the header gives -1 and is
                // ignored.
                int dataPosition = position - 1;
                if (listData == null || dataPosition < 0 || dataPosition >= listData.size()) {
                    // 点击列表的 header 或者数据为空的情况都返回
                    return;
                }
                HelpCenter helpCenter = listData.get(dataPosition);
                if (helpCenter == null) {
                    return;
                }
                // An entry with an empty url is dropped later by showMarkdownPage.
                launchMarkdown(HelpCenterActivity.this, helpCenter.url);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The wrapper puts the header at position 0, which is why the click handler subtracts one.
        HeaderAndFooterWrapper mAdapter = new HeaderAndFooterWrapper<>(multiItemTypeAdapter);
        @SuppressLint("InflateParams") View headerView =
                View.inflate(this, R.layout.view_help_center_header, null);
        // The title and full-width layout params are only applied when the inflated root is a
        // FrameLayout; otherwise the header is added as inflated, without the title.
        if (headerView instanceof FrameLayout) {
            FrameLayout headerLayout = (FrameLayout) headerView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(layoutParams);
            TextView headerContentView = headerLayout.findViewById(R.id.tv_header_content);
            if (headerContentView != null) {
                headerContentView.setText(groupTitle);
            }
        }
        mAdapter.addHeaderView(headerView);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Static route from the item click listener to the instance method that builds the Markdown
     * intent.
     */
    public static void launchMarkdown(HelpCenterActivity context, String url) {
        context.showMarkdownPage(url);
    }

    /**
     * The first header closes the screen, the other two open web pages in JumpWebViewActivity.
     */
    public final void bindClickListeners() {
        findViewById(R.id.fl_beginner_guide_header).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        findViewById(R.id.tv_help_center_more)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent webViewIntent = new Intent(
                                HelpCenterActivity.this, JumpWebViewActivity.class);
                        webViewIntent.putExtra("URL", Config.introductionUrl);
                        startActivityByDirection(webViewIntent);
                    }
                });
        findViewById(R.id.tv_help_center_feedback)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent webViewIntent = new Intent(
                                HelpCenterActivity.this, JumpWebViewActivity.class);
                        User user = MyUserManager.getInstance().getCurrentUser();
                        // With no signed-in user the intent carries no "URL" extra at all;
                        // otherwise the user's access token is appended directly to the feedback
                        // address.
                        if (user != null) {
                            webViewIntent.putExtra("URL", Config.feedbackUrl + user.accessToken);
                        }
                        startActivityByDirection(webViewIntent);
                    }
                });
    }

    /**
     * Blank urls open nothing; the page title is always the same help-center title, not the entry
     * title.
     */
    public final void showMarkdownPage(String markdownUrl) {
        if (TextUtils.isEmpty(markdownUrl)) {
            return;
        }
        Intent intent = new Intent(
                HelpCenterActivity.this, MarkdownActivity.class);
        intent.putExtra("title_name",
                getString(R.string.more_list_features));
        intent.putExtra("markdown_url", markdownUrl);
        startActivityByDirection(intent);
    }

    /**
     * Shows the loading dialog first; a new single-thread executor runs the work off the main
     * thread and the Handler bound to the main looper brings the result back for view updates.
     */
    public final void loadHelpIndex(String indexUrl) {
        LoadingDialogFragment.showLoading(this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String url = indexUrl;
        executor.execute(() -> parseAndPost(url, mainHandler));
        executor.shutdown();
    }

    private void parseAndPost(String url, Handler handler) {
        // An empty address posts nothing, so neither the dismissal nor the render runs.
        if (!TextUtils.isEmpty(url)) {
            String json = GeneralUtil.normalize(url);
            handler.post(() -> dismissProgressAndRender(json));
        }
    }

    /**
     * Runs on the main thread via the posted Runnable, so rendering can touch the views.
     */
    private void dismissProgressAndRender(String json) {
        ProgressDialogFragment.dismissProgress(this);
        renderHelpIndex(json);
    }

    /**
     * Returns an empty map when "data" is absent or empty; entries keep the array's order because
     * of the LinkedHashMap.
     */
    public final Map<String, List<HelpCenter>> parseHelpIndex(String json) {
        Map<String, List<HelpCenter>> result = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.optJSONArray("data");
            if (dataArray == null || dataArray.length() <= 0) {
                return result;
            }
            for (int i = 0; i < dataArray.length(); i++) {
                // Each element must be an object with "title" and "helpList"; a missing key throws
                // JSONException.
                JSONObject obj = (JSONObject) dataArray.get(i);
                String title = obj.getString("title");
                String helpListStr = obj.getString("helpList");
                // Groups whose helpList is empty or parses to no entries are left out, so every
                // stored list has at least one item.
                if (!TextUtils.isEmpty(helpListStr)) {
                    List<HelpCenter> list
                            = GsonHelper.parseHelpCenters(helpListStr);
                    if (list != null && !list.isEmpty()) {
                        // A repeated title overwrites the earlier list but keeps the position
                        // where the title first appeared.
                        result.put(title, list);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void renderHelpIndex(String json) {
        // Empty groups leave every section list without an adapter.
        groups = parseHelpIndex(json);
        if (groups == null || groups.isEmpty()) return;
        int count = 0;
        // count only rises for the first three non-empty titles: for titles A, "", B, C, D, A goes
        // to list one, B to two, C to three, and D is skipped.
        for (String title : groups.keySet()) {
            if (TextUtils.isEmpty(title)) {
                continue;
            }
            // 最多显示 3 组
            if (count == 0) {
                addSection(R.id.rv_list_one, title, groups.get(title));
            } else if (count == 1) {
                addSection(R.id.rv_list_two, title, groups.get(title));
            } else if (count == 2) {
                addSection(R.id.rv_list_three, title, groups.get(title));
            } else {
                // Past the third section the loop just skips, so extra groups are parsed but never
                // shown.
                continue;
            }
            count++;
        }
    }
}
