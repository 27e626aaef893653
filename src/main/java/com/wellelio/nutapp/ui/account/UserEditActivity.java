/*
 * Shows the signed-in user's profile (avatar, name, gender, bound phone and email, push switches)
 * and lets each item be edited through dialogs or child activities. Local edits go through
 * saveUser, which writes the User into MyUserManager and then uploads it. Phone and email are
 * changed in child activities, and onActivityResult picks up those changes by re-reading the user.
 * A LiveData observer keeps boundNuts in step with the nut list; the logout dialog uses it to name
 * the nuts in its warning and to report a count. Account deletion and logout call the server, then
 * leave through logoutLocally.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.ShadowCircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.SelectGenderDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.UserProfileBLDialog;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PickPhotoUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the listener for its own clicks, checkbox toggles, dialog buttons,
 * bottom-list choices and gender picks, so every dialog it opens reports back to a method here.
 */
public class UserEditActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener,
        BottomListDialog.BottomListTypeListener, SelectGenderDialogFragment.OnGenderSelectedListener {

    /**
     * Passed to startActivityForResultByDirection and compared in onActivityResult; both codes
     * lead to the same refresh, but they must not collide with the crop request code checked
     * there.
     */
    public final int phoneRequestCode = 4;
    public final int emailRequestCode = 5;

    /**
     * Filled by initViews; refreshUserInfo and the edit callbacks write into these, so initViews
     * must run first.
     */
    public ShadowCircleImageView avatarView;
    public TextView nameText;
    public TextView genderText;
    public TextView phoneText;
    public TextView emailText;

    /**
     * Holds the latest nut list from the observer, updated in place. Before the first emission it
     * is empty, so the logout dialog then shows the plain quit message.
     */
    public List<Nut> boundNuts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_edit);
        setActionBarTitleRes(R.string.title_personal);

        // Order matters: refreshUserInfo writes into the views that initViews looks up, and would
        // hit null references if called first.
        initViews();
        refreshUserInfo();

        NutListViewModel nutListViewModel = obtainNutListViewModel();
        observeNuts(nutListViewModel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more_black, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The overflow item opens the profile bottom list; its "user_profile_1" choice returns
        // through onTypeSelected and starts the delete confirmation.
        if (id == R.id.action_more) {
            UserProfileBLDialog.newInstance()
                    .setTypeListener(this)
                    .showBottomSheet(getSupportFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the user from MyUserManager on every call; with no user the views keep their layout
     * defaults. The name is overwritten only when non-empty, and gender 1 or 2 picks a label while
     * any other value leaves the text unchanged.
     */
    public void refreshUserInfo() {
        User user = MyUserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        MyImageLoader.loadPortrait(avatarView, user.avatarUrl);
        if (!TextUtils.isEmpty(user.userName)) {
            nameText.setText(user.userName);
        }
        if (!TextUtils.isEmpty(user.userName)) {
            if (user.gender == 1) {
                genderText.setText(R.string.sex_man);
            } else if (user.gender == 2) {
                genderText.setText(R.string.sex_women);
            }
        }
        // The phone row shows the formatted getMobileNumber value in colour c6 when present,
        // otherwise the unbound label in c3.
        if (!TextUtils.isEmpty(user.getMobileNumber())) {
            phoneText.setText(FormatUtils.formatPhone(user.getMobileNumber()));
            phoneText.setTextColor(getCompatColor(R.color.c6));
        } else {
            phoneText.setText(R.string.me_edit_third_unbind);
            phoneText.setTextColor(getCompatColor(R.color.c3));
        }
        // The email row has three states: missing (unbound label, c3), present but unverified
        // (unverified label, c11, red dot shown) and verified (formatted address, c6, red dot
        // hidden).
        if (user.isEmailMissing()) {
            emailText.setText(R.string.me_edit_third_unbind);
            emailText.setTextColor(getCompatColor(R.color.c3));
        } else {
            boolean verified = user.isEmailVerified();
            String emailStr = verified ? FormatUtils.formatEmail(user.email.address) : getString(R.string.me_edit_third_unverified);
            int colorRes = verified ? R.color.c6 : R.color.c11;
            emailText.setText(emailStr);
            emailText.setTextColor(getCompatColor(colorRes));
            // The red dot is touched only when an email exists; when the email is missing it keeps
            // whatever visibility the layout gave it.
            findViewById(R.id.iv_bind_email_red_point).setVisibility(verified ? View.GONE : View.VISIBLE);
        }

    }

    public void initViews() {
        avatarView = findViewById(R.id.riv_avatar);
        nameText = findViewById(R.id.tv_name_setting);
        genderText = findViewById(R.id.tv_gender_setting);
        phoneText = findViewById(R.id.tv_phone_bind);
        emailText = findViewById(R.id.tv_email_bind);

        findViewById(R.id.riv_avatar).setOnClickListener(this);
        findViewById(R.id.tv_name_setting).setOnClickListener(this);
        findViewById(R.id.tv_gender_title).setOnClickListener(this);
        findViewById(R.id.tv_phone_bind_title).setOnClickListener(this);
        findViewById(R.id.tv_email_bind_title).setOnClickListener(this);
        findViewById(R.id.tv_user_qrcode_title).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        // The QR row is hidden unless TargetUtils allows it; the title's click listener is wired
        // either way.
        if (TargetUtils.isQrCodeEnabled(this)) {
            findViewById(R.id.fl_user_qrcode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fl_user_qrcode).setVisibility(View.GONE);
        }
        //app推送
        CheckBox cbAppPushEnable = findViewById(R.id.cb_app_push_enable);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not fire onCheckedChanged and restart or stop push.
        cbAppPushEnable.setChecked(MyUserManager.getInstance().isAppPushEnabled());
        cbAppPushEnable.setOnCheckedChangeListener(this);
        //个性化推送
        CheckBox cbPersonalizedPushEnable = findViewById(R.id.cb_personalized_push_enable);
        cbPersonalizedPushEnable.setChecked(MyUserManager.getInstance().isPersonalizedPushEnabled());
        cbPersonalizedPushEnable.setOnCheckedChangeListener(this);

        // Both push rows are shown when either the general or the vendor push check passes, and
        // both are hidden otherwise.
        if (GeneralUtil.isPushSupported(this) || GeneralUtil.isVendorPushSupported(this)) {
            findViewById(R.id.fl_user_app_push).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_user_personalized_push).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fl_user_app_push).setVisibility(View.GONE);
            findViewById(R.id.fl_user_personalized_push).setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the "bind_type" extra from the email state: missing gives 100, unverified 102,
     * verified 101. If none of the three checks holds, no extra is added. The result comes back
     * under emailRequestCode.
     */
    public final void openBindEmail() {
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            Intent intent = new Intent();
            intent.setClass(this, BindEmailActivity.class);
            if (user.isEmailMissing()) {
                intent.putExtra("bind_type", 100);
            } else if (user.isEmailUnverified()) {
                intent.putExtra("bind_type", 102);
            } else if (user.isEmailVerified()) {
                intent.putExtra("bind_type", 101);
            }
            startActivityForResultByDirection(intent, emailRequestCode);
        }
    }

    /**
     * The "bind_type" extra is 100 when getMobileCountryCode is empty and 101 otherwise; the
     * result returns under phoneRequestCode.
     */
    public final void openBindPhone() {
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            Intent intent = new Intent();
            intent.setClass(this, BindPhoneActivity.class);
            if (TextUtils.isEmpty(user.getMobileCountryCode())) {
                intent.putExtra("bind_type", 100);
            } else {
                intent.putExtra("bind_type", 101);
            }
            startActivityForResultByDirection(intent, phoneRequestCode);
        }
    }

    /**
     * The dialog message is the shared-nut deletion text with a question mark appended. Confirm
     * leads to deleteAccount; cancel runs a no-op. Nothing is shown when there is no user.
     */
    public final void confirmDeleteAccount() {
        User user = MyUserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        EasyDialog.newDialog(this, getString(R.string.delete_account), String.format("%s?", getString(R.string.dmsg_delete_shared_nut)),
                false, R.string.dbtn_delete,
                (dialog, which) -> onDeleteAccountConfirmed(dialog, which),
                R.string.dbtn_cancel, UserEditActivity::onDialogCancelled
        ).showInActivity(this);
    }

    /**
     * An empty callback, so cancel only closes the dialog.
     */
    public static void onDialogCancelled(DialogFragment dialog, int which) {
    }

    private void onDeleteAccountConfirmed(DialogFragment dialog, int which) {
        deleteAccount();
    }


    /**
     * With no user it skips the dialog and goes straight to startLogoutActivity. Otherwise a
     * non-empty nut list switches to the force-logout message, with the names inserted, and the
     * force-logout button text. The names are captured for the confirm handler; cancel triggers
     * broadcastSyncUser.
     */
    public void showLogoutDialog() {
        User user = MyUserManager.getInstance().getUser();
        if (user == null) {
            startLogoutActivity();
            return;
        }
        String nuts = buildNutNamesList();
        String content;
        int buttonTextRes;
        if (TextUtils.isEmpty(nuts)) {
            content = getString(R.string.dmsg_quit);
            buttonTextRes = R.string.dbtn_logout;
        } else {
            content = getString(R.string.dmsg_force_quit, nuts);
            buttonTextRes = R.string.dbtn_force_logout;
        }
        EasyDialog.newDialog(this,
                "",
                content,
                false,
                buttonTextRes,
                (dialog, which) -> onLogoutConfirmed(nuts, dialog, which),
                R.string.dbtn_cancel,
                (dialog, which) -> onLogoutCancelled(dialog, which)
        ).showInActivity(this);
    }

    /**
     * Shows the camera/gallery bottom list only when both permissions are held. Otherwise it
     * requests them with code 101, and onRequestPermissionsResult calls this method again once
     * everything is granted.
     */
    public final void pickAvatar() {
        boolean isMPermission = GeneralUtil.hasCameraAndStoragePermission(this);
        if (isMPermission) {
            PickPhotoBLDialog.newInstance()
                    .setTypeListener(this)
                    .showBottomSheet(getSupportFragmentManager());
        } else {
            GeneralUtil.requestCameraAndStoragePermission(this, 101);
        }
    }

    public final void openQrCode() {
        Intent intent = new Intent();
        intent.setClass(this, UserQRCodeActivity.class);
        startActivityByDirection(intent);
    }

    @Override
    public void onClick(View v) {
        // For the name and gender rows, a null user leads to return, which here has the same
        // effect as break.
        switch (v.getId()) {
            case R.id.riv_avatar:
                pickAvatar();
                break;
            case R.id.tv_phone_bind_title:
                openBindPhone();
                break;
            case R.id.tv_email_bind_title:
                openBindEmail();
                break;
            case R.id.tv_user_qrcode_title:
                openQrCode();
                break;
            case R.id.tv_name_setting:
                User user = MyUserManager.getInstance().getUser();
                if (user == null) {
                    return;
                }
                // The "input_text" tag must match the case in onDialogButtonClick, which is where
                // the new name is applied.
                InputTextDialogFragment.newTitledInstance(this, user.userName, this)
                        .show(getSupportFragmentManager(), "input_text");
                break;
            case R.id.tv_gender_title:
                User user2 = MyUserManager.getInstance().getUser();
                if (user2 == null) {
                    return;
                }
                // This dialog's result arrives through onGenderSelected, not by tag, so the
                // "selectGender" tag is only used to show it.
                SelectGenderDialogFragment.newInstance(this, user2.gender)
                        .show(getSupportFragmentManager(), "selectGender");
                break;
            case R.id.btn_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Dismisses the dialog, stores the gender and saves, which updates MyUserManager and uploads.
     * It then updates the label using the same rule as refreshUserInfo, and releases the dialog
     * last.
     */
    @Override
    public void onGenderSelected(SelectGenderDialogFragment dialog, int gender) {
        dialog.dismissAllowingStateLoss();
        User user = MyUserManager.getInstance().getUser();
        user.gender = gender;
        saveUser(user);
        if (!TextUtils.isEmpty(user.userName)) {
            if (gender == 1) {
                genderText.setText(R.string.sex_man);
            } else if (gender == 2) {
                genderText.setText(R.string.sex_women);
            }
        }
        dialog.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, including a cancelled crop or bind screen.
        if (resultCode != RESULT_OK) return;
        // The child activity changed the user's phone or email, so the rows are rebuilt from
        // MyUserManager.
        if (requestCode == phoneRequestCode || requestCode == emailRequestCode) {
            refreshUserInfo();
            return;
        }
        // result of the avatar crop
        if (requestCode == 6709) {
            // The crop output's local file path becomes avatarUrl, is shown at once, and is then
            // saved, which also uploads it.
            User user = MyUserManager.getInstance().getUser();
            String filePath = PickPhotoUtils.getCropResultPath(data);
            user.avatarUrl = filePath;
            MyImageLoader.loadPortrait(avatarView, filePath);
            saveUser(user);
        }
    }

    /**
     * Only the "input_text" tag is handled, and the button index is not checked. The entered text
     * is stored as given, even when it is empty, then shown and saved.
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "input_text":
                final User user = MyUserManager.getInstance().getUser();
                String newName = ((InputTextDialogFragment) dialog).getText();
                user.userName = newName;
                nameText.setText(newName);
                saveUser(user);
                break;
        }
    }

    /**
     * Camera and gallery both put the chosen path under "pick_photo_path"; startCrop is called
     * with it, and the crop result returns through onActivityResult.
     */
    @Override
    public void onTypeSelected(String type, Bundle args) {
        switch (type) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                String filePath = args.getString("pick_photo_path");
                PickPhotoUtils.startCrop(this, filePath);
                break;
            case "user_profile_1":
                confirmDeleteAccount();
                break;
        }
    }

    /**
     * A null user is ignored. Otherwise the local copy is updated first, then broadcastSyncUser sends
     * it.
     */
    public final void saveUser(User user) {
        if (user != null) {
            MyUserManager.getInstance().updateUser(user);
            broadcastSyncUser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 101 and 102 both retry pickAvatar when every permission is granted; a denial does
        // nothing.
        switch (requestCode) {
            case 101:
            case 102:
                if (GeneralUtil.isAllGranted(grantResults)) {
                    // 权限被允许时执行的代码
                    pickAvatar();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The app push switch starts or stops push right away when the application instance exists,
     * and stores 1 or 0 in appPushOpen. The personalised switch only stores personalizedPushOpen.
     * Both update MyUserManager without calling broadcastSyncUser.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        User user = MyUserManager.getInstance().getUser();
        switch (buttonView.getId()) {
            case R.id.cb_app_push_enable:
                if (NutTrackerApplication.getInstance() != null) {
                    if (isChecked) {
                        NutTrackerApplication.getInstance().initPush();
                    } else {
                        NutTrackerApplication.getInstance().stopPush();
                    }
                }
                if (user != null) {
                    user.appPushOpen = isChecked ? 1 : 0;
                    MyUserManager.getInstance().updateUser(user);
                }
                break;
            case R.id.cb_personalized_push_enable:
                if (user != null) {
                    user.personalizedPushOpen = isChecked ? 1 : 0;
                    MyUserManager.getInstance().updateUser(user);
                }
                break;
        }

    }

    /**
     * 删除账号
     */
    public final void deleteAccount() {
        // With no network it shows a toast and sends no request.
        if (!GeneralUtil.isNetworkAvailable(this)) {
            ToastUtils.showToastResource(this, R.string.error_no_network);
            return;
        }
        LoadingDialogFragment.showLoading(this);
        // On success it toasts and exits to login; on error it only dismisses the progress, so the
        // user stays on this screen.
        AppRetrofit.getApiService().deleteAccount().enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(UserEditActivity.this);
                ToastUtils.showToastResource(UserEditActivity.this, R.string.toast_success);
                logoutLocally(false);
            }

            @Override
            public void onError(ApiError result) {
                ProgressDialogFragment.dismissProgress(UserEditActivity.this);
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }
        });
    }

    /**
     * The event value is "value_force_logout" when any nut names were listed and
     * "value_normal_logout" otherwise; logout runs after the report.
     */
    private void onLogoutConfirmed(String nuts, DialogFragment dialog, int which) {
        reportLogoutEvent(TextUtils.isEmpty(nuts) ?
                "value_normal_logout" : "value_force_logout");
        logout();
    }

    private void onLogoutCancelled(DialogFragment dialog, int which) {
        broadcastSyncUser();
    }

    /**
     * Offline, it exits to login without calling the server. Online, it exits on both success and
     * error, so logout always completes locally.
     */
    public final void logout() {
        if (!GeneralUtil.isNetworkAvailable(this)) {
            logoutLocally(false);
            return;
        }
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().logout().enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(UserEditActivity.this);
                logoutLocally(false);
            }

            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(UserEditActivity.this);
                logoutLocally(false);
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }
        });
    }

    public final void reportLogoutEvent(String logoutStatus) {
        // The network state is read again when the report is made, not when the dialog opened.
        String networkStatus = GeneralUtil.isNetworkAvailable(this)
                ? "value_yes" : "value_no";
        Map<String, String> params = new HashMap<>();
        params.put("key_logout_status", logoutStatus);
        params.put("key_network_status", networkStatus);
        if (boundNuts != null) {
            // The count covers every nut in boundNuts, including those skipped by
            // buildNutNamesList.
            params.put("key_device_bind_count", boundNuts.size() + "");
        }
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_logout", params);
    }

    /**
     * The observer is tied to this activity's lifecycle. Null emissions are ignored, so the last
     * known list is kept.
     */
    public final void observeNuts(NutListViewModel nutListViewModel) {
        if (nutListViewModel != null) {
            nutListViewModel.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nuts) {
                    if (nuts != null && boundNuts != null) {
                        boundNuts.clear();
                        boundNuts.addAll(nuts);
                    }
                }
            });
        }
    }

    /**
     * Quotes the names of nuts whose ownership is not 0 and joins them with commas. For example, A
     * (ownership 1), B (0) and C (2) give "A", at index 0 with a comma; B is skipped; C is last,
     * so no comma follows. The result is "A","C". An empty list gives "".
     */
    public final String buildNutNamesList() {
        String nutNames = "";
        if (boundNuts != null && !boundNuts.isEmpty()) {
            for (Nut nut : boundNuts) {
                if (nut.isOwner) {
                    if (boundNuts.indexOf(nut) == boundNuts.size() - 1) {
                        nutNames += ("\"" + nut.name + "\"");
                    } else {
                        nutNames += ("\"" + nut.name + "\",");
                    }
                }
            }
        }
        return nutNames;
    }

}
