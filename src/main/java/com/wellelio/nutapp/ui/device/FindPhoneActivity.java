/*
 * Lets the user turn a device's find-phone setting on or off with a checkbox, and links to the
 * permission status screen. The device arrives in the "nut" extra. Checkbox changes are written to
 * it and saved through updateNut, and the changed nut is handed back as the RESULT_OK result when
 * the user presses back.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;

public class FindPhoneActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    public Nut nut;

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The caller receives the edited device under the same "nut" key, inside the intent that
        // started this screen.
        intent.putExtra("nut", nut);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Only the find-phone checkbox is handled. It stores 1 or 0 in findPhoneState.
        if (compoundButton.getId() != R.id.cb_find_phone || nut == null) {
            return;
        }
        nut.findPhone = checked ? 1 : 0;
        updateNut(nut);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceBinding();
        setContentView(R.layout.activity_find_phone);

        setActionBarTitleRes(R.string.settings_find_phone);

        Intent intent = getIntent();
        this.nut = finishIfNull(intent.getParcelableExtra("nut"));
        setupPermissionTips(nut);
    }

    public final void setupPermissionTips(Nut nut) {
        if (nut == null) {
            return;
        }
        CheckBox cbBox = findViewById(R.id.cb_find_phone);
        // The initial state is set before the listener is attached, so showing the stored value
        // does not trigger a save.
        cbBox.setChecked(this.nut.findPhone == 1);
        cbBox.setOnCheckedChangeListener(this);

        TextView permissionTips = findViewById(R.id.tv_open_permission_tips);
        String template = getString(R.string.permission_status_open_tips);
        // The text after "%1" becomes the link. For example, "Allow it in %1Settings" splits into
        // "Allow it in " and "Settings". Removing "%1" gives "Allow it in Settings", and the span
        // covers index 12 to 20.
        final String[] segments = template.split("%1");
        if (segments.length >= 2) {
            String link = segments[1];
            String text = template.replace("%1", "");
            int linkStart = text.indexOf(link);
            SpannableString span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(getCompatColor(R.color.c6)),
                    linkStart, linkStart + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new PermissionLinkSpan(),
                    linkStart, linkStart + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            permissionTips.setText(span);
        } else {
            // With no "%1", or with nothing after it (split drops trailing empty strings), the tip
            // is shown as plain text.
            permissionTips.setText(template);
        }
        permissionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the tip has a link, the link span opens the screen instead.
                if (segments.length >= 2) {
                    return;
                }
                Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
                startActivityByDirection(intent);
            }
        });
        // Without a link movement method the ClickableSpan would not receive taps.
        permissionTips.setMovementMethod(LinkMovementMethod.getInstance());
    }


    public class PermissionLinkSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
            startActivityByDirection(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The link keeps its colour span but has no underline.
            ds.setUnderlineText(false);
        }
    }
}
