/*
 * Runs the screen where a newly found device is named, given a category and photo, and then bound.
 * The launching intent supplies the device and product ids, which are copied into a Nut kept
 * across recreation through instance state. The user's existing nuts come from the view model and
 * are used both to reject duplicate names and to build a default one. The finish action checks the
 * name, sends a command for the device and starts a 30-second timer. Replies arrive in
 * onServiceMessage, which either completes the Nut with position, bind time and period settings
 * and saves it, or reports failure.
 */
package com.wellelio.nutapp.ui.findthing;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.common.widget.ShadowCircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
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
import java.util.Map;

public class PairFindActivity extends BaseActivity implements View.OnClickListener, LocationResultListener,
        BottomListDialog.BottomListTypeListener {

    /**
     * Copied from the launching intent. Every service message whose device_id differs from it is
     * ignored.
     */
    public String deviceId;

    public int productId;

    public Nut nut;

    /**
     * Held apart from nut so the cropped photo path can be written to and read from instance state
     * on its own.
     */
    public String picUrl;

    /**
     * The latest Position stored by d. It stays null until a location result arrives, and
     * finishBinding then records an empty PositionRecord.
     */
    public Position position;

    public List<DeviceCategory> categories;

    public TextView deviceInfoView;

    public FastLocation fastLocation;

    /**
     * Filled by observeNuts. Name checks and the choice of extra in returnToMain depend on it, so
     * they only see nuts that have already been delivered.
     */
    public List<Nut> nuts = new ArrayList<>();

    public CommonAdapter<DeviceCategory> categoryAdapter;

    /**
     * This flag and serviceError decide the boolean sent from onBackPressed, which is true only
     * when both are false.
     */
    public boolean authError = false;

    public boolean serviceError = false;

    public HomePressedWatcher homePressedWatcher;

    /**
     * Set when the finish action sends its command. trackBindEvent reports the time from this
     * moment to the reply.
     */
    public long bindStartTime;

    /**
     * Thirty-second budget for a bind reply, with one-second ticks that do nothing. Each of the
     * three reply cases in onServiceMessage cancels it, so onFinish runs only when no reply came
     * in time.
     */
    public CountDownTimer timeoutTimer = new CountDownTimer(30L * 1000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            ProgressDialogFragment.dismissProgress(PairFindActivity.this);
            ToastUtils.showToast(PairFindActivity.this, getString(R.string.bind_device_failed));
        }
    };

    public PairFindActivity() {
        categories = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh Nut is made only on first creation. On recreation the parcelled Nut is restored
        // and the saved photo path is put back into it.
        if (savedInstanceState == null) {
            nut = new Nut();
        } else {
            nut = savedInstanceState.getParcelable("nut");
            picUrl = savedInstanceState.getString("pic_url");
            if (!TextUtils.isEmpty(picUrl)) {
                nut.imageUrl = picUrl;
            }
        }

        // Called before the layout is set and before the intent extras are read, so it cannot
        // depend on any of the fields filled below.
        initServiceBinding();

        homePressedWatcher = new HomePressedWatcher(this, PairFindActivity.class.getSimpleName());

        setContentView(R.layout.activity_find_pair);
        setActionBarTitleRes(R.string.title_bind_nut);
        Intent intent = getIntent();
        // The ids from the intent are written into nut on every creation. The KEY category and
        // initDefaults are applied only on first creation, so a restored choice is kept.
        deviceId = intent.getStringExtra("deviceId");
        nut.deviceId = deviceId;
        productId = intent.getIntExtra("productId", 0);
        nut.productId = productId;
        if (savedInstanceState == null) {
            nut.category = DeviceCategory.KEY.getValue();
            nut.initDefaults();
        }

        serviceError = intent.getBooleanExtra("serviceError", false);
        if (serviceError) {
            // The one-second delay lets the layout finish before the repair snackbar (type 2) is
            // attached to its anchor view.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRepairTips(2);
                }
            }, 1000L);
        }

        // Categories have to be filled before initViews hands the list to the adapter; otherwise
        // the list starts empty.
        loadCategories();
        initViews();
        startLocating();

        // Observation begins last, so applyProductName can find the et_name view that initViews
        // has already set up.
        NutListViewModel vm = obtainNutListViewModel();
        observeNuts(vm);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving both nut and picUrl means a crop result that arrives after recreation survives
        // even if the parcelled Nut did not carry it.
        outState.putParcelable("nut", nut);
        outState.putString("pic_url", picUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 开启服务
        bindBleService();
        sendSimpleMessage(1);
        homePressedWatcher.startWatch();
    }

    @Override
    public void onStop() {
        unbindBleService();
        homePressedWatcher.stopWatch();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bind_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Three checks run in order: empty name, then a length over 20 units as counted by
        // getMixedStringLength, then an exact match with an existing nut's name. Each failure
        // shows a warning and keeps the screen open.
        if (item.getItemId() == R.id.action_finish) {
            EditText etName = findViewById(R.id.et_name);
            String name = etName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.bind_device_name_empty);
                return true;
            }
            hideKeyboard();
            int nameLength = WordCountUtils.getMixedStringLength(name);
            if (nameLength > 20) {
                ToastUtils.showUpdateWarnToast(this,
                        getString(R.string.bind_device_name_limit, 20));
                return true;
            }
            if (isNameTaken(name)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.bind_device_duplicate_name);
                return true;
            }

            // After the checks pass: show loading, store the name, send the command, arm the
            // timeout and note the start time. The reply is handled later, in onServiceMessage.
            LoadingDialogFragment.showLoading(this);
            if (nut != null) {
                nut.name = name;
            }
            sendRequestWithBundle(DeviceCmdFactory.createPairCommand(deviceId));
            timeoutTimer.start();
            bindStartTime = CalendarUtils.currentTimeMillis();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each change replaces nuts with the delivered list and then resets the name field from the product
     * or category. Any name the user typed is replaced whenever new data arrives.
     */
    public final void observeNuts(NutListViewModel vm) {
        if (vm != null) {
            vm.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> data) {
                    nuts.clear();
                    if (data != null) {
                        nuts.addAll(data);
                    }
                    applyProductName();
                }
            });
        }
    }

    public final void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * When the product's nameType is 1, the default name is the product name made unique against
     * nuts. For any other product, or an unknown one, the category name is used.
     */
    public final void applyProductName() {
        if (nut != null) {
            EditText editText = findViewById(R.id.et_name);
            if (editText != null) {
                Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
                if (product != null && product.nameType == 1) {
                    editText.setText(uniqueProductName(product));
                } else {
                    editText.setText(nut.getCategoryName());
                }
            }
        }
    }

    /**
     * Only messages for this screen's deviceId are handled, and only while the activity is not
     * finishing. If deviceId is empty, every message is dropped.
     */
    @Override
    public void onServiceMessage(Message message) {
        if (isFinishing()) {
            return;
        }
        Bundle extras = message.getData();
        if (extras == null) {
            return;
        }
        String dId = extras.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(dId)) {
            return;
        }

        switch (message.what) {
            case 25:
                // 配对过程中发生授权错误
                boolean authorized = extras.getBoolean("bluetooth_service_extra_result", false);
                // A false result cancels the timeout, dismisses the progress dialog, sets
                // authError, shows the type 1 repair tip and records the pairing event. A true
                // result does nothing.
                if (!authorized) {
                    cancelTimeout();
                    ProgressDialogFragment.dismissProgress(this);
                    authError = true;
                    showRepairTips(1);
                    trackPairEvent("value_oauth_error", productId);
                }
                break;

            case 42:
                // 处理设备返回的绑定结果
                boolean result = extras.getBoolean("bluetooth_service_extra_result", false);

                // The timer and dialog are cleared before either branch runs, so a late onFinish
                // cannot show a second failure toast.
                cancelTimeout();
                ProgressDialogFragment.dismissProgress(this);

                // 统计当前设备分类
                String deviceCategory = nut != null ? nut.category : null;
                // On success the Nut is completed and saved before the screen moves to the main
                // activity. On failure a toast shows the message code, here 42.
                if (result) {
                    finishBinding();
                    returnToMain();
                    trackBindEvent("value_yes", productId, deviceCategory, bindStartTime);
                } else {
                    showBindFailed(message.what);
                    trackBindEvent("value_no", productId, deviceCategory, bindStartTime);
                }
                break;

            case 26:
                // 蓝牙断开连接
                cancelTimeout();
                ProgressDialogFragment.dismissProgress(this);
                showBindFailed(message.what);

                // 统计当前设备分类
                String disDeviceCategory = nut != null ? nut.category : null;
                trackBindEvent("value_disconnect", productId, disDeviceCategory, bindStartTime);
                break;
        }
    }

    /**
     * Only the product ids 6, 8 and 50 count here. For them the type 2 repair tip adds its bottom
     * text; for every other id it adds none.
     */
    public final boolean isSpecialProduct() {
        if (nut != null) {
            int productId = nut.productId;
            return productId == 6 || productId == 8 || productId == 50;
        }
        return false;
    }

    /**
     * Always returns a record. Only a non-null, valid position fills type, time and coordinates;
     * otherwise the record keeps its default fields.
     */
    public final PositionRecord buildPositionRecord(Position position) {
        PositionRecord positionRecord = new PositionRecord();
        if (position != null && position.isValid()) {
            positionRecord.articleStatus = "BINDING";
            positionRecord.createTime = position.time;
            positionRecord.latitude = position.latitude;
            positionRecord.longitude = position.longitude;
        }
        return positionRecord;
    }

    /**
     * Fills in binding data and then saves. The bind time is wall-clock seconds, so 12,345 ms
     * becomes 12. The sync time starts equal to the bind time.
     */
    public final void finishBinding() {
        if (nut == null) {
            return;
        }
        // 设置定位数据
        nut.lastPosition = buildPositionRecord(position);
        // 保存绑定时间
        nut.createTime = System.currentTimeMillis() / 1000L;
        // 初始化同步时间
        nut.updateTime = nut.createTime;
        nut.state = Nut.STATE_CONNECTED;
        nut.syncState = Nut.SYNC_BIND;

        nut.periodEnabled = true;
        // The period bounds are in seconds: 7 × 3600 = 25200 and 22 × 3600 = 79200. updatePeriods
        // is called once all three period fields are set.
        nut.alertPeriodStart = 7 * 3600;
        nut.alertPeriodEnd = 22 * 3600;

        nut.updatePeriods();

        // This command is sent before saveNut, so both happen in the same success path.
        sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, false));
        // 保存数据
        saveNut(nut);
    }

    /**
     * Maps a category to its default avatar image. OTHERS and any case not listed fall through to
     * the generic avatar.
     */
    public final int getCategoryIconRes(DeviceCategory category) {
        switch (category) {
            case KEY:
                return R.drawable.img_default_avatar_key;
            case WALLET:
                return R.drawable.img_default_avatar_wallet;
            case LAPTOP:
                return R.drawable.img_default_avatar_computer;
            case SUITCASE:
                return R.drawable.img_default_avatar_suitcase;
            case SATCHEL:
                return R.drawable.img_default_avatar_satchel;
            case PET:
                return R.drawable.img_default_avatar_pet;
            case UMBRELLA:
                return R.drawable.img_default_avatar_umbrella;
            case CAMERA:
                return R.drawable.img_default_avatar_camera;
            case REMOTE:
                return R.drawable.img_default_avatar_remote_control;
            case TOY:
                return R.drawable.img_default_avatar_toy;
            case PASSPORT:
                return R.drawable.img_default_avatar_passport;
            default:
                return R.drawable.img_default_avatar;
        }
    }

    /**
     * Gives the label that sits beside the icon from getCategoryIconRes. Any category not listed
     * shows the generic others label.
     */
    public final int getCategoryLabelRes(DeviceCategory category) {
        switch (category) {
            case KEY:
                return R.string.bind_btn_select_name_key;
            case WALLET:
                return R.string.bind_btn_select_name_wallet;
            case LAPTOP:
                return R.string.bind_btn_select_name_laptops;
            case SUITCASE:
                return R.string.bind_btn_select_name_suitcase;
            case SATCHEL:
                return R.string.bind_btn_select_name_satchel;
            case PET:
                return R.string.bind_btn_select_name_pet;
            case UMBRELLA:
                return R.string.bind_btn_select_name_umbrella;
            case CAMERA:
                return R.string.bind_btn_select_name_camera;
            case REMOTE:
                return R.string.bind_btn_select_name_remote_control;
            case TOY:
                return R.string.bind_btn_select_name_toy;
            case PASSPORT:
                return R.string.bind_btn_select_name_passport;
            default:
                return R.string.global_text_others;
        }
    }

    /**
     * The insertion order here is the order shown on screen. The method adds without clearing
     * first, so a second call would list every category twice.
     */
    public final void loadCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(DeviceCategory.KEY);
        categories.add(DeviceCategory.WALLET);
        categories.add(DeviceCategory.LAPTOP);
        categories.add(DeviceCategory.SUITCASE);
        categories.add(DeviceCategory.SATCHEL);
        categories.add(DeviceCategory.PET);
        categories.add(DeviceCategory.UMBRELLA);
        categories.add(DeviceCategory.CAMERA);
        categories.add(DeviceCategory.REMOTE);
        categories.add(DeviceCategory.TOY);
        categories.add(DeviceCategory.PASSPORT);
        categories.add(DeviceCategory.OTHERS);
    }

    /**
     * The comparison is exact and case-sensitive, and nuts with a null name are skipped. An empty
     * or null list means no name is taken.
     */
    public final boolean isNameTaken(String name) {
        if (nuts != null && !nuts.isEmpty()) {
            for (Nut nut : nuts) {
                if (nut.name != null && nut.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the base name first, then adds a counter starting at 1. If "Tag" and "Tag1" are both
     * taken, the loop returns "Tag2".
     */
    public final String uniqueProductName(Product product) {
        int count = 1;
        String name = product.info.name;
        while (isNameTaken(name)) {
            name = product.info.name + count;
            count++;
        }
        return name;
    }

    /**
     * Keeps only the most recent non-null location as a Position. A null result leaves the
     * previous value in place.
     */
    @Override
    public void onResult(Location location) {
        if (location != null) {
            position = toPosition(location);
        }
    }

    public final Position toPosition(Location location) {
        if (location == null) {
            return null;
        }
        CustomLatLng latLng = new CustomLatLng(location.getLatitude(), location.getLongitude());
        // The Position uses the current time in seconds, not the timestamp carried by the
        // Location.
        return new Position(CalendarUtils.currentTimeSeconds(), latLng.getLatitude(), latLng.getLongitude());
    }

    /**
     * 显示修复提示
     *
     * @param type 修复类型
     */
    public final void showRepairTips(final int type) {
        // The snackbar is shown right away, but the bottom tip text appears only when its action
        // is pressed. Type 1 always shows the authorization tip; type 2 shows its tip only for
        // isSpecialProduct.
        SnackUtils.showSnackbarResources(findViewById(R.id.ll_bind_device_top), R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 1) { // 认证错误
                            TextView tips = findViewById(R.id.tv_bottom_tips);
                            tips.setText(R.string.repair_tips_auth_error);
                            tips.setVisibility(View.VISIBLE);
                        } else if (type == 2) {
                            if (isSpecialProduct()) {
                                TextView tips = findViewById(R.id.tv_bottom_tips);
                                tips.setText(R.string.repair_tips_adapter_error);
                                tips.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * 开始定位
     */
    public final void startLocating() {
        // The FastLocation object is created once and reused. Any exception from the call is
        // printed and swallowed, so the screen still opens without a position.
        if (fastLocation == null) {
            fastLocation = new FastLocation(this);
        }
        try {
            fastLocation.requestLocation(true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The nut is attached as an extra only when nuts was delivered empty, that is, when the user
     * had no other nuts.
     */
    public final void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        if (nuts != null && nuts.isEmpty()) {
            intent.putExtra("show_nut_detail", nut);
        }
        startActivitySimple(intent);
    }

    /**
     * The toast text is the failure message followed by the code and product id in angle brackets,
     * for example "<26, 6>". If nut is null, only the code appears.
     */
    public final void showBindFailed(int what) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.bind_device_failed));
        builder.append("<");
        builder.append(what);
        if (nut != null) {
            builder.append(", ").append(nut.productId);
            reportBindError(what, nut.productId);
        }
        builder.append(">");
        ToastUtils.showToast(this, builder.toString());
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    /**
     * The avatar click opens the photo picker. The device info line is filled once here, from the
     * ids copied in onCreate.
     */
    public final void initViews() {
        findViewById(R.id.civ_avatar).setOnClickListener(this);
        // 设置图片
        MyImageLoader.showNutImage((ShadowCircleImageView) findViewById(R.id.civ_avatar), nut);
        // 设置ID
        deviceInfoView = findViewById(R.id.tv_device_info);
        showDeviceInfo(nut);

        RecyclerView categoryList = findViewById(R.id.rv_list);
        // Each row's check state is worked out from nut.category when the row is bound. Only the
        // row whose value matches nut.category appears checked.
        categoryAdapter = new CommonAdapter<DeviceCategory>(this, R.layout.item_list_category, categories) {
            @Override
            public void convert(ViewHolder holder, DeviceCategory category, int position) {
                CircleImageView imageView = holder.getView(R.id.civ_avatar);
                imageView.setImageResource(getCategoryIconRes(category));
                CheckedTextView textView = holder.getView(R.id.tv_category_name);
                textView.setText(getCategoryLabelRes(category));
                textView.setChecked(category.getValue().equals(nut.category));
            }
        };
        categoryAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The bounds check guards against positions reported for rows that no longer
                // exist.
                if (categories != null && position >= 0 && position < categories.size()) {
                    DeviceCategory category = categories.get(position);
                    if (nut != null && category != null) {
                        nut.category = category.getValue();
                        MyImageLoader.showNutImage((CircleImageView) findViewById(R.id.civ_avatar), nut);
                        EditText editText = findViewById(R.id.et_name);
                        editText.setText(nut.getCategoryName());
                        // Every row is rebound so the old check mark clears and the new one shows.
                        // The name field has already been reset to the new category name.
                        categoryAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryList.setAdapter(categoryAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes lead back to pickPhoto when granted. pickPhoto itself only ever asks
        // with 101.
        if (requestCode == 101 || requestCode == 102) {
            if (GeneralUtil.isPermissionGranted(grantResults)) {
                pickPhoto();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
                pickPhoto();
                break;
        }
    }

    public final void pickPhoto() {
        // Without permission, this returns after asking for it. The dialog opens from
        // onRequestPermissionsResult once the user grants it.
        if (!GeneralUtil.checkPickPhotoPermission(this)) {
            GeneralUtil.requestPickPhotoPermission(this, 101);
            return;
        }
        PickPhotoBLDialog.newInstance()
                .setTypeListener(this)
                .showBottomSheet(getSupportFragmentManager());
    }

    /**
     * Camera and gallery choices both go to cropping with the path taken from the extras. Any
     * other type is ignored.
     */
    @Override
    public void onTypeSelected(String type, Bundle extras) {
        switch (type) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                PickPhotoUtils.startCrop(this, extras.getString("pick_photo_path"));
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped before either request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // A returned category updates the avatar, the name field and the category label. An
            // empty value leaves everything unchanged.
            case 103:
                if (data != null && !isFinishing()) {
                    String category = data.getStringExtra("selected_category");
                    if (nut != null && !TextUtils.isEmpty(category)) {
                        nut.category = category;
                        MyImageLoader.showNutImage((CircleImageView) findViewById(R.id.civ_avatar), nut);
                        EditText editText = findViewById(R.id.et_name);
                        editText.setText(nut.getCategoryName());
                        TextView textView = findViewById(R.id.tv_pair_device_category_text);
                        textView.setText(nut.getCategoryName());
                    }
                }
                break;

            // The branch reads a crop path from the result and stores it in both picUrl and nut,
            // so it is saved with the instance state.
            case 6709:
                picUrl = PickPhotoUtils.getCropPath(data);
                if (nut != null) {
                    nut.imageUrl = picUrl;
                }
                MyImageLoader.showNutImage((CircleImageView) findViewById(R.id.civ_avatar), nut);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is true only when neither serviceError nor authError has been set. The command
        // is sent before the activity starts closing.
        sendRequestWithBundle(
                DeviceCmdFactory.createCancelPairCommand("", !(serviceError || authError)));
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (fastLocation != null) {
            fastLocation.stopLocation();
        }
        // The timer is cancelled and set to null, so a later cancelTimeout call does nothing.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 收集绑定失败的错误信息
     *
     * @param err    错误码
     * @param typeId 设备型号ID
     */
    public final void reportBindError(int err, int typeId) {
        Map<String, String> extra = new HashMap<>();
        extra.put("error_code", String.valueOf(err));
        extra.put("error_pid", String.valueOf(typeId));
    }

    /**
     * 绑定事件数据统计
     *
     * @param result  结果 value_no/value_yes
     * @param pid     型号ID
     * @param catId   设备类型名称
     * @param bindStartTime 绑定开始时间
     */
    public final void trackBindEvent(String result, int pid, String catId, long bindStartTime) {
        // The duration runs from bindStartTime to now. One params map feeds both the count event
        // and the duration event.
        long bindEndTime = CalendarUtils.currentTimeMillis();

        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", String.valueOf(pid));
        // An empty or null category is reported as the literal text "Null", so the key is never
        // missing.
        params.put("key_device_type", TextUtils.isEmpty(catId) ? "Null" : catId);

        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_bind", params);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration(
                "event_device_bind_duration", params, bindStartTime, bindEndTime);
    }

    /**
     * 配对事件数据统计
     * @param result 配对结果
     * @param pid 型号
     */
    public final void trackPairEvent(String result, int pid) {
        // Only the result and product id are sent here, with no category and no duration.
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", String.valueOf(pid));

        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_pair", params);
    }

    /**
     * Builds "ID:" followed by the device id and a dash when present, then the product id, then a
     * dash and extraInfo when present. With device id AB12, product 3 and no extra info, the text
     * is "ID:AB12-3".
     */
    public final void showDeviceInfo(Nut nut) {
        if (deviceInfoView == null || nut == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("ID:");
        if (!TextUtils.isEmpty(nut.deviceId)) {
            builder.append(nut.deviceId).append("-");
        }
        builder.append(nut.productId);
        if (!TextUtils.isEmpty(nut.description)) {
            builder.append("-").append(nut.description);
        }
        deviceInfoView.setText(builder.toString());
    }
}
