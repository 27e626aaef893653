/*
 * Runs the screen where a newly found tag device is named, given a category and photo, and bound.
 * onCreate builds the Nut from the launch intent, or restores it from saved state, then fills the
 * category list, builds the views and starts location updates; the observed list of already bound
 * nuts feeds the duplicate-name check and the suggested name. The finish menu item validates the
 * name, sends a bind action, starts a 30-second timer and records the start time.
 * handleServiceMessage then ends the attempt by message code: it either saves the nut with the
 * last known position and opens the main screen, or shows a failure and reports analytics. The
 * message handler is registered in onStart and unregistered in onStop.
 */
package com.zenranor.blehunter.ui.findthing;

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
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.o.r;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.Position;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;

import geo.location.client.api.LocationClient;
import geo.location.client.api.LocationListener;

import app.tracker.core.AvatarLoader;
import app.tracker.core.Analytics;
import app.tracker.core.PageTracker;
import app.tracker.core.action.ActionFactory;
import app.tracker.core.data.NutRecordManager;
import app.tracker.core.model.BoundNutRecord;
import app.tracker.core.model.NutCategory;
import app.tracker.core.ui.list.adapter.BaseRecordAdapter;
import app.tracker.core.ui.list.adapter.RecordAdapter;
import app.tracker.core.ui.list.adapter.holder.CategoryViewHolder;
import app.tracker.core.ui.dialog.common.DialogResultHost;
import app.tracker.core.ui.dialog.common.DialogUtils;
import app.tracker.core.ui.dialog.common.LoadingDialog;
import app.tracker.core.ui.dialog.common.PhotoPickerDialog;
import app.tracker.core.util.ContextUtils;
import app.tracker.core.util.PhotoUtils;
import app.tracker.core.util.SnackbarUtils;
import app.tracker.core.util.StringUtils;
import app.tracker.core.util.SystemUtils;
import app.tracker.core.util.ToastUtil;
import app.tracker.core.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定设备页面
 */
