/*
 * Lets the user switch the find-phone option for one Nut and links to the permission status page.
 * onCreate reads the "nut" extra, and setupViews binds the checkbox and builds the tips text. Each
 * checkbox change writes voiceAssistant as 1 or 0 and saves the nut. On back, the possibly changed
 * nut is put on the launch intent and returned with RESULT_OK.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;

public class FindPhoneActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    public Nut nut;

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra("nut", nut);
        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the find-phone checkbox is handled, and nothing is saved when no nut was loaded.
        int id = buttonView.getId();
        if (id == R.id.cb_find_phone) {
            if (nut != null) {
                nut.voiceAssistant = isChecked ? 1 : 0;
                saveNut(nut);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        setContentView(R.layout.activity_find_phone);
        setTitleRes(R.string.settings_find_phone);

        Nut cacheNut = getIntent().getParcelableExtra("nut");
        nut = safeGet(cacheNut);

        setupViews(nut);
    }

    /**
     * When nut is null nothing is bound, so the checkbox keeps its layout state and gets no
     * listener.
     */
    public final void setupViews(Nut nut) {
        if (nut == null) {
            return;
        }

        boolean checked = this.nut.voiceAssistant == 1;
        CheckBox cbFindPhone = findViewById(R.id.cb_find_phone);
        cbFindPhone.setChecked(checked);
        cbFindPhone.setOnCheckedChangeListener(this);

        TextView tvOpenPermissionTips = findViewById(R.id.tv_open_permission_tips);
        String tips = getString(R.string.permission_status_open_tips);

        // The text after the "%1" marker becomes the link. For example, "Tap %1here" splits into
        // "Tap " and "here", removing the marker gives "Tap here", and the span covers index 4 to
        // 8. With more than one marker only the second piece is linked, while every marker is
        // removed.
        String[] tipSplit = tips.split("%1");
        if (tipSplit.length >= 2) {
            String linkTips = tipSplit[1];

            // 去掉特殊字符
            tips = tips.replace("%1", "");

            int startIndex = tips.indexOf(linkTips);
            int stopIndex = startIndex + linkTips.length();
            SpannableString spString = new SpannableString(tips);

            int color = getColorCompat(R.color.c6);

            spString.setSpan(new ForegroundColorSpan(color), startIndex, stopIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spString.setSpan(new PermissionLinkSpan(), startIndex, stopIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvOpenPermissionTips.setText(spString);
        } else {
            tvOpenPermissionTips.setText(tips);
        }

        // A tap anywhere on the TextView opens the permission page. PermissionLinkSpan sees this
        // listener and does nothing itself.
        tvOpenPermissionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
                openPage(intent);
            }
        });

        // The ClickableSpan only receives taps once this movement method is set.
        tvOpenPermissionTips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Colour comes from the separate ForegroundColorSpan; this span supplies click handling and
     * switches off the underline.
     */
    public class PermissionLinkSpan extends ClickableSpan {

        @Override
        public void onClick(View view){
            // The TextView's own click listener already opens the page for the same tap.
            if (view.hasOnClickListeners()) {
                return;
            }
            Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
            openPage(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            //去除连接下划线
            ds.setUnderlineText(false);
        }
    }
}
