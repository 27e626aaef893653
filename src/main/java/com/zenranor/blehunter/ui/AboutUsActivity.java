package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;

import app.core.common.AppUrls;
import app.core.common.DownloadTask;
import app.core.common.account.SessionManager;
import app.core.common.api.ApiCallback;
import app.core.common.api.ApiClient;
import app.core.common.api.ErrorHandler;
import app.core.common.share.MiniProgramHelper;
import app.core.common.view.dialog.common.DialogBuilder;
import app.core.common.view.dialog.common.DialogCallback;
import app.core.common.view.dialog.common.DialogUtils;
import app.core.common.view.dialog.common.LoadingDialog;
import app.core.common.util.ContextUtils;
import app.core.common.util.FeatureChecker;
import app.core.common.util.SpUtils;
import app.core.common.util.ToastUtil;

import b.m.a.c_2;

import o.a.a_2;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Counts icon taps. Odd counts show the version with its code and even counts show it without:
     * the first tap (1) shows "name(code)" and the second (2) shows the name alone.
     */
    public int toggleCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitleText(R.string.more_list_about);
        initViews();
    }

    public void initViews() {
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
        findViewById(R.id.tv_use_clause).setOnClickListener(this);
        findViewById(R.id.tv_release_note).setOnClickListener(this);
        findViewById(R.id.tv_score).setOnClickListener(this);
        findViewById(R.id.tv_wechat_miniprogram).setOnClickListener(this);
        findViewById(R.id.tv_contact_us).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        // When version checking is disabled the entry is hidden rather than left without a
        // listener, so onClick never receives tv_new_version in that case.
        if (FeatureChecker.isVersionCheckEnabled()) {
            findViewById(R.id.tv_new_version).setOnClickListener(this);
        } else {
            findViewById(R.id.tv_new_version).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_about_icon).setOnClickListener(this);

        TextView appNameAndVersion = (TextView) findViewById(R.id.tv_about_name_and_version);
        // The first label follows the session's preference on showing the build code. Later icon
        // taps in onClick overwrite it based on toggleCount alone.
        appNameAndVersion.setText(String.format("%s %s", getString(com.umeng.umzid.R.string.app_name)
                , getVersionText(SessionManager.getInstance().shouldShowVersionCode())));

        // The year is read once at creation and passed as the argument of the
        // about_copyright_reserved format string.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        TextView tvCopyright = (TextView) findViewById(R.id.tv_about_copyright);
        tvCopyright.setText(getString(R.string.about_copyright_reserved, year));
    }

    /**
     * 跳转到更新日志页面
     */
    public final void openReleaseNote() {
        // Chinese locales get releaseNoteCN.md and every other locale gets releaseNoteEN.md.
        // MarkdownActivity receives the asset name and the title as extras.
        boolean isZh = ContextUtils.isChineseLocale(this);
        String releaseNoteFileName = isZh ? "releaseNoteCN.md" : "releaseNoteEN.md";
        Intent intent = new Intent(AboutUsActivity.this, MarkdownActivity.class);
        intent.putExtra("title_name", getResources().getString(R.string.about_list_release_note));
        intent.putExtra("asset_res_name", releaseNoteFileName);
        launchActivity(intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Entries guarded by a feature flag do nothing on tap when the flag is off. The mini
        // program entry is the exception: it shows a not-supported toast instead.
        switch (v.getId()) {
            case R.id.tv_privacy_agreement:
                intent = new Intent();
                intent.setClass(this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppUrls.PRIVACY_URL);
                launchActivity(intent);
                break;
            case R.id.tv_use_clause:
                intent = new Intent();
                intent.setClass(this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppUrls.USE_CLAUSE_URL);
                launchActivity(intent);
                break;
            case R.id.tv_score:
                if (FeatureChecker.isScoreEnabled()) {
                    ContextUtils.openMarketRating(this);
                }
                break;
            case R.id.tv_new_version:
                checkNewVersion();
                break;
            case R.id.iv_about_icon:
                ++toggleCount;
                // Rebuilds the label in the same "name version" format that initViews uses.
                String appVersionName = (toggleCount % 2) == 0
                        ? getVersionText(false) : getVersionText(true);
                TextView appNameAndVersion = (TextView) findViewById(R.id.tv_about_name_and_version);
                appNameAndVersion.setText(String.format("%s %s", getString(com.umeng.umzid.R.string.app_name), appVersionName));
                break;
            case R.id.tv_release_note:
                if (FeatureChecker.isReleaseNoteEnabled()) {
                    openReleaseNote();
                }
                break;
            case R.id.tv_wechat_miniprogram:
                if (FeatureChecker.isMiniProgramSupported(this)) {
                    MiniProgramHelper.launch(this, MiniProgramHelper.DEFAULT_PROGRAM);
                } else {
                    ToastUtil.showMessage(this, R.string.error_version_does_not_support);
                }
                break;
            case R.id.tv_contact_us:
                // 联系我们
                if (FeatureChecker.isContactUsEnabled()) {
                    launchActivity(new Intent(this, ContactUsActivity.class));
                }
                break;

            case R.id.tv_feedback:
                // Feedback opens only when the network check passes. The user id is appended to
                // the feedback URL, and with no logged-in user the web view starts without a "URL"
                // extra.
                if (checkNetworkAvailable()) {
                    intent = new Intent();
                    intent.setClass(this, JumpWebViewActivity.class);

                    User user = SessionManager.getInstance().getUser();
                    if (user != null) {
                        intent.putExtra("URL", AppUrls.FEEDBACK_URL + user.userId);
                    }
                    launchActivity(intent);
                }
            default:
                break;
        }
    }

    /**
     * Builds the dialog from the cached "version_info" JSON rather than from a live reply, so it
     * depends on checkNewVersion having stored it first. If the JSON does not parse, or either
     * versionName or description is empty, no dialog is shown.
     */
    public final void showCachedVersionDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        String versionName = "";
        String description = "";
        String versionInfo = SpUtils.getString(this, "version_info", "");
        final AboutUsActivity activity = AboutUsActivity.this;
        try {
            JSONObject obj = new JSONObject(versionInfo);
            versionName = obj.getString("versionName");
            description = obj.getString("description");
        } catch (JSONException e) {
            a_2.d(e, "dialog download new version");
        }

        // Both values start as "", so this check also stops the method after a parse failure.
        if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(description)) {
            a_2.b("versionName or description is null.");
            return;
        }
        builder.setTitle(getString(R.string.have_new_ver) + versionName);
        builder.setMessage(description);

        builder.setPositiveButton(R.string.dbtn_download, new DialogCallback() {
            @Override
            public void onDialogClick(c_2 dialog, int which) {
                try {
                    // The download button re-reads the preference at tap time instead of reusing
                    // the earlier parse, and takes "downloadUrl" from it. If that key is missing,
                    // getString throws JSONException and no download starts.
                    String versionInfo = SpUtils.getString(activity, "version_info", "");
                    JSONObject obj = new JSONObject(versionInfo);
                    new DownloadTask(activity).execute(obj.getString("downloadUrl"));
                } catch (JSONException e) {
                    a_2.d(e, "dialog download new version");
                }
            }
        });
        builder.setNegativeButton(R.string.dbtn_putoff_download, new DialogCallback() {
            @Override
            public void onDialogClick(c_2 dialog, int which) {
                // The postpone button stores the day of the year (1 to 366) under
                // "update_new_version_time". The value carries no year.
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                SpUtils.putInt(activity, "update_new_version_time", day);
            }
        });
        builder.build().showNow(activity);
    }

    public final void checkNewVersion() {
        // Both callbacks dismiss this loading dialog before doing anything else.
        LoadingDialog.show(this);
        ApiClient.getService().version().enqueue(new ApiCallback() {
            @Override
            public boolean interceptError() {
                return false;
            }

            @Override
            public void onFailure(ApiError error) {
                DialogUtils.dismissLoading(AboutUsActivity.this);
                ErrorHandler.handleError(AboutUsActivity.this, error.errorCode, error.errorMsg);
            }

            @Override
            public void onSuccess(String jsonStr) {
                DialogUtils.dismissLoading(AboutUsActivity.this);
                JSONObject json = ApiClient.parseJson(jsonStr);
                String versionName = json.optString("versionName");
                String versionCode = json.optString("versionCode");
                // If the package lookup fails, localCode stays 0 and any positive server code
                // counts as newer. For example, server 12 against local 10 stores the reply and
                // shows the dialog, while 10 against 10 shows the up-to-date notice.
                int localCode = 0;
                try {
                    localCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                int newCode = Integer.parseInt(versionCode);
                if (newCode > localCode) {
                    a_2.e("versionName is %s Code is %s", versionName, versionCode);
                    // The reply must be stored before showCachedVersionDialog runs, because that
                    // method reads only from preferences.
                    SpUtils.putString(AboutUsActivity.this, "version_info", jsonStr);
                    showCachedVersionDialog();
                } else {
                    ToastUtil.showNotice(AboutUsActivity.this, R.string.is_new_version);
                }
            }
        });
    }

    /**
     * Returns versionName alone, or "versionName(code)" such as "2.1.0(210)". From Android P
     * onward the long version code is used. If the package lookup fails, the result is an empty
     * string.
     */
    public final String getVersionText(boolean includeCode) {
        final StringBuilder versionBuilder = new StringBuilder();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                if (includeCode) {
                    versionBuilder.append(packageInfo.versionName);
                    versionBuilder.append("(");
                    if (ContextUtils.isAtLeastP()) {
                        versionBuilder.append(packageInfo.getLongVersionCode());
                    } else {
                        versionBuilder.append(packageInfo.versionCode);
                    }
                    versionBuilder.append(")");
                } else {
                    versionBuilder.append(packageInfo.versionName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            a_2.d(e, "get version name exception");
        }
        return versionBuilder.toString();
    }

}
