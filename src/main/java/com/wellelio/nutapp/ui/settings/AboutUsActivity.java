package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.Calendar;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Counts taps on the about icon, and its parity chooses whether the version label includes the
     * build code. It is never reset, so it lasts as long as this activity instance.
     */
    public int clickCount = 0;

    /**
     * Returns the version name alone, or with the version code appended in parentheses when
     * isPartner is true; for example, name 2.1 and code 45 give "2.1(45)" instead of "2.1".
     */
    public final String buildVersionText(boolean isPartner) {
        StringBuilder builder = new StringBuilder();
        if (isPartner) {
            builder.append(GeneralUtil.getVersionName()).append("(").append(GeneralUtil.getVersionCode()).append(")");
        } else {
            builder.append(GeneralUtil.getVersionName());
        }
        return builder.toString();
    }

    public void initViews() {
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
        findViewById(R.id.tv_use_clause).setOnClickListener(this);
        findViewById(R.id.tv_release_note).setOnClickListener(this);
        // The score row and its divider are shown only when reviews are supported; both branches
        // still register the click listener.
        if(SdkBuildFlavorUtils.isReviewSupported()) {
            findViewById(R.id.view_divider_score).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_score).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_score).setOnClickListener(this);
        } else {
            findViewById(R.id.view_divider_score).setVisibility(View.GONE);
            findViewById(R.id.tv_score).setVisibility(View.GONE);
            findViewById(R.id.tv_score).setOnClickListener(this);
        }

        findViewById(R.id.tv_wechat_miniprogram).setOnClickListener(this);
        findViewById(R.id.tv_contact_us).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);

        // When update checks are unsupported, the row is hidden instead of wired, so onClick never
        // receives tv_new_version.
        if (TargetUtils.isUpdateCheckSupported()) {
            findViewById(R.id.tv_new_version).setOnClickListener(this);
        } else {
            findViewById(R.id.tv_new_version).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_about_icon).setOnClickListener(this);
        TextView nameAndVersionTv = findViewById(R.id.tv_about_name_and_version);
        // The first label depends on the user manager, not on clickCount, so the first icon tap
        // may show the same form that is already on screen.
        nameAndVersionTv.setText(String.format("%s %s",
                getString(R.string.app_name), buildVersionText(MyUserManager.getInstance().shouldShowBuildNumber())));

        final int year = Calendar.getInstance().get(Calendar.YEAR);
        TextView aboutCopyrightTv = findViewById(R.id.tv_about_copyright);
        aboutCopyrightTv.setText(getString(R.string.about_copyright_reserved, year));
    }

    /**
     * Picks the Chinese or English release-note asset by locale and hands its name and a title to
     * MarkdownActivity through intent extras.
     */
    public final void openReleaseNote() {
        String assetName = "releaseNoteEN.md";
        if (GeneralUtil.isChineseLocale(this)) {
            assetName = "releaseNoteCN.md";
        }
        Intent intent = new Intent(this, MarkdownActivity.class);
        intent.putExtra("title_name", getString(R.string.about_list_release_note));
        intent.putExtra("asset_res_name", assetName);
        startActivityByDirection(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_privacy_agreement: {
                Intent i = new Intent();
                i.setClass(this, JumpWebViewActivity.class);
                i.putExtra("URL", Config.privacyPolicyUrl);
                startActivityByDirection(i);
            }
            break;
            case R.id.tv_use_clause: {
                Intent i = new Intent();
                i.setClass(this, JumpWebViewActivity.class);
                i.putExtra("URL", Config.useAgreementUrl);
                startActivityByDirection(i);
            }
            break;
            case R.id.tv_score:
                GeneralUtil.openAppStore(this);
                break;
            case R.id.tv_contact_us:
                // The row is always clickable, but nothing happens unless contact is supported for
                // this target.
                if (TargetUtils.isContactSupported()) {
                    startActivityByDirection(new Intent(this, ContactUsActivity.class));
                }
                break;
            case R.id.tv_wechat_miniprogram:
                // Shares the mini program when supported; otherwise a toast says this version does
                // not support it.
                if (TargetUtils.isWechatSupported(this)) {
                    WechatShareUtils.shareMiniProgram(this, WechatShareUtils.MINI_PROGRAM_ID);
                } else {
                    ToastUtils.showUpdateWarnToastResource(this, R.string.error_version_does_not_support);
                }
                break;
            case R.id.iv_about_icon: {
                clickCount++;
                String versionText;
                // Odd counts show the build code and even counts hide it: the first tap (count 1)
                // shows "name(code)" and the second (count 2) shows the name only.
                if (clickCount % 2 == 0) {
                    versionText = buildVersionText(false);
                } else {
                    versionText = buildVersionText(true);
                }
                TextView nameAndVersionTv = findViewById(R.id.tv_about_name_and_version);
                nameAndVersionTv.setText(String.format("%s %s", getString(R.string.app_name), versionText));
            }
            break;
            case R.id.tv_release_note: {
                if (TargetUtils.isReleaseNoteSupported()) {
                    openReleaseNote();
                }
            }
            break;
            case R.id.tv_feedback: {
                // Proceeds only when ensureLoggedIn reports a login. The current user's access
                // token is appended to the feedback URL; if no current user is found, the web
                // activity still starts, but with no URL extra.
                if (ensureLoggedIn()) {
                    Intent i = new Intent();
                    i.setClass(this, JumpWebViewActivity.class);
                    User user = MyUserManager.getInstance().getCurrentUser();
                    if (user != null) {
                        i.putExtra("URL", Config.htmlFeedbackUrl + user.accessToken);
                    }
                    startActivityByDirection(i);
                }
            }
            break;
            case R.id.tv_new_version:
                checkAppUpdate(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setActionBarTitleRes(R.string.more_list_about);

        // initViews must run after setContentView, because it looks up views by id.
        initViews();
    }

}
