package com.wellelio.nutapp.ui.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.common.DialogBoxForPushActivity;
import com.wellelio.nutapp.entity.CommonPushMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
    void open(Class<? extends Activity> c, Intent i) {
        try {
            i.setClass(NutTrackerApplication.getInstance(), c);
            Robolectric.buildActivity(c, i).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("OK " + c.getSimpleName());
        } catch (Throwable t) {
            System.out.println("FAIL " + c.getSimpleName() + ": " + t);
            Throwable r = t; while (r.getCause() != null) r = r.getCause();
            System.out.println("   root: " + r);
            for (StackTraceElement e : r.getStackTrace()) { if (e.getClassName().contains("wellelio") || e.getClassName().startsWith("mapview")) { System.out.println("   at " + e); } }
        }
    }

    @Test
    public void smoke() {
        android.app.Application app = NutTrackerApplication.getInstance();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.wellelio.nutapp.ble.BLEService ble = Robolectric.buildService(com.wellelio.nutapp.ble.BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, com.wellelio.nutapp.ble.BLEService.class),
                new android.content.ComponentName(app, com.wellelio.nutapp.ble.BLEService.class), ble.onBind(null));
        User user = new User(); user.uuid = "u1"; user.accessToken = "t";
        MyUserManager.getInstance().setUser(user);
        Nut nut = new Nut(); nut.deviceId = "211106232532992"; nut.uuid = "n1"; nut.name = "Keys"; nut.isOwner = true;
        nut.initDefaults();
        NutTrackerApplication.getInstance().getDatabaseManager().saveNutEntity(nut);
        Class[] withNut = {NutSettingActivity.class, AboutNutActivity.class, AdvancedSettingActivity.class, AlertModeSettingActivity.class,
            FindDeviceActivity.class, FindPhoneActivity.class, MapLocationActivity.class, SettingAlertSoundActivity.class, SettingCategoryActivity.class,
            ShareManageActivity.class, LookForShareActivity.class, com.wellelio.nutapp.ui.findthing.FindSettingActivity.class};
        for (Class c : withNut) open(c, new Intent().putExtra("nut", nut));
        open(BatteryListActivity.class, new Intent().putExtra("device_id", nut.deviceId));
        open(LocationListActivity.class, new Intent().putExtra("device_id", nut.deviceId));
        open(LocationDetailActivity.class, new Intent().putExtra("title", "t").putExtra("type", 1).putExtra("position", new Position(1000, 30.0, 120.0)));
        open(PairGuideListActivity.class, new Intent());
        open(PairGuideDetailActivity.class, new Intent().putExtra("title", "a").putExtra("subtitle", "b"));
        open(BindDeviceActivity.class, new Intent().putExtra("deviceId", "211106232532993").putExtra("productId", 1));
        open(com.wellelio.nutapp.ui.findthing.PairFindActivity.class, new Intent().putExtra("deviceId", "211106232532993").putExtra("productId", 1));
        open(ScanDeviceActivity.class, new Intent());
        open(com.wellelio.nutapp.ui.findthing.ScanFindActivity.class, new Intent());
        open(com.wellelio.nutapp.qrcode.CaptureActivity.class, new Intent());
        open(DialogContainerActivity.class, new Intent().putExtra("type", 2).putExtra("nut", nut));
        open(DialogBoxForPushActivity.class, new Intent().putExtra("type", 2).putExtra("push_msg", new CommonPushMsg()));
        Member m = new Member(); 
        open(com.wellelio.nutapp.ui.MemberLocationActivity.class, new Intent().putExtra("member", m));
        open(com.wellelio.nutapp.ui.silent.SilentGPSRegionActivity.class, new Intent());
    }
}
