package com.wellelio.nutapp.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.provider.ProductDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tracker.NutTracker;

/** A firmware update from DfuActivity, through BLEService and Nordic's DFU library, to the stand-in tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DfuActivityTest.AndroidRootArchive.class)
public class DfuActivityTest {
    static final String MAC = "C0:11:22:33:44:77";
    static final String ID = String.valueOf(0xC01122334477L);
    ServiceController<BLEService> ble;

    /**
     * The host's part: Nordic's library resolves zip entries against the working directory,
     * which on Android is "/", and strips that leading "/".
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class AndroidRootArchive {
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws IOException {
            String path = new File("/", filename).getCanonicalPath();
            if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            return path.substring(1);
        }
    }

    @After
    public void reset() {
        ble.destroy();
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        ProductDataHelper.sInstance = null;
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
        AppDatabase.instance = null;
        DataRepository.instance = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theFirmwareUpdateRunsToTheTrackerAndKeepsTheNewVersion() throws Exception {
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        Nut nut = new Nut();
        nut.deviceId = ID;
        nut.productId = 3;
        nut.firmwareVersion = "10";
        nut.initDefaults();
        nut.name = "Keys";
        app.getDatabaseManager().getNutDao().insertNut(nut);

        NutTracker tracker = new NutTracker(MAC, 3);
        tracker.comeInRange();
        Messenger service = new Messenger(ble.get().onBind(null));
        Bundle pair = new Bundle();
        pair.putString("device_address", MAC);
        pair.putInt("device_product_id", 3);
        Message connect = Message.obtain(null, 40);
        connect.setData(pair);
        service.send(connect);
        shadowOf(Looper.getMainLooper()).idle();
        Message bind = Message.obtain(null, 60);
        bind.setData(DeviceCmdFactory.createCommand1(ID));
        service.send(bind);
        waitFor(tracker::isBound);

        File zip = new File(app.getCacheDir(), "nut-12.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"nut.bin\",\"dat_file\":\"nut.dat\"}}}"
                    .getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("nut.dat"));
            out.write("12".getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("nut.bin"));
            out.write(new byte[5000]);   // two data objects of the bootloader's 4096 bytes
        }
        Product product = new Product();
        product.id = 3;
        product.firmware = new Firmware();
        product.firmware.version = "12";
        product.firmware.localPath = zip.getPath();
        ProductDataHelper.getInstance().saveProducts(List.of(product));

        DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class,
                new Intent(app, DfuActivity.class).putExtra("nut", app.getDatabaseManager().findNutByIdentifier(ID))).setup().get();
        Intent update;
        do {     // BLEService's own start comes first
            update = shadowOf(app).getNextStartedService();
        } while (!DfuService.class.getName().equals(update.getComponent().getClassName()));
        Robolectric.buildService(DfuService.class, update).create().startCommand(0, 1);

        TextView status = dfu.findViewById(R.id.tv_dfu_status);
        waitFor(() -> dfu.getString(R.string.dfu_status_completed).equals(status.getText().toString()));
        assertEquals("12", tracker.getFirmwareRevision());
        assertFalse(tracker.isInDfuMode());
        waitFor(tracker::isConnected);   // BLEService reconnects the restarted tracker
        waitFor(() -> "12".equals(app.getDatabaseManager().findNutByIdentifier(ID).firmwareVersion));
    }
}
