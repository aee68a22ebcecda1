/*
 * Robolectric tests of what a launcher start does, each on a fresh AppHost: the activity shows a
 * WebView and becomes PhoneAndroidActivity.instance(), the service posts a foreground notification
 * titled with the app name, all of requiredPermissionsTable is requested once and written to
 * PERMISSIONS_FILE_NAME, and the service records its package code path, creates two notification
 * channels and hands a setThis event to the core first. The tag file carries state from one launch
 * to the next, and what it holds decides whether permissions are asked again.
 */
package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsServiceAsksPermissionsOnceAndShowsWebView() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity activity = host.launch();
        assertTrue(activity.findViewById(R.id.webview) instanceof WebView);
        assertTrue(PhoneAndroidActivity.instance() == activity);
        Notification notification = shadowOf(host.serviceController.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The whole table goes out in a single request, compared entry by entry in order.
        assertTrue(Arrays.equals(PhoneAndroidActivity.requiredPermissionsTable, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        File tag = new File(activity.getFilesDir(), PhoneAndroidActivity.PERMISSIONS_FILE_NAME);
        // One permission per line, each followed by a newline: a two-entry table {A, B} gives
        // "A\nB\n".
        assertEquals(String.join("\n", PhoneAndroidActivity.requiredPermissionsTable) + "\n", new String(Files.readAllBytes(tag.toPath())));

        // A relaunch with every entry asked before asks nothing, even for a permission still refused.
        shadowOf(host.app).denyPermissions("android.permission.CAMERA");
        activity.finish();
        PhoneAndroidActivity again = new AppHost().launch();
        // Null means the new activity made no permission request at all.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertTrue(PhoneAndroidActivity.instance() == again);
    }

    @Test
    public void permissionCountsAsAskedOnlyAtALineStart() throws Exception {
        AppHost host = new AppHost();
        String table = String.join("\n", PhoneAndroidActivity.requiredPermissionsTable) + "\n";
        File tag = new File(host.app.getFilesDir(), PhoneAndroidActivity.PERMISSIONS_FILE_NAME);
        // The CAMERA entry stays in the file's text but no longer at a line start, so it must
        // count as never asked.
        Files.write(tag.toPath(), table.replace("android.permission.CAMERA", "x-android.permission.CAMERA").getBytes());
        shadowOf(host.app).grantPermissions(PhoneAndroidActivity.requiredPermissionsTable);
        shadowOf(host.app).denyPermissions("android.permission.CAMERA");
        // With every other entry granted and already in the file, one unasked entry still makes
        // the launch request the whole table, not just CAMERA.
        PhoneAndroidActivity activity = host.launch();
        assertTrue(Arrays.equals(PhoneAndroidActivity.requiredPermissionsTable, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void serviceStartHandsCodepathChannelsAndTuneListsToCore() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        assertEquals(service.getPackageCodePath(), new String(Files.readAllBytes(new File(service.getFilesDir(), PhoneAndroidService.CODEPATH_FILE_NAME).toPath())));
        NotificationManager nm = (NotificationManager)service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Channel ids are the app name followed by " status" and " events".
        assertNotNull(nm.getNotificationChannel(service.getString(R.string.app_name) + " status"));
        assertNotNull(nm.getNotificationChannel(service.getString(R.string.app_name) + " events"));
        String setThis = host.coreEvents().get(0);
        // The event text is the failure message, so a mismatch shows what the core got.
        assertTrue(setThis, setThis.startsWith("setThis null <tunes>") && setThis.contains("</tunes> <tones>") && setThis.contains("</tones>"));
    }
}
