/*
 * Lets the user manage who a device (a Nut passed in the "nut" extra) is shared with: it lists the
 * current share users, invites new ones by email, phone or a separate QR screen, and cancels
 * existing shares. The list is fetched from the share API on create, after any invite succeeds,
 * and after returning from LookForShareActivity. Every network call shows a loading dialog and
 * dismisses it in both callbacks. Changes to the list are written back into currentNut and
 * persisted with updateNut. The updated nut is returned to the caller on back press.
 */
package com.wellelio.nutapp.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InviteShareBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备分享管理。
 */

public class ShareManageActivity extends BaseActivity
        implements BottomListDialog.BottomListTypeListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {
    /**
     * Device being managed; read from the intent, refreshed after loading or removing share users,
     * and handed back in the result on back press.
     */
    public Nut currentNut;
    public View emptyView;
    public RecyclerView recyclerView;
    /**
     * Adapter actually attached to the list when the empty view inflates; all data-change
     * notifications go through it so the empty view shows or hides correctly.
     */
    public EmptyWrapper<ShareUserInfo> emptyWrapper;
    /**
     * Backing list shared with the adapter, so it is always mutated in place rather than replaced,
     * letting the adapter see changes on the next notify.
     */
    public ArrayList<ShareUserInfo> shareUsers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_manage);
        setActionBarTitleRes(R.string.settings_share_manage);

        Intent intent = finishIfNull(getIntent());
        currentNut = finishIfNull(intent.getParcelableExtra("nut"));
        initViews();
        // The initial load runs only when a nut was received.
        if (currentNut != null) {
            loadShareUsers(currentNut.getUuid());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_share, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns currentNut with RESULT_OK even if nothing changed, so the caller always gets the
        // latest share list stored on the nut.
        Intent intent = new Intent();
        intent.putExtra("nut", currentNut);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used whenever LookForShareActivity is started here; the list
        // is reloaded whatever the result code.
        if (requestCode == 1) {
            if (currentNut != null) {
                loadShareUsers(currentNut.getUuid());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_add_share) {

            // The cap is checked against the nut's cached share list, not shareUsers: with 20 or
            // more entries the limit dialog is shown, with 19 the invite sheet opens.
            if (currentNut != null && currentNut.getShareUsers() != null && currentNut.getShareUsers().size() >= 20) {
                showShareOutOfLimitDialog();
                return super.onOptionsItemSelected(item);
            }

            InviteShareBLDialog.newInstance().setTypeListener(this)
                    .showBottomSheet(getSupportFragmentManager());
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the row adapter and, when the empty layout inflates, wraps it so an empty list shows
     * inline invite controls instead of rows.
     */
    public final void initViews() {
        recyclerView = findViewById(R.id.rv_list);

        CommonAdapter<ShareUserInfo> adapter = new CommonAdapter<ShareUserInfo>(
                this, R.layout.item_share_manage_list, shareUsers) {
            @Override
            public void convert(ViewHolder holder, final ShareUserInfo info, int position) {
                CircleImageView avatar = holder.getView(R.id.civ_share_manage_avatar);
                MyImageLoader.loadPortrait(avatar, info.avatarUrl);

                holder.setText(R.id.tv_share_manage_name, info.getName());
                // Each row's delete icon starts the confirm-then-delete flow for that row's user.
                holder.setOnClickListener(R.id.iv_share_manage_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestCancelShare(currentNut, info);
                    }
                });
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The plain adapter is set first and is only replaced by the wrapper below if the empty
        // view inflated.
        recyclerView.setAdapter(adapter);
        emptyWrapper = new EmptyWrapper<>(adapter);

        emptyView = getLayoutInflater().inflate(R.layout.view_share_manage_empty, null);
        if (emptyView != null) {
            emptyView.findViewById(R.id.iv_share_invite_email_add)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The field is read at click time, so the current text is used,
                            // trimmed of surrounding spaces.
                            EditText editText = emptyView.findViewById(R.id.et_share_invite_email);
                            String email = editText.getText().toString().trim();
                            requestInviteByEmail(email);
                        }
                    });

            emptyView.findViewById(R.id.iv_share_invite_phone_add)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText editText = emptyView.findViewById(R.id.et_share_invite_phone);
                            String phone = editText.getText().toString().trim();
                            requestInviteByPhone(phone);
                        }
                    });

            emptyView.findViewById(R.id.tv_share_invite_qrcode)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestLookForShare();
                        }
                    });

            emptyWrapper.setEmptyView(emptyView);
            recyclerView.setAdapter(emptyWrapper);
        }
    }

    /**
     * Validates the address, then builds a signed invite for currentNut and sends it; an empty or
     * badly formed address only shows a toast, and nothing is sent without a nut.
     */
    public final void requestInviteByEmail(String email) {
        if (ensureLoggedIn()) {
            if (TextUtils.isEmpty(email) || !PatternUtils.isEmail(email)) {
                ToastUtils.showToastResource(this, R.string.toast_email_error);
            } else {
                if (currentNut != null) {
                    trackShareEvent(currentNut, "value_email");
                    String nutUuid = currentNut.getUuid();
                    long ts = CalendarUtils.currentTimeSeconds();
                    String timestamp = String.valueOf(ts);
                    // The same timestamp string goes into both the sign and the request body, so
                    // the two always match.
                    String sign = generateInviteSign(currentNut, timestamp);
                    InviteShareRequestBody body = InviteShareRequestBody.createWithEmail(nutUuid, timestamp, sign, email);
                    sendInviteShare(body);
                }
            }
        }
    }

    public final void requestInviteByPhone(String phone) {
        if (ensureLoggedIn()) {
            // Phone numbers are checked against the device's default region unless the logged-in
            // user has a mobile number, in which case that user's country code is used both for
            // validation and in the request.
            String regionNumber = GeneralUtil.getDefaultRegion(this);
            User currentUser = MyUserManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                String mobileNumber = currentUser.getMobileNumber();
                if (!TextUtils.isEmpty(mobileNumber)) {
                    regionNumber = currentUser.getMobileCountryCode();
                }
            }

            // An empty string fails before the region check is run.
            boolean isValidPhone = !TextUtils.isEmpty(phone) && GeneralUtil.isValidPhone(regionNumber, phone);
            if (!isValidPhone) {
                ToastUtils.showToastResource(this, R.string.dmsg_phone_format_error);
            } else {
                if (currentNut != null) {
                    trackShareEvent(currentNut, "value_phone");
                    String nutUuid = currentNut.getUuid();
                    long ts = CalendarUtils.currentTimeSeconds();
                    String timestamp = String.valueOf(ts);
                    String sign = generateInviteSign(currentNut, timestamp);
                    InviteShareRequestBody body = InviteShareRequestBody.createWithMobile(
                            nutUuid, timestamp, sign, regionNumber, phone
                    );
                    sendInviteShare(body);
                }
            }
        }
    }

    /**
     * Opens the QR share screen with request code 1 so onActivityResult reloads the list on
     * return, then logs the share event.
     */
    public final void requestLookForShare() {
        if (ensureLoggedIn()) {
            Intent intent = new Intent(this, LookForShareActivity.class);
            intent.putExtra("nut", currentNut);
            startActivityForResultByDirection(intent, 1);
            trackShareEvent(currentNut, "value_qrcode");
        }
    }

    public final void requestCancelShare(Nut nut, final ShareUserInfo info) {
        // A missing nut or user makes the tap do nothing.
        if (nut == null || info == null) {
            return;
        }

        EasyDialog dialog = EasyDialog.newConfirmDialog(
                ShareManageActivity.this,
                getString(R.string.dtitle_cancel_share), getString(R.string.dmsg_cancel_share),
                R.string.dbtn_confirm, (dialog1, which) -> {
                    // The confirm button's click is forwarded to confirmDeleteShare.
                    confirmDeleteShare(info, dialog1, which);
                });
        dialog.showInActivity(this);
    }

    private void confirmDeleteShare(final ShareUserInfo info, DialogFragment fragment, int which) {
        // The delete uses currentNut's uuid together with the row's user uuid.
        deleteSharedUser(currentNut.getUuid(), info.getUserUuid());
    }

    /**
     * Builds the invite sign from the current user's uuid, the nut's uuid and the timestamp joined
     * in that order, converted to bytes and then to hex; for user "u1", nut "n1" and timestamp
     * "100" it is the hex of the bytes of "u1n1100". Returns an empty string if the nut or the
     * current user is null.
     */
    public final String generateInviteSign(Nut nut, String timestamp) {
        if (nut != null) {
            User currentUser = MyUserManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                String signParam = currentUser.uuid
                        + nut.getUuid() + timestamp;
                return GeneralUtil.bytesToHex(GeneralUtil.toBytes(signParam));
            }
        }
        return "";
    }

    public final void trackShareEvent(Nut nut, String type) {
        Map<String, String> propertyMap = new HashMap<>();
        // Missing values are reported as the literal "Null" rather than omitted, so every event
        // carries all three keys.
        String deviceID = (nut == null) ? "Null" : "" + nut.getId();
        String deviceType = (nut == null || nut.getType() == null) ? "Null" : nut.getType();
        propertyMap.put("key_device_id", deviceID);
        propertyMap.put("key_device_type", deviceType);
        propertyMap.put("key_device_share_type", type);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_share", propertyMap);
    }

    /**
     * Replaces the list's contents in place and notifies through the wrapper; a null argument
     * leaves the current list untouched.
     */
    public final void setShareUsersList(ArrayList<ShareUserInfo> users) {
        if (users != null) {
            shareUsers.clear();
            shareUsers.addAll(users);
            emptyWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Drops a user both from the nut (which is then persisted) and from the displayed list; an
     * empty uuid is ignored.
     */
    public final void removeShareUser(String userUuid) {
        if (TextUtils.isEmpty(userUuid)) {
            return;
        }
        if (currentNut != null) {
            currentNut.removeShareUser(userUuid);
            updateNut(currentNut);
        }
        if (shareUsers != null && !shareUsers.isEmpty()) {
            // The iterator removes every entry with a matching uuid, so duplicates are cleared too
            // without a ConcurrentModificationException.
            Iterator<ShareUserInfo> iterator = shareUsers.iterator();
            while (iterator.hasNext()) {
                ShareUserInfo user = iterator.next();
                if (userUuid.equals(user.getUserUuid())) {
                    iterator.remove();
                }
            }
            emptyWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to stop sharing the nut with the user and removes them locally only once the
     * call returns; empty ids skip the request.
     */
    public final void deleteSharedUser(String nutUuid, final String userId) {
        if (TextUtils.isEmpty(nutUuid) || TextUtils.isEmpty(userId)) {
            return;
        }

        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getShareApi().deleteShared(new DeleteSharedRequestBody(nutUuid, userId))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
                        removeShareUser(userId);
                    }

                    @Override
                    public void onError(ApiError error) {
                        ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
                        // Error code 316 is handled like success, so the user is removed from the
                        // local list instead of showing an error.
                        if (error.errorCode == 316) {
                            removeShareUser(userId);
                        } else {
                            HandleErrorHelper.showErrorByCode(ShareManageActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    /**
     * Sends a built invite; on success the list is reloaded from the server rather than updated
     * locally, so the new entry appears as the server records it.
     */
    public final void sendInviteShare(InviteShareRequestBody body) {
        if (body != null) {
            LoadingDialogFragment.showLoading(this);
            AppRetrofit.getShareApi().inviteShareNut(body).enqueue(new ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
                    ToastUtils.showToastResource(ShareManageActivity.this, R.string.dmsg_share_exist);
                    // 重新加载一次服务器端的share users信息
                    if (currentNut != null) {
                        loadShareUsers(currentNut.getUuid());
                    }
                }

                @Override
                public void onError(ApiError error) {
                    ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
                    HandleErrorHelper.showErrorByCode(ShareManageActivity.this, error.errorCode, error.errorMsg);
                }
            });
        }
    }

    /**
     * Fetches share records for the nut and, if a non-empty "shareRecords" string parses to a
     * list, shows it and stores it on currentNut before persisting; a missing field, a parse
     * failure or an error leaves the current list as it is.
     */
    public final void loadShareUsers(String nutUuid) {
        if (TextUtils.isEmpty(nutUuid)) {
            return;
        }

        LoadingDialogFragment.showLoading(this);
        // The server expects the nut's uuid under the "articleUUID" key.
        HashMap<String, String> params = AppRetrofit.params("articleUUID", nutUuid);
        AppRetrofit.getShareApi().getSharedUsers(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
                JSONObject object = AppRetrofit.parseJsonObject(response);
                if (object != null) {
                    String shareRecords = object.optString("shareRecords");
                    if (!TextUtils.isEmpty(shareRecords)) {
                        List<ShareUserInfo> userInfos = GsonHelper.parseShareUserInfos(shareRecords);
                        if (userInfos != null) {
                            // The displayed list gets its own copy, while the nut keeps the parsed
                            // list itself.
                            setShareUsersList(new ArrayList<>(userInfos));
                            currentNut.setShareUsers(userInfos);
                            updateNut(currentNut);
                        }
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(ShareManageActivity.this);
            }
        });
    }

    /**
     * Routes the bottom sheet choice: the first two tags open a text input dialog whose tag
     * decides later how its text is used, and the third opens the QR screen with request code 1.
     */
    @Override
    public void onTypeSelected(String TAG, Bundle bundle) {
        switch (TAG) {
            case "invite_share_1":
                showInviteInputDialog(getString(R.string.login_with_email), "tag_invite_share_email");
                break;
            case "invite_share_2":
                showInviteInputDialog(getString(R.string.login_with_phone_number), "tag_invite_share_phone");
                break;
            case "invite_share_3":
                Intent intent = new Intent(this, LookForShareActivity.class);
                intent.putExtra("nut", currentNut);
                startActivityForResultByDirection(intent, 1);
                break;
            default:
                break;
        }
    }

    public final void showInviteInputDialog(String title, String tag) {
        // This activity is passed as the button listener, and the tag given here is what
        // onDialogButtonClick switches on.
        InputTextDialogFragment.create(this, title, "", 40, this).showWithTag(this, tag);
    }

    @Override
    public void onDialogButtonClick(DialogFragment fragment, int which) {
        // The fragment tag set in showInviteInputDialog selects whether the entered text is sent
        // as an email or a phone invite; other tags are ignored.
        String tag = fragment.getTag();
        switch (tag) {
            case "tag_invite_share_email":
                String email = ((InputTextDialogFragment) fragment).getText();
                requestInviteByEmail(email);
                break;
            case "tag_invite_share_phone":
                String phone = ((InputTextDialogFragment) fragment).getText();
                requestInviteByPhone(phone);
                break;
            default:
                break;
        }
    }

    public final void showShareOutOfLimitDialog() {
        // Shows a dismissable notice with a single OK button and no click handler, so the invite
        // flow simply stops.
        EasyDialog dialog = EasyDialog.newCancelableDialog(
                ShareManageActivity.this,
                getString(R.string.dtitle_share_fail), getString(R.string.dmsg_share_out_of_limit),
                R.string.dbtn_ok, null
        );
        dialog.showInActivity(this);
    }
}
