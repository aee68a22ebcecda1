package com.pridebex.clientandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host's part for runs and tests: Android starts the app's components, the user answers
 * the permission request, and the main looper runs.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<PhoneAndroidActivity> activityController;
    public ServiceController<PhoneAndroidService> serviceController;

    /** The manifest's permissions that Android grants at install. */
    public static final String[] INSTALL_PERMISSIONS = {
        "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK",
        "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.VIBRATE", "android.permission.BLUETOOTH",
        "android.permission.BROADCAST_STICKY", "android.permission.FOREGROUND_SERVICE",
    };

    /** Installs the app: forgets the components a previous run in this JVM left behind. */
    public AppHost() throws Exception {
        shadowOf(app).grantPermissions(INSTALL_PERMISSIONS);
        Field service = PhoneAndroidService.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        PhoneAndroidActivity.instance = null;
        PhoneAndroidActivity.sLastProximitySensorValueNearby = false;
        PhoneAndroidActivity.isFullScreen = false;
        PhoneAndroidActivity.statusBarHidden = false;
        PhoneAndroidActivity.sProximityDependentActivities.clear();
        Field stopped = PhoneAndroidActivity.class.getDeclaredField("sProximityStoppedActivities");
        stopped.setAccessible(true);
        ((java.util.Set<?>)stopped.get(null)).clear();
    }

    /** Creates and starts the service that the app asked for, as the system would. */
    public PhoneAndroidService startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !PhoneAndroidService.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return PhoneAndroidService.isReady() ? PhoneAndroidService.instance() : null;
        if (PhoneAndroidService.isReady()) {
            serviceController.withIntent(intent).startCommand(0, 1);
        }
        else {
            serviceController = Robolectric.buildService(PhoneAndroidService.class, intent).create().startCommand(0, 1);
        }
        idle();
        return serviceController.get();
    }

    /** Opens the activity from the given intent, starts the service it asks for and allows its permissions. */
    public PhoneAndroidActivity launch(Intent intent) {
        activityController = Robolectric.buildActivity(PhoneAndroidActivity.class, intent).create();
        startRequestedService();
        PhoneAndroidActivity activity = activityController.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        activityController.start().resume().visible();
        idle();
        return activity;
    }

    public PhoneAndroidActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PhoneAndroidActivity.class));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines the core stand-in wrote: what the core was told. */
    public List<String> coreEvents() throws Exception {
        File file = new File(app.getFilesDir(), "core_events.txt");
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
