/*
 * Stand-in for the part of Android that Robolectric leaves to the run: for Robolectric runs of
 * this app it hands bindService the BleService binder, creates and starts each service the app
 * starts (one instance a class), opens the activities the app starts and destroys them once they
 * finish, and starts the app again as a new process would: the old process's screens, services,
 * receivers and queued main-thread work end with it.
 */
package com.jalribex.teethcare.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalribex.cuptime.blesdk.BleService;
import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.AppManager;
import com.jalribex.teethcare.utils.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Readies a run: bindService hands out BleService's binder, and the services that the
     * Application started at its creation are started.
     */
    public static void boot() {
        Toothbrush.current = null;
        newProcess();
        bindBleService();
        idle();
    }

    /**
     * What a new process starts without: Robolectric keeps the app's static state from one run to
     * the next, so it is cleared here.
     */
    private static void newProcess() {
        services.clear();
        activities.clear();
        AppManager.getInstance().killAllActivity();
        MainActivity.mDevice = null;
        Common.battery = 0;
        Common.firmwarmVersion = "";
        Common.isNeedToUpdate = false;
        try {
            Field dbHelper = DBHelper.class.getDeclaredField("dbHelper");
            dbHelper.setAccessible(true);
            if (dbHelper.get(null) != null) {
                ((DBHelper) dbHelper.get(null)).close();
            }
            dbHelper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // what the old process started is gone with it
        }
    }

    private static void bindBleService() {
        BleService ble = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleService.class), ble.onBind(null));
    }

    /** The user allows every permission the manifest asks for. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /**
     * Runs what is due on the main thread, destroys the activities that finished and starts the
     * services asked for, until none is left.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void idle() {
        Intent intent;
        boolean destroyed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            destroyed = false;
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    activities.remove(controller);
                    controller.close();
                    destroyed = true;
                }
            }
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController controller = services.get(name);
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
        } while (intent != null || destroyed);
    }

    /** The running instance of a service the app started, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Opens the activity the app started last, which must be of that class. */
    public static <T extends Activity> T follow(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("expected " + cls.getSimpleName() + " to start, not " + intent);
        }
        return open(Robolectric.buildActivity(cls, intent));
    }

    /** Starts the app from its launcher, as tapping its icon does. */
    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        return open(Robolectric.buildActivity(MainActivity.class, intent));
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        activities.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /**
     * The process ends and starts anew: its screens, services, receivers and queued main-thread work
     * go, and the Application is created again.
     */
    public static void restart() {
        for (ActivityController<? extends Activity> controller : activities) {
            controller.close();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        shadowOf(app()).clearRegisteredReceivers();
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        newProcess();
        app().onCreate();
        bindBleService();
        idle();
    }

    /** Lets time pass on the main thread, doing what idle does at each step. */
    public static void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            idle();
        }
    }
}
