/*
 * Shares a nut by a link: shows the nut's share link (signed like an invite: the hex of user
 * uuid + nut uuid + timestamp) as a QR code to scan, and the share button sends the same link by
 * chat, SMS or email through LookForShareBLDialog. Whoever opens the link asks to share the nut;
 * ShareManageActivity reloads its share list when this screen closes.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.qrcode.encode.QRCodeEncoder;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LookForShareBLDialog;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import timber.log.Timber;

public class LookForShareActivity extends BaseActivity implements View.OnClickListener,
        BottomListDialog.BottomListTypeListener {

    public Nut nut;
    public String shareUrl;
    public Bitmap qrBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_for_share);
        setActionBarTitleRes(R.string.title_look_for_share);
        // The nut comes from the "nut" extra; the null check below also covers a missing signed-in
        // user, so the screen closes without building a link in either case.
        nut = finishIfNull(getIntent().getParcelableExtra("nut"));
        User user = MyUserManager.getInstance().getCurrentUser();
        if (nut == null || user == null) {
            finish();
            return;
        }
        // The timestamp is read once, in seconds, when the screen is created, so the QR code and
        // every shared text carry the same link until the screen is opened again.
        shareUrl = buildShareUrl(nut, user, String.valueOf(CalendarUtils.currentTimeSeconds()));
        findViewById(R.id.btn_look_for_share).setOnClickListener(this);
        try {
            // QRCodeEncoder reads the text to encode from the "ENCODE_DATA" extra of this intent;
            // the size is the qrcode_size dimension in pixels.
            Intent encode = new Intent();
            encode.putExtra("ENCODE_DATA", shareUrl);
            qrBitmap = new QRCodeEncoder(this, encode, getResources().getDimensionPixelSize(R.dimen.qrcode_size), false).encodeAsBitmap();
            ((ImageView) findViewById(R.id.iv_look_for_share_qrcode)).setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            // If encoding fails, the image view stays empty and qrBitmap stays null, but the share
            // button still sends the link.
            Timber.e(e, "encode share link failed");
        }
    }

    /**
     * Static and free of activity state, so the same link can be built elsewhere from a nut, a
     * user and a timestamp string.
     */
    public static String buildShareUrl(Nut nut, User user, String timestamp) {
        // The sign is the hex of the bytes of user uuid, nut uuid and timestamp joined with no
        // separator; for uuids "u1" and "n1" and timestamp "100" the signed text is "u1n1100".
        String sign = GeneralUtil.bytesToHex(GeneralUtil.toBytes(user.uuid + nut.getUuid() + timestamp));
        return Config.h5BaseUrl + "lookForShare?articleUuid=" + nut.getUuid() + "&timestamp=" + timestamp
                + "&sign=" + sign + "&uuid=" + user.uuid;
    }

    @Override
    public void onDestroy() {
        // qrBitmap is null when encoding failed, so the recycle is skipped.
        if (qrBitmap != null) {
            qrBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_look_for_share) {
            LookForShareBLDialog.newInstance().setTypeListener(this).showBottomSheet(getSupportFragmentManager());
        }
    }

    @Override
    public void onTypeSelected(String type, Bundle args) {
        // The message is the formatted string with the nut's name and the link, so every channel
        // sends the same text.
        String text = getString(R.string.look_for_share_text, nut.name, shareUrl);
        Intent intent;
        switch (type) {
            // SMS goes through a "smsto:" URI with no number, so the messaging app opens with only
            // the body filled in.
            case "look_for_share_2":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                break;
            case "look_for_share_3":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_look_for_share));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            // Any other type, including the chat entry, opens the system chooser over all apps
            // that accept plain text.
            default:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent = Intent.createChooser(intent, getString(R.string.title_look_for_share));
                break;
        }
        // With no app to handle the intent, the failure is only logged and the screen stays as it
        // is.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Timber.w(e, "no app to share with");
        }
    }
}
