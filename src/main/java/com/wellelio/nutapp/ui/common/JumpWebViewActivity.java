/*
 * Shows a web page whose address arrives in the "URL" Intent extra, inside a WebView with back,
 * forward, refresh and stop buttons. onCreate matches the address against known Config URLs to
 * choose the action bar title. For the usage agreement and privacy policy it swaps the address for
 * one from TargetUtils. Each finished page hides the progress bar and reports a visit-duration
 * event measured from pageStartTime. Certificate errors raise a dialog that passes the user's
 * choice to the SslErrorHandler.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.Builder;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JumpWebViewActivity extends BaseActivity implements View.OnClickListener {
    public WebView webView;
    public ProgressBar progressBar;
    public String url;
    /**
     * Set at the end of onCreate and again whenever a page starts loading, so every page finished
     * later, including after links or reloads, is timed from its own start.
     */
    public long pageStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_web);
        setActionBarTitleRes(R.string.app_name);
        Intent intent = finishIfNull(getIntent());
        url = intent.getStringExtra("URL");
        // With an empty URL, onCreate returns before the views are looked up, so webView stays
        // null. onBackPressed checks for that, but onClick does not.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The first branch whose address is contained in url wins, so the order matters. The
        // app_name title set above stays when nothing matches.
        if (url.contains(Config.introductionUrl)) {
            setActionBarTitleRes(R.string.more_list_features);
        } else if (url.contains(Config.bindingIntroductionUrl)) {
            setActionBarTitleRes(R.string.bind_guide_title);
        } else if (url.contains(Config.useAgreementUrl)) {
            setActionBarTitleRes(R.string.use_clause);
            // For these two pages the incoming address only selects the branch. The page actually
            // loaded is whatever TargetUtils returns.
            url = TargetUtils.getUseAgreementUrl();
        } else if (url.contains(Config.privacyPolicyUrl)) {
            setActionBarTitleRes(R.string.privacy_agreement);
            url = TargetUtils.getPrivacyPolicyUrl();
        } else if (url.contains(Config.feedbackUrl)) {
            setActionBarTitleRes(R.string.about_list_feedback);
        } else if (url.contains(Config.openPermissionUrl)) {
            setActionBarTitleRes(R.string.permission_setting_title);
        } else if (url.contains("/feedback?content=") || url.contains("/app/doctor?content=")) {
            setActionBarTitleRes(R.string.app_setting_nut_doctor);
        }
        webView = findViewById(R.id.wv_jump);
        progressBar = findViewById(R.id.pb_jump);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(GeneralUtil.getUserAgent());
        webView.loadUrl(url);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        findViewById(R.id.iv_recede).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_refresh).setOnClickListener(this);
        findViewById(R.id.iv_stop).setOnClickListener(this);
        // This is taken after loadUrl is called, so the measured time starts from this point.
        pageStartTime = CalendarUtils.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sends a duration event keyed by the page URL. An empty URL sends nothing.
     */
    public final void trackVisit(String url, long start) {
        if (!TextUtils.isEmpty(url)) {
            long end = CalendarUtils.currentTimeMillis();
            Map<String, String> params = new HashMap<>();
            params.put("key_webview_url", url);
            long seconds = end - start;
            // Only visits lasting up to one minute are reported
            if (seconds > 0 && seconds <= 60 * 1000) {
                // URLs containing that host are reported as "event_visit_html", and all others as
                // "event_visit_h5".
                String eventId = (url.contains("pages.tracker.example") ? "event_visit_html" :
                        "event_visit_h5");
                NutTrackerApplication.getInstance().getStatsApi().trackEventDuration(eventId, params, start, end);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks back through the WebView history. Only when there is none, or the
        // WebView was never set up, does it leave the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_recede:
                webView.goBack();
                break;
            case R.id.iv_next:
                webView.goForward();
                break;
            case R.id.iv_refresh:
                webView.reload();
                break;
            case R.id.iv_stop:
                webView.stopLoading();
                break;
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads defer to WebViewClient, so navigation stays inside
     * this WebView. The class adds the certificate dialog and the page-finished handling.
     */
    public class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        // Lets the user decide whether to continue loading despite the certificate error
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            Builder builder = new Builder(JumpWebViewActivity.this);
            // If the failing URL cannot be parsed, the exception is printed and host stays empty,
            // so the message still shows without a host.
            String host = "";
            try {
                host = new URL(error.getUrl()).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            builder.setMessage(getString(R.string.dmsg_unsafe_url, host));
            builder.setNegativeButton(R.string.dbtn_cancel, new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment fragment, int which) {
                    handler.cancel();
                }
            });
            builder.setPositiveButton(R.string.dbtn_continue, new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment fragment, int which) {
                    handler.proceed();
                }
            });
            // The handler is held by the button callbacks until the user picks cancel or continue.
            builder.build().showInActivity(JumpWebViewActivity.this);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageStartTime = CalendarUtils.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The progress bar is hidden on the first finished page and is never shown again here,
            // even on refresh.
            progressBar.setVisibility(View.GONE);
            trackVisit(url, pageStartTime);
        }
    }
}
