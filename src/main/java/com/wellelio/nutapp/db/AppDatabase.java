/*
 * Builds one shared Room database named nut-db, hands out one DAO per record kind, and exposes a
 * Boolean LiveData that turns TRUE once the database can be used. getInstance builds the database
 * and then checks whether the nut-db file is already on disk; if so, it marks the database ready
 * at once. Otherwise the callback given to the builder marks it ready later, from a task on the
 * executors' disk IO executor. The readiness flag is only ever set to TRUE, never reset.
 */
package com.wellelio.nutapp.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.wellelio.nutapp.AppExecutors;
import com.wellelio.nutapp.db.converter.Converters;
import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;

import java.io.File;

@Database(entities = {Nut.class, BatteryRecord.class, LocationRecord.class, SilentScene.class,
        FoundDevice.class, Group.class, Member.class, MemberLocation.class, SmartRegionGPS.class,
        SmartRegionWiFi.class, AppLocation.class, DeviceStatus.class}, version = 19)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    /**
     * Room generates the bodies of these abstract DAO getters; the rest of the app reaches every
     * table only through them.
     */
    public abstract AppLocationDao appLocationDao();

    /**
     * Set once by getInstance and null until the first call.
     */
    public static volatile AppDatabase instance;
    /**
     * Holds no value until markReady gives it Boolean.TRUE.
     */
    public final MutableLiveData<Boolean> databaseReady = new MutableLiveData<>();


    /**
     * Checks instance both outside and inside a lock on the class, so only one caller builds the
     * database. Both steps take the application context, so the singleton never holds a
     * shorter-lived context.
     */
    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context.getApplicationContext(), executors);
                    // Covers a database file that already exists: the flag is set here rather than
                    // waiting for the builder callback.
                    instance.checkExistingDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static AppDatabase buildDatabase(final Context appContext,
                                            final AppExecutors executors) {
        // The callback runs its readiness step as a task on executors.diskIO(). It looks the
        // database up through getInstance because no reference to the built database exists when
        // the callback object is created.
        return Room.databaseBuilder(appContext, AppDatabase.class, "nut-db")
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        executors.diskIO().execute(() -> {
                            AppDatabase database = AppDatabase.getInstance(appContext, executors);
                            markDatabaseReady(database);
                        });
                    }
                }).fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    /**
     * Read-only LiveData view of databaseReady for observers.
     */
    public LiveData<Boolean> getReadyState() {
        return databaseReady;
    }

    /**
     * May run twice, once from checkExistingDatabase and once from the builder callback; both only
     * ever pass TRUE.
     */
    public final void markReady() {
        databaseReady.postValue(Boolean.TRUE);
    }

    /**
     * getDatabasePath is given the same name that buildDatabase passes to Room, so the two must
     * stay equal or this check looks at the wrong file.
     */
    public final void checkExistingDatabase(Context appContext) {
        File dbFile = appContext.getDatabasePath("nut-db");
        if (dbFile.exists()) {
            markReady();
        }
    }

    /**
     * Static entry for the builder callback, where no instance reference is in scope.
     */
    public static void markDatabaseReady(AppDatabase database) {
        database.markReady();
    }

    //定义后续直接使用的 dao 对象
    public abstract SilentSceneDao silentSceneDao();

    public abstract MemberDao memberDao();

    public abstract MemberLocationDao memberLocationDao();

    public abstract FoundDeviceDao foundDeviceDao();

    public abstract DeviceStatusDao deviceStatusDao();

    public abstract LocationRecordDao locationRecordDao();

    public abstract BatteryRecordDao batteryRecordDao();

    public abstract GroupDao groupDao();

    public abstract NutDao nutDao();

    public abstract SmartRegionGPSDao smartRegionGpsDao();

    public abstract SmartRegionWiFiDao smartRegionWiFiDao();


}
