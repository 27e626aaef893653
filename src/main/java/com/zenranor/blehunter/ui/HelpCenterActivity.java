/*
 * Loads a JSON help index from a remote URL, splits it into titled sections and shows up to three
 * of them as separate lists, each item opening a markdown page when tapped. onCreate calls
 * loadHelpIndex, which shows a loading dialog and fetches the index on a one-shot background
 * executor. The result is posted back to the main thread, where onHelpLoaded dismisses the dialog
 * and showSections parses and binds it. sectionMap is replaced on every parse and holds the
 * current sections. Two links on the page open JumpWebViewActivity for the more-features and
 * feedback pages.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.widget.MaxRecyclerView;

import app.common.core.JsonParser;
import app.common.core.UrlConstants;
import app.common.core.data.HelpItem;
import app.common.core.data.SessionManager;
import app.common.core.ui.adapter.recycler.BaseRecordAdapter;
import app.common.core.ui.adapter.recycler.RecordAdapter;
import app.common.core.ui.adapter.recycler.holder.CategoryViewHolder;
import app.common.core.ui.adapter.recycler.wrapper.HeaderFooterAdapter;
import app.common.core.ui.component.dialog.DialogUtils;
import app.common.core.ui.component.dialog.LoadingDialog;
import app.common.core.ui.decoration.DividerDecoration;
import app.common.core.util.ContextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpCenterActivity extends BaseActivity {

    /**
     * A LinkedHashMap keeps sections in the order they appear in the JSON, and that order decides
     * which list each section lands in.
     */
    public Map<String, List<HelpItem>> sectionMap = new LinkedHashMap<>();

    /**
     * Runs on the executor thread. The blocking fetch stays there, and only the result is handed
     * to the main-thread handler, because onHelpLoaded touches dialogs and views. When the URL is
     * empty, nothing is posted.
     */
    private void loadContentAsync(String fileUrl, Handler handler) {
        if (!TextUtils.isEmpty(fileUrl)) {
            final String markdownIndex = ContextUtils.fetchUrlContent(fileUrl);

            handler.post(() -> onHelpLoaded(markdownIndex));
        }
    }

    private void onHelpLoaded(String indexContent) {
        DialogUtils.dismissLoading(HelpCenterActivity.this);
        showSections(indexContent);
    }

    public final void loadHelpIndex(String helpFileUrl) {
        LoadingDialog.show(HelpCenterActivity.this);
        // A fresh single-thread executor is made on each call. Calling shutdown right after
        // execute lets the queued task finish and then releases the thread, so no pool outlives
        // the request.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        threadPool.execute(() -> loadContentAsync(helpFileUrl, mainHandler));
        threadPool.shutdown();
    }

    /**
     * Expects an object with a "data" array whose elements each carry "title" and "helpList"
     * strings, and helpList is parsed further by JsonParser. A section whose item list is null or
     * empty is dropped. A duplicate title replaces the earlier list but keeps the earlier position
     * in the map. A JSONException stops the loop and returns the sections gathered before it, so
     * malformed input yields a partial or empty map rather than null.
     */
    public final Map<String, List<HelpItem>> parseSections(String indexContent) {
        Map<String, List<HelpItem>> outMap = new LinkedHashMap<>();

        try {
            JSONObject resultJson = new JSONObject(indexContent);
            JSONArray jsonArray = resultJson.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject helpObject = (JSONObject) jsonArray.get(i);

                    final String title = helpObject.getString("title");
                    final String helpListStr = helpObject.getString("helpList");
                    if (!TextUtils.isEmpty(helpListStr)) {
                        List<HelpItem> helpItemList = JsonParser.parseHelpItems(helpListStr);
                        if (helpItemList != null && !helpItemList.isEmpty()) {
                            // 加入结果
                            outMap.put(title, helpItemList);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return outMap;
    }

    /**
     * Fills the three fixed lists in order with the first three non-empty titles. Later sections
     * are parsed but not shown. Example with keys "A", "", "B", "C", "D": A goes to list one, the
     * empty key is skipped without advancing the index, B goes to list two, C to list three, and D
     * falls into the final else and is skipped.
     */
    public final void showSections(String indexResult) {
        sectionMap = parseSections(indexResult);

        if (sectionMap != null && !sectionMap.isEmpty()) {
            int itemIndex = 0;
            for (String key : sectionMap.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                if (itemIndex == 0) {
                    setupSectionList(R.id.rv_list_one, key, sectionMap.get(key));
                } else if (itemIndex == 1) {
                    setupSectionList(R.id.rv_list_two, key, sectionMap.get(key));
                } else if (itemIndex == 2) {
                    setupSectionList(R.id.rv_list_three, key, sectionMap.get(key));
                } else {
                    continue;
                }

                itemIndex++;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setTitleRes(R.string.more_list_features);
        setupClickListeners();

        final String helpUrl = "https://apps.example/help-center/app/help-center-index-cn.json";

        // Loading starts as soon as the layout and click listeners are in place.
        loadHelpIndex(helpUrl);
    }

    public final void setupClickListeners() {
        // 返回
        findViewById(R.id.fl_beginner_guide_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpCenterActivity.this.finish();
            }
        });

        findViewById(R.id.tv_help_center_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", UrlConstants.MORE_FEATURES_URL);
                HelpCenterActivity.this.openActivity(intent);
            }
        });

        findViewById(R.id.tv_help_center_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                SessionManager sm = SessionManager.getInstance();
                User user = sm.getUser();
                // With no logged-in user, no URL extra is added, and JumpWebViewActivity's
                // onCreate then returns before loading anything.
                if (user != null) {
                    intent.putExtra("URL", UrlConstants.FEEDBACK_URL + user.userId);
                }
                HelpCenterActivity.this.openActivity(intent);
            }
        });
    }

    /**
     * An empty URL is ignored. Otherwise MarkdownActivity receives the help-center title and the
     * URL to render.
     */
    public final void openMarkdown(String markdownUrl) {
        if (!TextUtils.isEmpty(markdownUrl)) {
            Intent intent = new Intent(this, MarkdownActivity.class);
            intent.putExtra("title_name", HelpCenterActivity.this.getString(R.string.more_list_features));
            intent.putExtra("markdown_url", markdownUrl);
            openActivity(intent);
        }
    }

    public static void openMarkdownFrom(HelpCenterActivity activity, String markdownUrl) {
        activity.openMarkdown(markdownUrl);
    }

    /**
     * Returns early for a non-positive id, an empty title or an empty list, leaving that list view
     * unconfigured. The item adapter is wrapped in HeaderFooterAdapter, with a header that shows
     * the section title, which is why click positions below are shifted by one.
     */
    public final void setupSectionList(int resId, String sectionTitle, List<HelpItem> sectionList) {
        if (resId <= 0 || TextUtils.isEmpty(sectionTitle) || sectionList == null || sectionList.size() <= 0) {
            return;
        }
        // 设置列表
        MaxRecyclerView rvSection = (MaxRecyclerView) findViewById(resId);
        rvSection.setHasFixedSize(true);
        // Nested scrolling is turned off so the list does not scroll on its own inside the page.
        rvSection.setNestedScrollingEnabled(false);

        LinearLayoutManager groupLayoutManager = new LinearLayoutManager(this);
        rvSection.setLayoutManager(groupLayoutManager);
        rvSection.addItemDecoration(new DividerDecoration(this));

        // 适配器
        RecordAdapter collectGroupAdapter = new BaseRecordAdapter<HelpItem>(this, R.layout.item_list_help_center, sectionList) {
            @Override
            public void bindItem(CategoryViewHolder holder, HelpItem data, int index) {
                holder.setText(R.id.tv_help_title, data.title);
            }
        };
        collectGroupAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // the list has a header view, so the first item sits at position 1
                final int pos = position - 1;
                // The bounds check turns the header's click, where pos is -1, and any out-of-range
                // position into a no-op.
                if (null != sectionList && pos >= 0 && pos < sectionList.size()) {
                    HelpItem item = sectionList.get(pos);
                    if (null != item) {
                        // 跳转到Markdown页面
                        openMarkdownFrom(HelpCenterActivity.this, item.url);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        HeaderFooterAdapter headerFooterAdapter = new HeaderFooterAdapter<>(collectGroupAdapter);
        View headers = View.inflate(this, R.layout.view_help_center_header, null);

        // The header was inflated with no parent, so its layout params are set by hand. The title
        // is filled in only when the root is a FrameLayout that contains tv_header_content.
        if (headers instanceof FrameLayout){
            FrameLayout fl = (FrameLayout) headers;
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(flp);

            TextView titleView = fl.findViewById(R.id.tv_header_content);
            if (null != titleView){
                titleView.setText(sectionTitle);
            }
        }

        headerFooterAdapter.addHeaderView(headers);
        rvSection.setAdapter(headerFooterAdapter);

    }
}
