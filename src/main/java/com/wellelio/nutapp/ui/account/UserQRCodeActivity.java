/*
 * Shows the user's avatar and name, a QR code for joining the user's first group, and a tip with a
 * link to the permission status screen. A GroupListViewModel observer takes the first group. If it
 * has a code, buildJoinUrl makes a time-stamped join URL carrying an encrypted code, and
 * QrCodeLoadTask encodes it off the main thread into a bitmap shown on screen. With no groups it
 * sends a group-sync broadcast and waits for the next emission. The bitmap is kept in qrBitmap so
 * onDestroy can recycle it.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.qrcode.encode.QRCodeEncoder;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;

import java.util.List;

public class UserQRCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in bindViews and used by QrCodeLoadTask, so bindViews must run before the group observer
     * can start a task, as onCreate ensures.
     */
    public ProgressBar loadingBar;
    public String joinGroupUrl;
    /**
     * The most recent bitmap from QrCodeLoadTask; onDestroy recycles it.
     */
    public Bitmap qrBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qrcode);

        setActionBarTitleRes(R.string.title_user_qrcode);

        bindViews();
        GroupListViewModel groupListViewModel = obtainGroupListViewModel();
        observeGroups(groupListViewModel);
    }

    @Override
    public void onDestroy() {
        // The isRecycled check stops a second recycle when the bitmap has already been freed.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        super.onDestroy();
    }

    public final void bindViews() {
        // The avatar and name are set only when non-empty; with no user both keep their layout
        // defaults.
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.avatarUrl)) {
                MyImageLoader.loadPortrait((CircleImageView) findViewById(R.id.civ_avatar), user.avatarUrl);
            }
            if (!TextUtils.isEmpty(user.userName)) {
                ((TextView) findViewById(R.id.tv_member_name)).setText(user.userName);
            }
        }

        loadingBar = findViewById(R.id.pb_loading);

        // The text after the "%1" marker becomes the coloured, clickable part. For a string "Open
        // X %1settings", split index 1 is "settings". Removing the marker gives "Open X settings",
        // and indexOf locates the spans' start there.
        String allStr = getString(R.string.permission_status_open_tips);
        String spaceStr = allStr.split("%1")[1];
        allStr = allStr.replace("%1", "");
        int spaceStart = allStr.indexOf(spaceStr);
        SpannableString spannableString = new SpannableString(allStr);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getCompatColor(R.color.c6));
        spannableString.setSpan(redSpan, spaceStart, spaceStart + spaceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PermissionLinkSpan(), spaceStart, spaceStart + spaceStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tipView = findViewById(R.id.tv_open_permission_tips);
        tipView.setText(spannableString);
        tipView.setOnClickListener(this);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; a click on the rest
        // of the view goes to onClick.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void openPermissionStatus() {
        Intent intent = new Intent(this, PermissionStatusActivity.class);
        startActivityByDirection(intent);
    }

    public final void observeGroups(GroupListViewModel groupListViewModel) {
        if (groupListViewModel != null) {
            groupListViewModel.getGroups().observe(this, new Observer<List<Group>>() {
                @Override
                public void onChanged(List<Group> groups) {
                    // Only the first group is used. A null or empty list sends
                    // sendSyncGroupBroadcast instead of drawing anything.
                    if (groups != null && groups.size() > 0) {
                        Group group = groups.get(0);
                        if (group != null && !TextUtils.isEmpty(group.groupCode)) {
                            User user = MyUserManager.getInstance().getUser();
                            joinGroupUrl = makeJoinUrl(group.groupCode, user);

                            if (!TextUtils.isEmpty(joinGroupUrl)) {
                                // Every emission whose first group has a code starts a fresh
                                // encoding task and a new bitmap.
                                new QrCodeLoadTask().execute(joinGroupUrl);
                            }
                        }
                    } else {
                        sendSyncGroupBroadcast();
                    }
                }
            });
        }
    }

    /**
     * Returns "" when the code is empty or the user is null. The uuid without dashes, the current
     * time in seconds, that time plus 1, and the group code go to AESUtils.totpEncrypt, and the
     * result is hex-encoded. The URL carries the raw uuid, that hex, the same timestamp and the
     * app target, with the values appended as-is.
     */
    public final String buildJoinUrl(String groupCode, User user) {
        String qrcodeUrl = "";
        if (!TextUtils.isEmpty(groupCode) && user != null) {
            long timestamp = CalendarUtils.currentTimeSeconds();
            long startTime = timestamp;
            long endTime = timestamp + 1;
            String uuidHexString = user.uuid.replace("-", "");
            byte[] encryptedCode = AESUtils.totpEncrypt(uuidHexString, startTime, endTime, groupCode);
            String hexEncoded = AESUtils.bytesToHex(encryptedCode);
            qrcodeUrl = Config.h5BaseUrl + "joinGroup?" +
                    "uuid=" + user.uuid +
                    "&code=" + hexEncoded
                    + "&timestamp=" + timestamp
                    + "&app=" + TargetUtils.getAppTarget();
        }
        return qrcodeUrl;
    }

    public final Bitmap encodeQrCode(String qrcodeUrl) {
        // The intent is never started; it only carries the format, type and data extras that
        // QRCodeEncoder reads.
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
        intent.putExtra("ENCODE_FORMAT", barcodeFormat.toString());//生成二维码QR_CODE，条形码
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");//内容的编码格式
        intent.putExtra("ENCODE_DATA", qrcodeUrl);//内容，最终生成后的样子

        // To create a QR code whose side is 7/8 of the
        // smaller dimension of the screen, we compute
        // the screen dimensions.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        // Integer maths multiplies before dividing, so on a 1080 x 2340 screen the side is 1080 *
        // 7 / 8 = 945 pixels.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;

        // Encode as a QR code symbol.
        QRCodeEncoder qrCodeEncoder;
        try {
            qrCodeEncoder = new QRCodeEncoder(this, intent, smallerDimension, true);
            return qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String makeJoinUrl(String groupCode, User me) {
        return buildJoinUrl(groupCode, me);
    }

    /**
     * doInBackground encodes off the main thread; onPreExecute and onPostExecute run on the main
     * thread, showing the loading bar and then hiding it and storing and showing the bitmap.
     */
    public class QrCodeLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        public Bitmap doInBackground(String... params) {
            String key = params[0];
            return encodeQrCode(key);
        }

        @Override
        public void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            loadingBar.setVisibility(View.GONE);
            qrBitmap = bitmap;
            ImageView qrCodeImage = findViewById(R.id.iv_qr_code);
            qrCodeImage.setImageBitmap(qrBitmap);
        }
    }

    /**
     * Opens the permission status screen from the tip's span when the tip view has no click
     * listener of its own (otherwise that listener opens it), and removes the default underline;
     * the colour comes from the separate ForegroundColorSpan.
     */
    public class PermissionLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {
            if (!textView.hasOnClickListeners()) {
                Intent intent = new Intent(UserQRCodeActivity.this, PermissionStatusActivity.class);
                startActivityByDirection(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the tip view is handled; a tap on it opens the same permission status screen as the
        // span does.
        switch (v.getId()) {
            case R.id.tv_open_permission_tips:
                openPermissionStatus();
                break;
            default:
                break;
        }
    }
}