public class PairFindActivity extends BaseActivity
        implements View.OnClickListener, LocationListener, DialogResultHost.DialogResultListener {
    /**
     * Its session begins in onStart and ends in onStop, so each visible period is tracked
     * separately.
     */
    public PageTracker pageTracker;
    /**
     * Read from the launch intent; handleServiceMessage drops every message whose "device_id"
     * differs from it, and drops all messages while it is empty.
     */
    public String deviceId;
    /**
     * Defaults to 0 when the intent has no "productId" extra.
     */
    public int productId;
    /**
     * Assigned in initViews just before updateDeviceInfo, which returns early while this is still
     * null.
     */
    public TextView deviceInfoView;
    public BaseRecordAdapter<NutCategory> categoryAdapter;
    /**
     * Filled in a fixed display order by initCategories; the adapter's item position is used
     * directly as an index into it.
     */
    public List<NutCategory> categories = new ArrayList<>();
    /**
     * A copy of the already bound nuts from the view model; it stays empty until the first
     * delivery, so isNameTaken reports no duplicates until then.
     */
    public List<Nut> nuts = new ArrayList<>();
    /**
     * The device being bound; category, name and photo edits go here, and it is saved and restored
     * under the key "nut".
     */
    public Nut nut;
    /**
     * Last converted location, null until the first fix; buildPositionRecord then returns an empty
     * record.
     */
    public Position position;
    public LocationClient locationClient;
    /**
     * Set after a failed authentication; together with serviceError it decides the flag
     * onBackPressed sends with the cancel action.
     */
    public boolean authError = false;
    public boolean serviceError = false;
    /**
     * Set when the bind action is sent, and used as the start of the reported bind duration.
     */
    public long bindStartTime; // 绑定开始时间戳

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 还原场景
        if (savedInstanceState == null) {
            // First creation starts from an empty Nut; the intent values and defaults are filled
            // in below.
            nut = new Nut();
        } else {
            // The cropped photo path is saved under its own key and copied back into the restored
            // nut only when non-empty.
            nut = savedInstanceState.getParcelable("nut");
            picUrl = savedInstanceState.getString("pic_url");
            if (!TextUtils.isEmpty(picUrl)) {
                nut.picUrl = picUrl;
            }
        }

        initWindow();

        pageTracker = new PageTracker(this, PairFindActivity.class.getSimpleName());

        // The layout must be set before initViews and the other findViewById calls below, or they
        // would find no views.
        setContentView(R.layout.activity_find_pair);
        setToolbarTitle(R.string.title_bind_nut);

        // 从Intent中获取信息
        Intent startIntent = getIntent();
        deviceId = startIntent.getStringExtra("deviceId");
        nut.deviceId = deviceId;
        productId = startIntent.getIntExtra("productId", 0);
        nut.productId = productId;
        // The intent's device ID and product ID are set on every creation. The KEY category and
        // the defaults are applied only on first creation, so a restored choice is kept.
        if (savedInstanceState == null) {
            nut.category = NutCategory.KEY.getKey(); // 默认值为钥匙

            nut.initDefaults();
        }

        // 是否是服务异常跳转过来的
        serviceError = startIntent.getBooleanExtra("serviceError", false);
        if (serviceError) {
            // 显示服务异常提示
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRepairTips(2);
                }
            }, 1000);
        }

        // Categories are filled first so the adapter created in initViews starts with all twelve
        // entries.
        initCategories();
        initViews();
        initLocationClient();

        NutListViewModel nutListViewModel = getNutListViewModel();
        observeNuts(nutListViewModel);
    }

    @Override
    public int getCloseIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    @Override
    public void handleServiceMessage(Message msg) {
        // Messages that arrive while the activity is finishing are ignored, so no dialog or toast
        // is shown on a closing screen.
        if (isFinishing()) {
            return;
        }
        Bundle extras = msg.getData();
        if (extras == null) {
            return;
        }
        String id = extras.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(id)) {
            return;
        }
        // 蓝牙认证结果
        switch (msg.what) {
            // Code 25: only a false result acts here. It stops the timer, closes the loading
            // dialog, sets authError and shows the type 1 repair snackbar; a true result changes
            // nothing.
            case 25:
                boolean result = extras.getBoolean("bluetooth_service_extra_result", false);
                if (!result) {
                    // 认证失败，提醒使用修复功能
                    cancelBindTimer();
                    DialogUtils.dismissLoading(this);
                    authError = true;
                    showRepairTips(1); // 这是认证失败引起的提醒
                    reportPairEvent("value_oauth_error", productId);
                }
                break;

            // Code 26 always ends the attempt as a failure; the toast reads the failure text
            // followed by "<26, productId>".
            case 26:
                cancelBindTimer();
                DialogUtils.dismissLoading(this);
                showBindFailure(msg.what);
                String type = nut != null ? nut.category : null;
                reportBindEvent("value_disconnect", productId, type, bindStartTime);
                break;

            // Code 42 carries the bind result: success saves the nut and opens the main screen,
            // failure shows the toast with code 42. Both are reported with the current category
            // and the recorded start time.
            case 42:
                cancelBindTimer();
                DialogUtils.dismissLoading(this);
                boolean bindResult = extras.getBoolean("bluetooth_service_extra_result", false);
                String type1 = nut != null ? nut.category : null;
                if (bindResult) {
                    saveBoundNut();
                    startMainActivity();
                    reportBindEvent("value_yes", productId, type1, bindStartTime);
                } else {
                    showBindFailure(msg.what);
                    reportBindEvent("value_no", productId, type1, bindStartTime);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Local path of the cropped avatar, kept apart from the nut so it can be saved under "pic_url"
     * and put back on restore.
     */
    public String picUrl;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The nut and photo path are put into the bundle before the super call, so they are saved
        // with the rest of the state.
        outState.putParcelable("nut", nut);
        outState.putString("pic_url", picUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is connected and the handler registered on each start, pairing with the
        // unregister in onStop.
        connectService();
        registerMessageHandler();
        pageTracker.beginSession();
    }

    @Override
    public void onStop() {
        // The handler is unregistered before super.onStop, so no service message reaches this
        // screen while it is stopped.
        unregisterMessageHandler();
        pageTracker.endSession();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Location updates stop, and the timer is cancelled so its onFinish cannot dismiss a
        // dialog or show a toast after the screen is destroyed.
        if (locationClient != null) {
            locationClient.stop();
        }
        if (bindTimer != null) {
            bindTimer.cancel();
            bindTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.civ_avatar) {
            showPhotoPicker();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bind_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The checks run in order: empty name, length over 20 by StringUtils.getCharLength, then
        // duplicate. Each failure shows a toast and returns true, so no bind is sent.
        if (id == R.id.action_finish) {
            // 获取输入框中的值
            EditText editText = (EditText) findViewById(R.id.et_name);
            // Trimmed first, so a name of only spaces becomes empty and is rejected.
            String name = editText.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showTip(this, R.string.bind_device_name_empty);
                return true;
            }
            // 尝试隐藏键盘
            hideSoftInput();

            // 限制名称字符长度
            if (StringUtils.getCharLength(name) > 20) {
                ToastUtil.showTipText(this, getString(R.string.bind_device_name_limit, 20));
                return true;
            }

            // 检查名称是否重复
            if (isNameTaken(name)) {
                ToastUtil.showTip(this, R.string.bind_device_duplicate_name);
                return true;
            }

            // The loading dialog is closed by the timer's onFinish, or by message 26, message 42
            // or a false result in message 25.
            LoadingDialog.show(this);

            if (nut != null) {
                nut.name = name;
            }

            // 发送绑定指令
            sendServiceAction(ActionFactory.bindDevice(deviceId));

            // The bind gets 30 seconds; if no message cancels the timer first, onFinish closes the
            // dialog and shows the failure toast without sending any analytics.
            bindTimer.start();

            // 初始化开始绑定时间（用于上报）
            bindStartTime = SystemUtils.currentTimeMillis();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so the previous position is kept.
        if (location != null) {
            // 生成位置信息
            position = toPosition(location);
        }
    }

    @Override
    public void onPhotoPicked(String type, Bundle resultExtras) {
        String filePath = null;
        switch (type) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                filePath = resultExtras.getString("pick_photo_path");
                PhotoUtils.startCrop(this, filePath);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as a cancelled crop or picker, leaves the nut
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request 6709: the returned path goes into both picUrl and the nut, and the avatar is
            // reloaded from the nut.
            case 6709: {
                picUrl = PhotoUtils.getCropResultPath(intent);
                if (nut != null) {
                    nut.picUrl = picUrl;
                }

                // 更新设备头像
                CircleImageView avatar = findViewById(R.id.civ_avatar);
                AvatarLoader.loadAvatar(avatar, nut);
                break;
            }
            // Request 103: a non-empty "selected_category" replaces the nut's category. The name
            // field and the category label are then both reset to that category's default name,
            // replacing any typed name.
            case 103: {
                if (intent == null) {
                    return;
                }

                if (isFinishing()) {
                    return;
                }

                String category = intent.getStringExtra("selected_category");
                if (nut == null || TextUtils.isEmpty(category)) {
                    return;
                }

                nut.category = category;
                CircleImageView avatar = findViewById(R.id.civ_avatar);
                AvatarLoader.loadAvatar(avatar, nut);

                EditText et_name = (EditText) findViewById(R.id.et_name);
                et_name.setText(nut.getDefaultName());

                TextView tv_category_name =
                        (TextView) findViewById(R.id.tv_pair_device_category_text);
                tv_category_name.setText(nut.getDefaultName());

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The second argument is true only when neither serviceError nor authError is set; after
        // an authentication failure it becomes false.
        sendServiceAction(ActionFactory.cancelPairing("", !serviceError && !authError));
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Requests 101 and 102 both call showPhotoPicker again after a full grant. For
            // example, after storage is granted it checks the camera next and may ask for 101.
            case 101: {
                if (ContextUtils.isAllGranted(grantResults)) {
                    showPhotoPicker();
                }
                break;
            }
            case 102: {
                if (ContextUtils.isAllGranted(grantResults)) {
                    showPhotoPicker();
                }
                break;
            }
        }
    }

    /**
     * Maps each listed category to its icon; OTHERS and any category not listed keep the generic
     * icon.
     */
    public final int getCategoryIconRes(NutCategory category) {
        int res = R.drawable.icon_cat_others;
        switch (category) {
            case REMOTE: {
                res = R.drawable.icon_cat_remote;
                break;
            }
            case KEY: {
                res = R.drawable.icon_cat_key;
                break;
            }
            case WALLET: {
                res = R.drawable.icon_cat_wallet;
                break;
            }
            case LAPTOP: {
                res = R.drawable.icon_cat_laptops;
                break;
            }
            case CAMERA: {
                res = R.drawable.icon_cat_camera;
                break;
            }
            case PET: {
                res = R.drawable.icon_cat_pet;
                break;
            }
            case SATCHEL: {
                res = R.drawable.icon_cat_satchel;
                break;
            }
            case SUITCASE: {
                res = R.drawable.icon_cat_suitcase;
                break;
            }
            case TOY: {
                res = R.drawable.icon_cat_toy;
                break;
            }
            case PASSPORT: {
                res = R.drawable.icon_cat_passport;
                break;
            }
            case UMBRELLA: {
                res = R.drawable.icon_cat_umbrella;
                break;
            }
        }
        return res;
    }

    /**
     * Appends a rising number until the name is free: with product name "Tag" and existing "Tag"
     * and "Tag1", it tries "Tag", then "Tag1", and returns "Tag2".
     */
    public final String generateUniqueName(BoundNutRecord record) {
        String maxName = record.product.name;
        int sequence = 1;
        while (isNameTaken(maxName)) {
            maxName = record.product.name + sequence++;
        }
        return maxName;
    }

    /**
     * Always returns a record; only a non-null, valid position fills it with type "BINDING", its
     * timestamp and its coordinates, otherwise its fields keep their defaults.
     */
    public final PositionRecord buildPositionRecord(Position position) {
        PositionRecord record = new PositionRecord();
        if (position != null && position.isValid()) {
            record.type = "BINDING";
            record.timestamp = position.timestamp;
            record.latitude = position.latitude;
            record.longitude = position.longitude;
        }
        return record;
    }

    /**
     * Maps each listed category to its label string; OTHERS and any unlisted category fall back to
     * the generic "others" text.
     */
    public final int getCategoryNameRes(NutCategory category) {
        int res = R.string.global_text_others;
        switch (category) {
            case REMOTE: {
                res = R.string.bind_btn_select_name_remote_control;
                break;
            }
            case KEY: {
                res = R.string.bind_btn_select_name_key;
                break;
            }
            case WALLET: {
                res = R.string.bind_btn_select_name_wallet;
                break;
            }
            case LAPTOP: {
                res = R.string.bind_btn_select_name_laptops;
                break;
            }
            case CAMERA:  {
                res = R.string.bind_btn_select_name_camera;
                break;
            }
            case PET: {
                res = R.string.bind_btn_select_name_pet;
                break;
            }
            case SATCHEL: {
                res = R.string.bind_btn_select_name_satchel;
                break;
            }
            case SUITCASE: {
                res = R.string.bind_btn_select_name_suitcase;
                break;
            }
            case TOY: {
                res = R.string.bind_btn_select_name_toy;
                break;
            }
            case PASSPORT: {
                res = R.string.bind_btn_select_name_passport;
                break;
            }
            case UMBRELLA: {
                res = R.string.bind_btn_select_name_umbrella;
                break;
            }
        }
        return res;
    }

    /**
     * Appends without clearing, so it relies on being called once, from onCreate.
     */
    public final void initCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(NutCategory.KEY);
        categories.add(NutCategory.WALLET);
        categories.add(NutCategory.LAPTOP);
        categories.add(NutCategory.SUITCASE);
        categories.add(NutCategory.SATCHEL);
        categories.add(NutCategory.PET);
        categories.add(NutCategory.UMBRELLA);
        categories.add(NutCategory.CAMERA);
        categories.add(NutCategory.REMOTE);
        categories.add(NutCategory.TOY);
        categories.add(NutCategory.PASSPORT);
        categories.add(NutCategory.OTHERS);
    }

    /**
     * Runs on every delivery of the nut list and overwrites the name field each time. A record for
     * this product with state 1 gives a unique product-based name; otherwise the category's
     * default name is used.
     */
    public final void fillNameField() {
        if (nut != null) {
            EditText nameField = (EditText) findViewById(R.id.et_name);
            if (nameField != null) {
                // 查询该产品的记录
                BoundNutRecord found = NutRecordManager.getInstance().findByProductId(nut.productId);
                if (found != null && found.state == 1) {
                    nameField.setText(generateUniqueName(found));
                } else {
                    // 否则采用默认名称
                    nameField.setText(nut.getDefaultName());
                }
            }
        }
    }
    /**
     * The avatar view is found by the same id three times in this class, read as View,
     * ShadowCircleImageView and CircleImageView.
     */
    public final void initViews() {
        // 点击头像选择图片
        View civ_avatar = findViewById(R.id.civ_avatar);
        civ_avatar.setOnClickListener(this);

        // 显示设备图像
        ShadowCircleImageView avatar = (ShadowCircleImageView) findViewById(R.id.civ_avatar);
        AvatarLoader.loadAvatar(avatar, nut);

        // 显示设备的ID信息
        deviceInfoView = (TextView) findViewById(R.id.tv_device_info);
        updateDeviceInfo(nut);

        // 产品类别列表
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list);

        categoryAdapter = new BaseRecordAdapter<NutCategory>(this,
                R.layout.item_list_category, categories) {
            @Override
            public void convert(CategoryViewHolder holder, NutCategory record, int pos) {
                CircleImageView avatar = (CircleImageView) holder.getView(R.id.civ_avatar);
                avatar.setImageResource(getCategoryIconRes(record));

                CheckedTextView checkedTextView =
                        (CheckedTextView) holder.getView(R.id.tv_category_name);
                checkedTextView.setText(getCategoryNameRes(record));
                // A row is shown checked when its key equals the nut's current category string.
                checkedTextView.setChecked(record.getKey().equals(nut.category));
            }
        };
        categoryAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, RecyclerView.ViewHolder viewHolder, int position) {
                // Positions outside the list are ignored, so a stale click cannot index past its
                // end.
                if (categories == null || position < 0 || position >= categories.size()) {
                    return;
                }
                NutCategory category = categories.get(position);
                if (nut == null || category == null) {
                    return;
                }
                // Choosing a category updates the nut, reloads the avatar and resets the name to
                // that category's default, replacing any typed name.
                nut.category = category.getKey();
                AvatarLoader.loadAvatar((CircleImageView) findViewById(R.id.civ_avatar), nut);

                EditText et_name = (EditText) findViewById(R.id.et_name);
                et_name.setText(nut.getDefaultName());

                categoryAdapter.j();
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder viewHolder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(categoryAdapter);
    }

    /**
     * Counts 30000 ms with a tick every 1000 ms; onTick does nothing, so only onFinish has an
     * effect.
     */
    public CountDownTimer bindTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            DialogUtils.dismissLoading(PairFindActivity.this);
            ToastUtil.showError(PairFindActivity.this,
                    getString(R.string.bind_device_failed));
        }
    };

    /**
     * Only the type 2 repair snackbar uses this, to decide whether to show the adapter-error tip.
     */
    public final boolean isSpecialProduct() {
        return nut != null && (nut.productId == 6
                || nut.productId == 8
                || nut.productId == 50);
    }
    /**
     * Entries with a null name are skipped; inside the loop, nut names the list element, not the
     * field.
     */
    public final boolean isNameTaken(String name) {
        if (nuts == null || nuts.isEmpty()) {
            return false;
        }
        for (Nut nut : nuts) {
            if (nut.name != null && nut.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The timestamp is the time of conversion from SystemUtils.currentTime(), not the fix time
     * inside the Location.
     */
    public final Position toPosition(Location location) {
        if (location == null) {
            return null;
        }

        // 位置信息转换
        CustomLatLng latLng = new CustomLatLng(location.getLatitude(), location.getLongitude());
        return new Position(SystemUtils.currentTime(),
                latLng.getLatitude(), latLng.getLongitude());
    }

    /**
     * 初始化定位客户端
     */
    public final void initLocationClient() {
        // An existing client is reused; an exception from start is printed and swallowed, so
        // position may stay null and the saved record stays empty.
        if (locationClient == null) {
            locationClient = new LocationClient(this);
        }
        try {
            locationClient.start(this);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only cancels, keeping the timer object so a later bind attempt can start it again.
     */
    public final void cancelBindTimer() {
        if (bindTimer != null) {
            bindTimer.cancel();
        }
    }

    /**
     * The nut is passed as the detail extra only when the observed list is non-null and empty,
     * that is, when this is the first bound device.
     */
    public final void startMainActivity(){
        Intent intent = new Intent(PairFindActivity.this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        if (nuts != null && nuts.isEmpty()) {
            // 首个设备，显示其详情
            intent.putExtra("show_nut_detail", nut);
        }
        launchActivity(intent);
    }

    /**
     * Fills the bind fields, calls prepareSave, sends a sync for the device and then adds the nut.
     */
    public final void saveBoundNut() {
        if (nut == null) {
            return;
        }

        nut.positionRecord = buildPositionRecord(position);
        // Bind and update times are stored in seconds; state 1 is the same value fillNameField
        // checks on existing records.
        nut.bindTime = System.currentTimeMillis() / 1000;
        nut.updateTime = nut.bindTime;
        nut.state = 1;
        nut.alertLevel = 3;
        nut.active = true;
        // The period bounds are seconds from midnight: 25200 is 7 × 3600 and 79200 is 22 × 3600.
        nut.periodStart = 25200; // 07:00
        nut.periodEnd = 79200; // 22:00

        nut.prepareSave();

        sendServiceAction(ActionFactory.syncDevice(nut.deviceId, false));

        addNut(nut);
    }

    /**
     * With a nut the toast reads the failure text plus "<42, 8>" for code 42 and product 8;
     * without a nut it reads "<42>".
     */
    public final void showBindFailure(int errorCode) {
        // “绑定失败<错误码, 产品ID>”
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.bind_device_failed));
        builder.append("<").append(errorCode);
        if (nut != null) {
            builder.append(", ").append(nut.productId);
            reportErrorEvent(errorCode, nut.productId);
        }
        builder.append(">");
        ToastUtil.showError(this, builder.toString());
    }

    public final void showPhotoPicker() {
        // Storage permission is checked before camera permission; the picker dialog opens only
        // when both are held, otherwise the missing one is requested with 102 or 101.
        if (ContextUtils.hasStoragePermission(this)) {
            if (ContextUtils.hasCameraPermission(this)) {
                PhotoPickerDialog.newInstance()
                        .setResultListener(this)
                        .show(getSupportFragmentManager());
            } else {
                ContextUtils.requestCameraPermission(this, 101);
            }
        } else {
            ContextUtils.requestStoragePermission(this, 102);
        }
    }

    /**
     * Shows a snackbar on the top container whose action fills the bottom tip. Type 1 always shows
     * the authentication tip; type 2 shows the adapter tip only for special products; any other
     * case shows nothing.
     */
    public final void showRepairTips(final int type) {
        View container = findViewById(R.id.ll_bind_device_top);
        SnackbarUtils.showWithAction(container, R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type == 1) {
                            // 蓝牙认证失败
                            TextView tv = (TextView) findViewById(R.id.tv_bottom_tips);
                            tv.setText(R.string.repair_tips_auth_error);
                            tv.setVisibility(View.VISIBLE);
                        } else if (type == 2 && isSpecialProduct()) {
                            TextView tv = (TextView) findViewById(R.id.tv_bottom_tips);
                            tv.setText(R.string.repair_tips_adapter_error);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * 整理绑定设备错误参数
     * @param errorCode 错误码
     * @param pid 产品ID
     */
    public final void reportErrorEvent(int errorCode, int pid) {
        Map<String, String> params = new HashMap<>();
        params.put("error_code", String.valueOf(errorCode));
        params.put("error_pid", String.valueOf(pid));
    }

    /**
     * 上报绑定事件
     * @param result 绑定结果
     * @param type 设备类型
     * @param startTime 开始绑定的时间
     */
    public final void reportBindEvent(String result, int productId, String type, long startTime) {
        // The end time is taken at reporting, so the duration runs from the bind tap to the
        // service message.
        long endTime = SystemUtils.currentTimeMillis(); // 获取当前的时间戳
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", "" + productId);
        // An empty or null category is reported as the literal "Null"; the same parameters go to
        // both the count event and the duration event.
        params.put("key_device_type",
                TextUtils.isEmpty(type) ? "Null" : type);
        Analytics.onEvent(this, "event_device_bind", params);
        Analytics.onEventDuration(this, "event_device_bind_duration",
                params, startTime, endTime);
    }

    /**
     * 上报配对事件
     */
    public final void reportPairEvent(String result, int productId) {
        // Pair events carry only the result and product ID, with no type and no duration.
        Map<String, String> params = new HashMap<>(2);
        params.put("key_result", result);
        params.put("key_device_id", "" + productId);
        Analytics.onEvent(this, "event_device_pair", params);
    }

    public final void observeNuts(NutListViewModel nutListViewModel) {
        if (nutListViewModel == null) {
            return;
        }
        nutListViewModel.getNuts().i(this, new r<List<Nut>>() {
            @Override
            public void a(List<Nut> newNuts) {
                // The list's contents are replaced rather than the field, and a null delivery
                // leaves the old list; the name field is refilled in either case.
                if (newNuts != null) {
                    nuts.clear();
                    nuts.addAll(newNuts);
                }
                fillNameField();
            }
        });
    }

    public final void updateDeviceInfo(Nut nut) {
        if (deviceInfoView == null || nut == null) {
            return;
        }
        // With deviceId "A1", productId 8 and no version the text is "ID:A1-8"; with no deviceId
        // it is "ID:8".
        StringBuilder builder = new StringBuilder("ID:");
        if (!TextUtils.isEmpty(nut.deviceId)) {
            builder.append(nut.deviceId).append("-");
        }
        builder.append(nut.productId);
        if (!TextUtils.isEmpty(nut.deviceVersion)) {
            builder.append("-").append(nut.deviceVersion);
        }
        deviceInfoView.setText(builder.toString());
    }
}
