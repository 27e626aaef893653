/*
 * Shows the signed-in user's profile and lets them change avatar, nickname and gender, bind a
 * phone or email, sign out or delete the account. onCreate finds the views, fills them from
 * UserManager's current user and starts copying the view model's nut list into nuts. Clicks open
 * dialogs, sheets or bind screens. Their results come back through the listener callbacks and
 * onActivityResult, which either change and save the stored user through saveUser or redraw it
 * through refreshUserInfo. Logout asks for confirmation, naming every nut with a non-zero state,
 * records an event, then calls the logout API and signs out on every path.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import b.o.r;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;

import app.common.core.EventTracker;
import app.common.core.ImageLoader;
import app.common.core.account.UserManager;
import app.common.core.api.ApiCallback;
import app.common.core.api.ApiClient;
import app.common.core.ui.dialog.widgets.BaseSheetDialog;
import app.common.core.ui.dialog.widgets.DialogClickListener;
import app.common.core.ui.dialog.widgets.DialogHelper;
import app.common.core.ui.dialog.widgets.GenderSelectDialog;
import app.common.core.ui.dialog.widgets.InputTextDialog;
import app.common.core.ui.dialog.widgets.LoadingDialog;
import app.common.core.ui.dialog.widgets.MessageDialog;
import app.common.core.ui.dialog.widgets.PickPhotoSheet;
import app.common.core.ui.dialog.widgets.ProfileMoreSheet;
import app.common.core.util.CropHelper;
import app.common.core.util.SystemUtils;
import app.common.core.util.TextFormatter;
import app.common.core.util.ToastUtils;
import app.common.core.viewmodel.NutViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeEditActivity extends BaseActivity implements View.OnClickListener, DialogClickListener,
        BaseSheetDialog.OnSheetActionListener, GenderSelectDialog.OnGenderSelectedListener {
    /**
     * These view fields are assigned in initViews; refreshUserInfo and the callbacks write into
     * them, so they are null until initViews has run.
     */
    public ShadowCircleImageView avatarView;
    public TextView nameView;
    public TextView genderView;
    public TextView phoneView;
    public TextView emailView;
    /**
     * onActivityResult matches these request codes to redraw the phone or email row after the bind
     * screens return.
     */
    public final int phoneRequestCode = 4;
    public final int emailRequestCode = 5;

    /**
     * Holds the latest list passed to observeNuts' callback. It starts empty, so a logout before
     * the first delivery counts as having no bound nuts.
     */
    public List<Nut> nuts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_edit);
        setTitleText(R.string.title_personal);
        // initViews must run before refreshUserInfo, because refreshUserInfo writes into the view
        // fields it assigns.
        initViews();
        refreshUserInfo();
        observeNuts(getNutViewModel());
    }

    public void initViews() {
        avatarView = findViewById(R.id.riv_avatar);
        nameView = findViewById(R.id.tv_name_setting);
        genderView = findViewById(R.id.tv_gender_setting);
        phoneView = findViewById(R.id.tv_phone_bind);
        emailView = findViewById(R.id.tv_email_bind);

        // The avatar and name rows respond to taps on their value views, while gender, phone and
        // email respond to taps on their title views.
        findViewById(R.id.riv_avatar).setOnClickListener(this);
        findViewById(R.id.tv_name_setting).setOnClickListener(this);
        findViewById(R.id.tv_gender_title).setOnClickListener(this);
        findViewById(R.id.tv_phone_bind_title).setOnClickListener(this);
        findViewById(R.id.tv_email_bind_title).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    public void showLogoutDialog() {
        // With no stored user there is nothing to sign out, so the login screen opens instead of
        // the dialog.
        if (UserManager.getInstance().getUser() == null) {
            goToLogin();
        }else {
            String boundNutIds = getBoundNutNames();
            String msg;
            int btnText;
            // For example, two nuts named A and B with non-zero state give "A","B", which selects
            // the force-quit message and button; an empty string selects the plain quit message.
            if (TextUtils.isEmpty(boundNutIds)) {
                msg = getString(R.string.dmsg_quit);
                btnText = R.string.dbtn_logout;
            } else {
                msg = getString(R.string.dmsg_force_quit, boundNutIds);
                btnText = R.string.dbtn_force_logout;
            }
            MessageDialog.newInstance(MeEditActivity.this, "", msg, false,
                    btnText, (dialog, which) -> {
                        // The logout status comes from the names captured when the dialog was
                        // built, not from the list at the moment of the click.
                        String logoutStatus = TextUtils.isEmpty(boundNutIds)
                                ? "value_normal_logout" : "value_force_logout";
                        trackLogoutEvent(logoutStatus);
                        logout2();
                    }, R.string.dbtn_cancel, (dialog, which) -> {
                        onCancelClick();
                    }).show(MeEditActivity.this);

        }
    }

    public void refreshUserInfo() {
        User user = UserManager.getInstance().getUser();
        // Without a user the views keep whatever text the layout gave them.
        if (user == null) {
            return;
        }
        ImageLoader.loadImage(avatarView, user.avatar);
        if (!TextUtils.isEmpty(user.nickname)) {
            nameView.setText(user.nickname);
        }
        // The gender text is only set when the nickname is non-empty and the gender is 1 or 2; any
        // other value leaves the text unchanged.
        if (!TextUtils.isEmpty(user.nickname)) {
            if (user.gender == 1) {
                genderView.setText(R.string.sex_man);
            }else if (user.gender == 2) {
                genderView.setText(R.string.sex_women);
            }
        }

        if (!TextUtils.isEmpty(user.getPhone())) {
            phoneView.setText(TextFormatter.formatPhone(user.getPhone()));
            phoneView.setTextColor(getColorCompat(R.color.c6));
        } else {
            phoneView.setText(R.string.me_edit_third_unbind);
            phoneView.setTextColor(getColorCompat(R.color.c3));
        }
        // An unbound email shows the unbind text and leaves the red point untouched. A bound but
        // unverified email shows the unverified text in c11 with the red point visible. A verified
        // email shows the formatted address in c6 with the red point hidden.
        if (user.isEmailUnbound()) {
            emailView.setText(R.string.me_edit_third_unbind);
            emailView.setTextColor(getColorCompat(R.color.c3));
        } else {
            boolean verified = user.isEmailVerified();
            String value = verified ? TextFormatter.formatEmail(user.email.address) : getString(R.string.me_edit_third_unverified);
            int color = verified ? R.color.c6 : R.color.c11;
            emailView.setText(value);
            emailView.setTextColor(getColorCompat(color));
            findViewById(R.id.iv_bind_email_red_point).setVisibility(verified ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null user is ignored. Otherwise the user is stored first, and only then is
     * onUserInfoChanged called.
     */
    public final void saveUser(User user) {
        if (user != null) {
            UserManager.getInstance().saveUser(user);
            onUserInfoChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_avatar:
                pickAvatar();
                break;
            case R.id.tv_name_setting:
                User user = UserManager.getInstance().getUser();
                if (user == null) {
                    return;
                }
                // The "input_text" tag is what onTextInputResult switches on, so the two strings
                // must match.
                InputTextDialog.newInstance(this, user.nickname, this)
                        .show(getSupportFragmentManager(), "input_text");
                break;
            case R.id.tv_gender_title:
                User user1 = UserManager.getInstance().getUser();
                if (user1 == null) {
                    return;
                }
                GenderSelectDialog.newInstance(this, user1.gender).show(getSupportFragmentManager(),"selectGender");
                break;
            case R.id.tv_phone_bind_title:
                User user2 = UserManager.getInstance().getUser();
                if (user2 == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, BindPhoneActivity.class);
                // An empty phone opens the bind screen with type 100; an existing phone opens it
                // with type 101.
                if (TextUtils.isEmpty(user2.getPhone())) {
                    intent.putExtra("bind_type", 100);  //绑定手机号
                } else {
                    intent.putExtra("bind_type", 101);  //修改手机号
                }
                launchForResult(intent, phoneRequestCode);
                break;
            case R.id.tv_email_bind_title:
                User user3 = UserManager.getInstance().getUser();
                if (user3 == null) {
                    return;
                }
                Intent intent2 = new Intent();
                intent2.setClass(this, BindEmailActivity.class);
                // If none of the three email checks holds, no bind_type extra is added and the
                // screen still opens.
                if (user3.isEmailUnbound()) {
                    intent2.putExtra("bind_type", 100);  //绑定邮箱
                } else if (user3.isEmailUnverified()) {
                    intent2.putExtra("bind_type", 102);  //邮箱待验证
                } else if (user3.isEmailVerified()) {
                    intent2.putExtra("bind_type", 101);  //修改邮箱
                }
                launchForResult(intent2, emailRequestCode);
                break;
            case R.id.btn_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Storage permission is checked before camera permission. Each request uses the code that
     * onRequestPermissionsResult matches to call this method again, so granting storage leads
     * straight to the camera check.
     */
    public final void pickAvatar(){
        if (!SystemUtils.hasStoragePermission(this)) {
            SystemUtils.requestStoragePermission(this,102);
            return;
        }
        if (SystemUtils.hasCameraPermission(this)) {
            PickPhotoSheet.newInstance().setListener(this).show(getSupportFragmentManager());
        } else {
            SystemUtils.requestCameraPermission(this,101);
        }
    }

    @Override
    public void onGenderSelected(GenderSelectDialog dialog, int gender) {
        // The user is changed and saved, and the row is then redrawn with the same gender rule as
        // refreshUserInfo, before the dialog is reset.
        dialog.dismissAllowingStateLoss();
        User user = UserManager.getInstance().getUser();
        user.gender = gender;
        saveUser(user);
        if (!TextUtils.isEmpty(user.nickname)) {
            if (user.gender == 1) {
                genderView.setText(R.string.sex_man);
            }else if (user.gender == 2) {
                genderView.setText(R.string.sex_women);
            }
        }
        dialog.reset();
    }

    @Override
    public void onTextInputResult(b.m.a.c_2 dialog, int code) {
        // Dialogs are told apart by their fragment tag; only the nickname input is handled.
        switch (dialog.getTag()) {
            case "input_text":
                User user = UserManager.getInstance().getUser();
                user.nickname = ((InputTextDialog) dialog).getInputText();
                nameView.setText(user.nickname);
                saveUser(user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSheetAction(String tag, Bundle bundle) {
        switch (tag) {
            // Both photo sources hand the path stored under "pick_photo_path" to CropHelper.
            case "pick_photo_gallery":
            case "pick_photo_camera":
                CropHelper.startCrop(this, bundle.getString("pick_photo_path"));
                break;
            // This activity listens to both PickPhotoSheet and ProfileMoreSheet, so the action tag
            // decides the branch; "user_profile_1" starts account deletion.
            case "user_profile_1":
                requestDeleteAccount();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if(resultCode != RESULT_OK){
            return;
        }
        // A 6709 result sets the avatar to the path from CropHelper.getCroppedPath, shows it and
        // saves the user. Phone and email results only re-read the stored user to redraw the rows.
        if (requestCode == 6709) {
            User user = UserManager.getInstance().getUser();
            user.avatar = CropHelper.getCroppedPath(data);
            ImageLoader.loadImage(avatarView, user.avatar);
            saveUser(user);
        } else if (requestCode == phoneRequestCode || requestCode == emailRequestCode) {
            refreshUserInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            ProfileMoreSheet.newInstance().setListener(this).show(getSupportFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both avatar permission codes lead back to pickAvatar, but only when every permission was
        // granted; a denial does nothing.
        if (requestCode == 101 || requestCode == 102) {
            if (SystemUtils.isAllGranted(grantResults)) {
                pickAvatar();
            }
        }
    }

    public final void requestDeleteAccount() {
        // With no network the user only sees a toast and no request is sent. The loading dialog is
        // dismissed in both callbacks, but only success signs out.
        if (!SystemUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.error_no_network);
            return;
        }
        LoadingDialog.show(this);
        ApiClient.getService().deleteAccount().enqueue(new ApiCallback() {

            @Override
            public void onError(ApiError e) {
                DialogHelper.dismissLoading(MeEditActivity.this);
            }

            @Override
            public void onSuccess(String r) {
                DialogHelper.dismissLoading(MeEditActivity.this);
                ToastUtils.show(MeEditActivity.this, R.string.toast_success);
                signOut(false);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    public final void logout2() {
        // Unlike account deletion, logging out without a network signs out at once without calling
        // the server.
        if (!SystemUtils.isNetworkAvailable(this)) {
            signOut(false);
            return;
        }
        LoadingDialog.show(this);
        ApiClient.getService().logout().enqueue(new ApiCallback() {

            @Override
            public void onError(ApiError e) {
                DialogHelper.dismissLoading(MeEditActivity.this);
                signOut(false);
            }

            @Override
            public void onSuccess(String r) {
                DialogHelper.dismissLoading(MeEditActivity.this);
                signOut(false);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    public final void trackLogoutEvent(String status) {
        // For example, a force logout while online with three nuts in the list sends
        // value_force_logout, value_yes and "3". The count is the size of the whole list, not just
        // the bound nuts.
        String netStatus = SystemUtils.isNetworkAvailable(this) ? "value_yes" : "value_no";
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("key_logout_status", status);
        valueMap.put("key_network_status", netStatus);
        if (nuts != null) {
            valueMap.put("key_device_bind_count", nuts.size()+"");
        }
        EventTracker.onEvent(this, "event_logout", valueMap);
    }

    public final void observeNuts(NutViewModel p) {
        // With a null view model nothing is registered and nuts stays empty.
        if (p != null) {
            p.getNuts().i(MeEditActivity.this, new r<List<Nut>>() {
                @Override
                public void a(List<Nut> nutList) {
                    // The existing list is cleared and refilled rather than replaced, so a null
                    // delivery leaves the previous contents in place.
                    if (nutList != null && nuts != null) {
                        nuts.clear();
                        nuts.addAll(nutList);
                    }
                }
            });
        }
    }

    // Quoted, comma-separated names of the nuts whose state is non-zero
    public final String getBoundNutNames() {
        // For example, nuts Keys (state 1), Bag (state 0) and Car (state 2) give "Keys","Car". An
        // empty list, or one where every state is 0, gives an empty string.
        String rest = "";
        if (nuts != null && !nuts.isEmpty()) {
            for (Nut n : nuts) {
                if (n.state != 0) {
                    // A comma goes in front of every name except the first.
                    if (!rest.isEmpty()) {
                        rest = rest + ",";
                    }
                    rest = rest + "\"" + n.name + "\"";
                }
            }
        }
        return rest;
    }
}
