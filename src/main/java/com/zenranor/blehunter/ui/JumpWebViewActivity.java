/*
 * Hosts a WebView that loads the URL passed in the "URL" extra, with toolbar buttons for back,
 * forward, refresh and stop. onCreate picks the screen title by matching the URL against known
 * constants. For the terms and privacy pages it swaps in the address from AgreementUtils before
 * loading. JumpWebClient hides the progress bar when a page finishes, and it asks the user through
 * a dialog whether to continue when an SSL error is reported. The back key steps through the web
 * history before leaving the screen.
 */
package com.zenranor.blehunter.ui;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenranor.blehunter.findthing.R;

import app.common.core.UrlConstants;
import app.common.core.ui.component.dialog.DialogCallback;
import app.common.core.ui.component.dialog.MessageDialog;
import app.common.core.util.AgreementUtils;
import app.common.core.util.ContextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class JumpWebViewActivity extends BaseActivity implements View.OnClickListener {

    public WebView webView;
    public ProgressBar progressBar;
    public String pageUrl;

    @Override
    public void onClick(View v) {
        // Each toolbar id maps to the matching WebView navigation call. Any other id is ignored.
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
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both shouldOverrideUrlLoading overloads defer to WebViewClient.
     */
    public class JumpWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reaches the outer activity's progress bar through the static accessor. The bar is
            // hidden when a page finishes, and nothing in this class shows it again.
            JumpWebViewActivity.getProgressBar(JumpWebViewActivity.this).setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            MessageDialog.Builder dialog = new MessageDialog.Builder(JumpWebViewActivity.this);

            String host = "";
            try {
                host = new URL(error.getUrl()).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            dialog.setMessage(getString(R.string.dmsg_unsafe_url, host));
            dialog.setNegativeButton(R.string.dbtn_cancel, new DialogCallback() {
                @Override
                public void onClick(b.m.a.c_2 dialog, int which) {
                    handler.cancel();
                }
            });
            dialog.setPositiveButton(R.string.dbtn_continue, new DialogCallback() {
                @Override
                public void onClick(b.m.a.c_2 dialog, int which) {
                    handler.proceed();
                }
            });

            dialog.build().show(JumpWebViewActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        // Web history takes priority. The activity closes only when there is no page to go back
        // to.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_web);
        setTitleRes(R.string.app_name);

        // 初始化页面URL
        pageUrl = safeIntent(getIntent()).getStringExtra("URL");
        // With no URL, the method returns before the WebView and toolbar are wired, so the title
        // stays at the app name and nothing loads.
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }

        // The checks use contains, run in this order, and stop at the first match. A URL
        // containing several constants therefore gets the earliest matching title. For example, a
        // feedback URL with a user id appended still matches FEEDBACK_URL.
        if (pageUrl.contains(UrlConstants.MORE_FEATURES_URL)) {
            // 更多功能
            setTitleRes(R.string.more_list_features);
        } else if (pageUrl.contains(UrlConstants.BIND_GUIDE_URL)) {
            setTitleRes(R.string.bind_guide_title);
        } else if (pageUrl.contains(UrlConstants.TERMS_URL)) {
            setTitleRes(R.string.use_clause);
            // Here the incoming URL only selects the page. The address actually loaded comes from
            // AgreementUtils.
            pageUrl = AgreementUtils.getTermsUrl();
        } else if (pageUrl.contains(UrlConstants.PRIVACY_URL)) {
            setTitleRes(R.string.privacy_agreement);
            pageUrl = AgreementUtils.getPrivacyUrl();
        } else if (pageUrl.contains(UrlConstants.FEEDBACK_URL)) {
            // webView标题
            setTitleRes(R.string.about_list_feedback);
        } else if (pageUrl.contains(UrlConstants.PERMISSION_SETTING_URL)) {
            setTitleRes(R.string.permission_setting_title);
        } else if (pageUrl.contains("/feedback?content=")) {
            // 问题收集
            setTitleRes(R.string.app_setting_nut_doctor);
        }

        webView = (WebView) findViewById(R.id.wv_jump);
        progressBar = (ProgressBar) findViewById(R.id.pb_jump);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(ContextUtils.getUserAgent());

        webView.loadUrl(pageUrl);

        webView.setWebViewClient(new JumpWebClient());

        // The mixed content mode setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        findViewById(R.id.iv_recede).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_refresh).setOnClickListener(this);
        findViewById(R.id.iv_stop).setOnClickListener(this);
    }

    /**
     * Static accessor the inner client uses to reach the activity's progress bar.
     */
    public static ProgressBar getProgressBar(JumpWebViewActivity activity) {
        return activity.progressBar;
    }

    public static WebView getWebView(JumpWebViewActivity activity) {
        return activity.webView;
    }
}
