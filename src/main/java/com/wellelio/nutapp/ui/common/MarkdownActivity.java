/*
 * Shows Markdown text in a TextView with the title from the "title_name" extra. The text can come
 * from an asset named by "asset_res_name" or be downloaded from "markdown_url". Both are tried
 * when both extras are set. Downloads run on a new single-thread executor, and the result is
 * posted back to the main looper, since Android views must be touched on the main thread. Both
 * paths end in renderMarkdown.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.zzhoujay.richtext.RichText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarkdownActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown);
        Intent intent = getIntent();
        if (intent != null) {
            String titleText = intent.getStringExtra("title_name");
            setActionBarTitleText(titleText);
            String assetResName = intent.getStringExtra("asset_res_name");
            // The asset is read and rendered right away on the main thread. The URL fetch below is
            // independent and renders later, when its download finishes.
            if (!TextUtils.isEmpty(assetResName)) {
                loadMarkdownAsset(assetResName);
            }
            String markdownUrl = intent.getStringExtra("markdown_url");
            if (!TextUtils.isEmpty(markdownUrl)) {
                fetchMarkdownUrl(markdownUrl);
            }
        }
    }

    public final void loadMarkdownAsset(String assetResName) {
        String content = GeneralUtil.readAssetText(this, assetResName);
        renderMarkdown(content);
    }

    /**
     * Does nothing when the content is empty or the layout has no tv_markdown_text. Otherwise it
     * passes the content through the RichText call chain, ending at the TextView.
     */
    public final void renderMarkdown(String content) {
        TextView tvMarkdownText = findViewById(R.id.tv_markdown_text);
        if (!TextUtils.isEmpty(content) && tvMarkdownText != null) {
            RichText
                    .fromMarkdown(content)
                    .autoFix(false)
                    .clickable(true)
                    .into(tvMarkdownText);
        }
    }

    // Loads the text off the main thread and renders it back on the main thread
    public final void fetchMarkdownUrl(String markdownUrl) {
        // Each call creates its own executor, so two calls download in parallel on separate
        // threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()-> parseAndRender(markdownUrl, handler));
        executor.shutdown();
    }

    /**
     * The parameter named content holds the URL. GeneralUtil.downloadText runs on the executor
     * thread, and only the rendering is posted back through the main-looper handler.
     */
    private void parseAndRender(String content, Handler handler) {
        String parsedContent = GeneralUtil.downloadText(content);
        handler.post(()->renderMarkdownOnMain(parsedContent));
    }

    private void renderMarkdownOnMain(String content) {
        renderMarkdown(content);
    }
}
