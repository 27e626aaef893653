/*
 * Runs the screen that binds one newly found device. It builds a Nut from the intent extras, lets
 * the user set its name, avatar, category and alert options, and then waits for the device's
 * result messages. Pressing the finish action validates the name, passes a command to
 * sendRequestWithBundle and starts a 30-second timeout. The device's replies arrive in
 * onServiceMessage, which cancels that timeout. On success, completeBinding fills in the remaining
 * Nut fields, including the last located position, then saves the Nut and opens the main screen.
 * Almost every method reads or writes the shared nut field, so onCreate must build nut before
 * initViews and observeNuts run.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import cn.bingerz.android.fastlocation.FastLocation;
import cn.bingerz.android.fastlocation.LocationResultListener;

import com.wellelio.nutapp.HomePressedWatcher;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.common.widget.ShadowCircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.CategoryPickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PickPhotoUtils;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.WordCountUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the view, checkbox, bottom-list, location and dialog listener interfaces, so every
 * callback lands on this one instance and changes the shared fields below.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BottomListDialog.BottomListTypeListener, LocationResultListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    /**
     * Holds the nuts already bound, fed by the view model observer. It is used for name checks and
     * to decide whether the main screen opens a detail view. Each update appends to it and nothing
     * clears it.
     */
    public List<Nut> nuts = new ArrayList<>();
    /**
     * The device id from the intent. onServiceMessage drops any message whose device_id extra
     * differs from this value, and it drops all messages when this value is empty.
     */
    public String deviceId;
    /**
     * Read from the intent with a default of 0. It is passed to every stats report and to
     * showBindFailed.
     */
    public int productId;
    /**
     * The record being built. It is created fresh or restored from saved state in onCreate,
     * changed by every settings control, and completed in completeBinding.
     */
    public Nut nut;
    /**
     * Kept separately from nut so the picked photo path survives recreation and can be put back on
     * the restored nut.
     */
    public String picUrl;
    public TextView deviceInfoView;
    public HomePressedWatcher homePressedWatcher;

    public FastLocation fastLocation;
    /**
     * Holds the latest converted fix from the location callback d. It stays null until the first
     * non-null location arrives.
     */
    public Position position;
    /**
     * Set when the auth message reports failure. onBackPressed reads it to build the flag of the
     * command it sends.
     */
    public boolean authFailed = false;
    /**
     * Set in milliseconds when the finish action starts binding. It is passed as the start time of
     * the bind duration event.
     */
    public long bindStartTime;

    /**
     * When the intent says the service had an error, onCreate schedules the adapter-type connect
     * tip, and onBackPressed sends a false flag.
     */
    public boolean serviceError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh Nut is made only on first creation. After recreation the parcel is restored, and
        // a non-empty saved photo path is copied back onto it.
        if (savedInstanceState == null) {
            nut = new Nut();
        } else {
            nut = savedInstanceState.getParcelable("nut");
            picUrl = savedInstanceState.getString("pic_url");
            if (!TextUtils.isEmpty(picUrl)) {
                nut.imageUrl = picUrl;
            }
        }

        // Runs before the layout is set. The service link therefore exists before onStart binds it
        // and before any messages arrive.
        initServiceBinding();
        homePressedWatcher = new HomePressedWatcher(this, BindDeviceActivity.class.getSimpleName());
        setContentView(R.layout.activity_bind_device);
        setActionBarTitleRes(R.string.title_bind_nut);
        // These intent values are written on every create, including after a restore. Only a
        // fresh nut gets its category set to KEY and its category defaults applied.
        deviceId = getIntent().getStringExtra("deviceId");
        nut.deviceId = deviceId;
        productId = getIntent().getIntExtra("productId", 0);
        nut.productId = productId;
        if (savedInstanceState == null) {
            nut.category = DeviceCategory.KEY.getValue();
            nut.applyCategoryDefaults();
        }
        // Disconnect phone alerts are switched off unless both the permission and the phone
        // setting are present. This runs after applyCategoryDefaults, so the defaults cannot turn
        // it back on.
        if (!GeneralUtil.checkPhoneAlertPermission(this) || !GeneralUtil.checkPhoneAlertSetting(this)) {
            nut.phoneAlertDisconnect = 0;
        }

        serviceError = getIntent().getBooleanExtra("serviceError", false);
        if (serviceError) {
            // The tip is posted one second later instead of being shown right away, most likely so
            // the layout is in place when the snackbar is attached to ll_bind_device_top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConnectErrorTips(2);
                }
            }, 1000L);
        }
        // The order matters. initViews needs the nut filled in above. startLocating begins
        // collecting a position for completeBinding. observeNuts comes last because its callback
        // writes into et_name, which initViews' layout provides.
        initViews();
        startLocating();
        observeNuts(obtainNutListViewModel());
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bind_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The finish action runs its checks in order, and each failure shows a toast and stops. A
        // name of "   " trims to empty. A name of more than 20 words is rejected, and so is a name
        // equal to an existing nut's name. Only after all three pass does binding start.
        if (itemId == R.id.action_finish) {
            EditText nameEditText = findViewById(R.id.et_name);
            String nickname = nameEditText.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.bind_device_name_empty);
                return true;
            }
            hideKeyboard();
            int wordCount = WordCountUtils.getMixedStringLength(nickname);
            if (wordCount > 20) {
                ToastUtils.showUpdateWarnToast(this, getString(R.string.bind_device_name_limit,
                        20));
                return true;
            }
            if (isNameTaken(nickname)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.bind_device_duplicate_name);
                return true;
            }
            LoadingDialogFragment.showLoading(BindDeviceActivity.this);
            if (nut != null) {
                nut.name = nickname;
            }
            // This command is built from deviceId alone. Its outcome comes back later through
            // onServiceMessage as message 25 (auth) and then 42 (bind), or 26 on disconnect.
            sendRequestWithBundle(DeviceCmdFactory.createPairCommand(deviceId));
            // If no result message cancels it within 30000 ms, the timer's onFinish reports the
            // failure. The start time is recorded right after the timer starts, for the duration
            // stats.
            timeoutTimer.start();
            bindStartTime = CalendarUtils.currentTimeMillis();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The nut and the photo path are both saved, and onCreate restores them in the same
        // pairing.
        outState.putParcelable("nut", nut);
        outState.putString("pic_url", picUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service binding is made here and undone in onStop, so service messages reach this
        // screen only while it is started.
        bindBleService();
        startDeviceLocation();
        homePressedWatcher.startWatch();
    }

    @Override
    public void onStop() {
        unbindBleService();
        homePressedWatcher.stopWatch();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (fastLocation != null) {
            fastLocation.stopLocation();
        }
        // The timer is cancelled and then nulled. The null checks in cancelTimeout and here then
        // skip it safely on any later call.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The flag is true only when neither a service error nor an auth failure occurred. For
        // example, after an auth failure the command carries false.
        sendRequestWithBundle(
                DeviceCmdFactory.createCancelPairCommand("", !serviceError && !authFailed));
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are cancelled or failed are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // The picked photo path is stored on both picUrl and nut, so it survives recreation
            // through onSaveInstanceState. The avatar reload is then posted to the main looper.
            case 6709: {
                String path = PickPhotoUtils.getResultPath(data);
                picUrl = path;
                if (nut != null) {
                    nut.imageUrl = path;
                }
                // refresh the avatar
                new Handler(getMainLooper()).post(() -> refreshAvatar());
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 101 is the one pickAvatar requests with. Either code opens the picker again
            // only when every requested permission was granted, and a denial simply does nothing.
            case 101:
            case 102:
                if (GeneralUtil.isAllGranted(grantResults)) {
                    pickAvatar();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
                pickAvatar();
                break;
            case R.id.fl_pair_device_alert_notice: {
                // The default value starts at "5" and is replaced only when the nut's value is at
                // least 5. For example, 15 gives "15" and 0 gives "5". The chosen value comes back
                // through onDialogButtonClick, which tells the two pickers apart by their fragment
                // tag.
                String defaultValue = "5";
                if (nut != null && nut.deviceAlertSeconds >= 5) {
                    defaultValue = nut.deviceAlertSeconds + "";
                }
                NumberPickerDialogFragment.newInstance(this, R.string.settings_app_notice_number,
                        defaultValue, noticeIntervals, this).show(
                        getSupportFragmentManager(),
                        NUM_PICKER_TAG_DEVICE_ALERT);
            }
            break;
            case R.id.fl_phone_alert_notice: {
                String defaultValue = "5";
                if (nut != null && nut.phoneAlertSeconds >= 5) {
                    defaultValue = nut.phoneAlertSeconds + "";
                }
                NumberPickerDialogFragment.newInstance(this, R.string.settings_app_notice_number,
                        defaultValue, noticeIntervals, this).show(
                        getSupportFragmentManager(),
                        NUM_PICKER_TAG_PHONE_ALERT);
            }
            break;
            // The picker opens at the current category, and the selection is applied in
            // onCategoryPicked.
            case R.id.fl_pair_device_category:
                if (nut != null) {
                    CategoryPickerDialogFragment.newInstance(
                            this,
                            nut.category,
                            (fragment, which) -> onCategoryPicked(fragment, which)
                    ).showInActivity(this);
                }
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_find_phone: {
                if (nut != null) {
                    nut.findPhone = isChecked ? 1 : 0;
                }
            }
            break;
            case R.id.cb_alert_mode: {
                if (nut != null) {
                    // This mapping is inverted: a checked box stores 0 and an unchecked box stores
                    // 1. The other checkboxes store 1 when checked.
                    nut.alertModeOff = !isChecked ? 1 : 0;
                }
            }
            break;
            case R.id.cb_device_alert: {
                if (nut != null) {
                    nut.deviceAlert = isChecked ? 1 : 0;
                }
            }
            break;
            case R.id.cb_phone_alert_disconnect: {
                if (nut != null) {
                    nut.phoneAlertDisconnect = isChecked ? 1 : 0;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onTypeSelected(String type, Bundle params) {
        switch (type) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                PickPhotoUtils.startPickPhoto(this, params.getString("pick_photo_path"));
                break;
        }
    }

    /**
     * The match is exact and case-sensitive on the whole name. Nuts with a null name are skipped,
     * and an empty or null list never reports a clash.
     */
    public final boolean isNameTaken(String name) {
        if (nuts == null || nuts.isEmpty()) {
            return false;
        }
        for (Nut n : nuts) {
            if (n.name != null && n.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get next default name
     */
    public final String generateUniqueName(Product p) {
        // The number is appended with no separator. For example, with base "Tag", if "Tag" and
        // "Tag1" are taken the result is "Tag2". The loop ends because only finitely many names
        // can be taken.
        String name = p.info.name;
        int i = 1;
        while (isNameTaken(name)) {
            name = p.info.name + (i++);
        }
        return name;
    }

    public final void observeNuts(NutListViewModel nutListViewModel) {
        if (nutListViewModel != null) {
            // The observer is tied to this activity's lifecycle. Every change appends to the nuts
            // field and then rewrites the name field, so a name the user has typed is replaced
            // whenever the list changes.
            nutListViewModel.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nuts) {
                    if (nuts != null) {
                        BindDeviceActivity.this.nuts.addAll(nuts);
                    }
                    fillDefaultName();
                }
            });
        }
    }

    /**
     * With photo permission the source dialog opens. Otherwise permission is requested with code
     * 101, and onRequestPermissionsResult reopens this method when the request is granted.
     */
    public final void pickAvatar() {
        if (GeneralUtil.hasPhotoPermission(this)) {
            PickPhotoBLDialog.newInstance().setTypeListener(this).showBottomSheet(getSupportFragmentManager());
        } else {
            GeneralUtil.requestPhotoPermission(this, 101);
        }
    }

    private void refreshAvatar() {
        loadAvatar(nut);
    }

    public final void loadAvatar(Nut nut) {
        if (nut != null) {
            CircleImageView civAvatar = findViewById(R.id.civ_avatar);
            MyImageLoader.showNutImage(civAvatar, nut);
        }
    }

    /**
     * The text is built as "ID:" followed by the device id and "-", then the product id, then "-"
     * and the extra info. For example, id "AB", product 6 and extra "x" give "ID:AB-6-x". An empty
     * id and empty extra give "ID:6".
     */
    public final void refreshInfoText(Nut nut) {
        if (deviceInfoView != null && nut != null) {
            StringBuilder info = new StringBuilder();
            info.append("ID:");
            if (!TextUtils.isEmpty(nut.deviceId)) {
                info.append(nut.deviceId);
                info.append("-");
            }
            info.append(nut.productId);
            if (!TextUtils.isEmpty(nut.description)) {
                info.append("-");
                info.append(nut.description);
            }
            deviceInfoView.setText(info.toString());
        }
    }

    /**
     * Must run after setContentView, with nut already set up. It draws the avatar, info text and
     * category label from nut, then hands the alert controls to bindAlertSettings.
     */
    public final void initViews() {
        findViewById(R.id.civ_avatar).setOnClickListener(this);
        MyImageLoader.showNutImage((ShadowCircleImageView) findViewById(R.id.civ_avatar), nut);
        deviceInfoView = findViewById(R.id.tv_device_info);
        refreshInfoText(nut);
        findViewById(R.id.fl_pair_device_category).setOnClickListener(this);//添加点击事件
        TextView categoryTextView = findViewById(R.id.tv_pair_device_category_text);
        categoryTextView.setText(nut.getCategoryName());
        bindAlertSettings(nut);
    }

    @Nullable
    public final Position toPosition(Location location) {
        if (location == null) {
            return null;
        }
        CustomLatLng gcj02 = new CustomLatLng(location.getLatitude(), location.getLongitude());
        return new Position(CalendarUtils.currentTimeSeconds(),
                gcj02.getLatitude(), gcj02.getLongitude());
    }

    /**
     * Never returns null. When the position is missing or invalid, the record comes back with no
     * type or coordinates set.
     */
    public final PositionRecord toPositionRecord(Position position) {
        PositionRecord record = new PositionRecord();
        if (position != null && position.isValid()) {
            record.articleStatus = "BINDING";
            record.createTime = position.time;
            record.latitude = position.latitude;
            record.longitude = position.longitude;
        }
        return record;
    }

    /**
     * Products with nameType 1 get a unique name built from the product name. All other products,
     * and unknown product ids, get the nut's category name. Without the name field the method does
     * nothing.
     */
    public final void fillDefaultName() {
        if (nut != null) {
            EditText nameEditText = findViewById(R.id.et_name);
            if (nameEditText == null) {
                return;
            }
            Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
            if (product != null && product.nameType == 1) {
                nameEditText.setText(generateUniqueName(product));
            } else {
                nameEditText.setText(nut.getCategoryName());
            }
        }
    }

    /**
     * The FastLocation instance is created once and reused, with this activity passed as its
     * LocationResultListener. Any exception is only printed, so binding can still finish without a
     * position.
     */
    public final void startLocating() {
        if (fastLocation == null) {
            fastLocation = new FastLocation(this);
        }
        try {
            fastLocation.requestLocation(true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(Location location) {
        if (location != null) {
            position = toPosition(location);
        }
    }

    /**
     * The new nut is passed for a detail view only when no other nuts were observed, that is, when
     * this is the first bound nut.
     */
    public final void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        if (nuts != null && nuts.isEmpty()) {
            intent.putExtra("show_nut_detail", nut);
        }
        startActivitySimple(intent);
    }

    /**
     * Stamps the create and update times in seconds, sets status, level, bound and the time range,
     * and builds the uuid as the user uuid, "_" and a random UUID. If no user is logged in, the
     * uuid and the device password stay unset. The two commands are queued before the nut is
     * saved.
     */
    public final void completeBinding() {
        if (nut == null) {
            return;
        }
        nut.lastPosition = toPositionRecord(position);
        nut.createTime = CalendarUtils.currentTimeSeconds();
        nut.updateTime = nut.createTime;
        nut.state = Nut.STATE_CONNECTED;
        nut.syncState = Nut.SYNC_BIND;
        nut.isOwner = true;
        nut.alertPeriodStart = Nut.DEFAULT_PERIOD_START;
        nut.alertPeriodEnd = Nut.DEFAULT_PERIOD_END;
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            nut.tagId = user.uuid + "_" + UUID.randomUUID();
            nut.setDevicePassword(user.devicePasswordMsb, user.devicePasswordLsb);
        }
        sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, nut.getCommandFlag(this)));
        sendRequestWithBundle(DeviceCmdFactory.createAlertPeriodCommand(nut.deviceId, nut.deviceAlertSeconds));
        saveNut(nut);
    }

    /**
     * The message is built as the failure text plus "<code, productId>". For example, a disconnect
     * on product 6 shows "...<26, 6>". The product part and the error report are included only
     * when nut is non-null.
     */
    public final void showBindFailed(int msg) {
        StringBuilder warnMessage = new StringBuilder();
        warnMessage.append(getString(R.string.bind_device_failed));
        warnMessage.append("<").append(msg);
        if (nut != null) {
            warnMessage.append(", ").append(nut.productId);
            reportErrorCode(msg, nut.productId);
        }
        warnMessage.append(">");
        ToastUtils.showToast(this, warnMessage.toString());
    }

    @Override
    public void onServiceMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        Bundle extras = msg.getData();
        if (extras == null) {
            return;
        }
        String expected = extras.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(expected)) {
            return;
        }
        switch (msg.what) {
            // auth result
            case 25:
                // Only an auth failure is handled here. After a successful auth nothing happens,
                // and the timeout keeps running until message 42 arrives.
                if (!extras.getBoolean("bluetooth_service_extra_result", false)) {
                    cancelTimeout();
                    ProgressDialogFragment.dismissProgress(this);
                    authFailed = true;
                    showConnectErrorTips(1);
                    reportPairResult("value_oauth_error", productId);
                }
                break;
            // bind result
            case 42: {
                cancelTimeout();
                ProgressDialogFragment.dismissProgress(this);
                boolean result = extras.getBoolean("bluetooth_service_extra_result", false);
                // This local copy shadows the field only to read the category for the stats
                // report.
                Nut nut = this.nut;
                String nutType = nut != null ? nut.category : null;
                if (result) {
                    completeBinding();
                    goToMainActivity();
                    reportBindResult("value_yes", productId, nutType, bindStartTime);
                } else {
                    showBindFailed(msg.what);
                    reportBindResult("value_no", productId, nutType, bindStartTime);
                }
            }
            break;
            // disconnected
            case 26:
                cancelTimeout();
                ProgressDialogFragment.dismissProgress(this);
                showBindFailed(msg.what);
                Nut nut = this.nut;
                String nutType = nut != null ? nut.category : null;
                reportBindResult("value_disconnect", productId, nutType, bindStartTime);
                break;
        }
    }

    /**
     * The tip text is chosen only when the user taps the snackbar action. Type 1 always shows the
     * auth tip. Type 2 shows the adapter tip only for products that need an adapter. Any other
     * type shows nothing.
     */
    public final void showConnectErrorTips(int type) {
        SnackUtils.showSnackbarResources(findViewById(R.id.ll_bind_device_top),
                R.string.repair_connect_error_tips, R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type == 1) {
                            TextView tv = findViewById(R.id.tv_bottom_tips);
                            tv.setText(R.string.repair_tips_auth_error);
                            tv.setVisibility(View.VISIBLE);
                        } else if (type == 2 && isAdapterRequired()) {
                            TextView tv = findViewById(R.id.tv_bottom_tips);
                            tv.setText(R.string.repair_tips_adapter_error);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Returns true only for the product ids listed, and false when nut is null.
     */
    public final boolean isAdapterRequired() {
        if (nut != null && (nut.productId == 6
                || nut.productId == 8
                || nut.productId == 50)) {
            return true;
        }
        return false;
    }

    /**
     * The null check is needed because onDestroy nulls the timer, while service messages can still
     * arrive afterwards.
     */
    public final void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    public final void reportErrorCode(int code, int productId) {
        Map<String, String> params = new HashMap<>();
        params.put("error_code", String.valueOf(code));
        params.put("error_pid", String.valueOf(productId));
    }

    /**
     * Logs the same parameter map twice: once as a plain event and once as a duration event, which
     * receives the start time and the current time in milliseconds. An empty device type is
     * reported as the string "Null".
     */
    public final void reportBindResult(String result, int productId, String deviceType,
                                       long startTime) {
        long duration = CalendarUtils.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", productId + "");
        params.put("key_device_type", TextUtils.isEmpty(deviceType) ? "Null" : deviceType);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_bind", params);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_device_bind_duration", params,
                startTime, duration);
    }

    /**
     * In this activity this is called only for an auth failure.
     */
    public final void reportPairResult(String result, int productId) {
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", productId + "");
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_pair", params);
    }


    /**
     * A 30-second timeout with ticks every second; the ticks are ignored. On expiry it only
     * dismisses the progress dialog and shows the failure toast, and it changes no state.
     */
    public CountDownTimer timeoutTimer = new CountDownTimer(30000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            ProgressDialogFragment.dismissProgress(BindDeviceActivity.this);
            ToastUtils.showToast(BindDeviceActivity.this, getString(R.string.bind_device_failed));
        }
    };

    private final static String NUM_PICKER_TAG_DEVICE_ALERT = "number_picker_tag_device_alert";

    private final static String NUM_PICKER_TAG_PHONE_ALERT = "number_picker_tag_phone_alert";

    /**
     * Both alert pickers use these choices. The labels show the selected value in seconds, so "30"
     * is displayed as "30s".
     */
    public static final String[] noticeIntervals = new String[]{"5", "10", "15", "30", "60"};

    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        String tag = dialog.getTag();
        switch (tag) {
            case NUM_PICKER_TAG_PHONE_ALERT:
                NumberPickerDialogFragment alertDialog = (NumberPickerDialogFragment) dialog;
                String value2 = alertDialog.getSelectedValue();
                if (nut != null) {
                    nut.phoneAlertSeconds = Integer.parseInt(value2);
                    ((TextView) findViewById(R.id.tv_phone_alert_notice_times)).setText(
                            String.format(Locale.getDefault(), "%ds", nut.phoneAlertSeconds));
                }
                break;
            case NUM_PICKER_TAG_DEVICE_ALERT:
                NumberPickerDialogFragment alertDialog2 = (NumberPickerDialogFragment) dialog;
                String value1 = alertDialog2.getSelectedValue();
                if (nut != null) {
                    nut.deviceAlertSeconds = Integer.parseInt(value1);
                    ((TextView) findViewById(R.id.tv_device_alert_notice_times)).setText(
                            String.format(Locale.getDefault(), "%ds", nut.deviceAlertSeconds));
                }
                break;
        }
    }


    /**
     * Sets the same controls as bindAlertSettings but attaches no listeners. Those are already
     * attached, so any box whose state changes here fires onCheckedChanged, which writes its value
     * back into nut.
     */
    public final void refreshAlertSettings(Nut nut) {
        if (nut == null) {
            return;
        }
        ((CheckBox) findViewById(R.id.cb_find_phone)).setChecked(nut.isFindPhoneEnabled());
        ((CheckBox) findViewById(R.id.cb_alert_mode)).setChecked(nut.isAlertModeEnabled());
        ((CheckBox) findViewById(R.id.cb_device_alert)).setChecked(nut.isDeviceAlertEnabled());
        ((TextView) findViewById(R.id.tv_device_alert_notice_times))
                .setText(String.format(Locale.getDefault(), "%ds", nut.deviceAlertSeconds));

        ((CheckBox) findViewById(R.id.cb_phone_alert_disconnect)).setChecked(nut.isPhoneAlertOnDisconnectEnabled());
        // A phone alert time of 0 leaves the label unchanged instead of showing "0s". The same
        // rule appears in bindAlertSettings.
        if (nut.phoneAlertSeconds != 0) {
            ((TextView) findViewById(R.id.tv_phone_alert_notice_times))
                    .setText(String.format(Locale.getDefault(), "%ds", nut.phoneAlertSeconds));
        }

    }

    public final void bindAlertSettings(Nut nut) {
        if (nut == null) {
            return;
        }
        // Each box gets its state before its listener is attached, so the initial setChecked calls
        // do not trigger onCheckedChanged.
        CheckBox checkBox = findViewById(R.id.cb_find_phone);
        checkBox.setChecked(nut.isFindPhoneEnabled());
        checkBox.setOnCheckedChangeListener(this);
        checkBox = findViewById(R.id.cb_alert_mode);
        checkBox.setChecked(nut.isAlertModeEnabled());
        checkBox.setOnCheckedChangeListener(this);
        checkBox = findViewById(R.id.cb_device_alert);
        checkBox.setChecked(nut.isDeviceAlertEnabled());
        checkBox.setOnCheckedChangeListener(this);
        findViewById(R.id.fl_pair_device_alert_notice).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_device_alert_notice_times))
                .setText(String.format(Locale.getDefault(), "%ds", nut.deviceAlertSeconds));

        checkBox = findViewById(R.id.cb_phone_alert_disconnect);
        checkBox.setChecked(nut.isPhoneAlertOnDisconnectEnabled());
        checkBox.setOnCheckedChangeListener(this);
        findViewById(R.id.fl_phone_alert_notice).setOnClickListener(this);
        if (nut.phoneAlertSeconds != 0) {
            ((TextView) findViewById(R.id.tv_phone_alert_notice_times))
                    .setText(String.format(Locale.getDefault(), "%ds", nut.phoneAlertSeconds));
        }
    }

    /**
     * Steps run in this order. The category is set first, then the avatar, name field and label
     * are refreshed. The name the user typed is replaced by the category name. After that,
     * applyCategoryDefaults resets the alert fields, the phone alert permission rule from onCreate
     * is applied again, and refreshAlertSettings shows the new values. An empty selection changes
     * nothing.
     */
    private void onCategoryPicked(DialogFragment dialog, int which) {
        CategoryPickerDialogFragment categoryPickerDialog = (CategoryPickerDialogFragment) dialog;
        if (categoryPickerDialog != null) {
            String selected = categoryPickerDialog.getSelectedCategory();
            if (nut != null && !TextUtils.isEmpty(selected)) {
                nut.category = selected;
                CircleImageView civAvatar = findViewById(R.id.civ_avatar);
                MyImageLoader.showNutImage(civAvatar, nut);
                EditText nameEditText = findViewById(R.id.et_name);
                nameEditText.setText(nut.getCategoryName());
                TextView categoryTextView = findViewById(R.id.tv_pair_device_category_text);
                categoryTextView.setText(nut.getCategoryName());
                nut.applyCategoryDefaults();
                if (!GeneralUtil.checkPhoneAlertPermission(this) || !GeneralUtil.checkPhoneAlertSetting(this)) {
                    nut.phoneAlertDisconnect = 0;
                }
                refreshAlertSettings(nut);
            }
        }
    }
}
