package com.pridebex.clientandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static void send(AppHost h, String action) {
        h.app.sendBroadcast(new Intent(action));
        h.idle();
    }

    private static String events(AppHost h) throws Exception {
        return String.join("\n", h.coreEvents());
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String nextService(AppHost h) {
        Intent i = shadowOf(h.app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void powerBootShutdownAndConnectivityBroadcasts() throws Exception {
        AppHost host = new AppHost();
        send(host, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PhoneAndroidService.class.getName(), nextService(host));
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "FORMS/DISPLAY-ON-IF-CHARGING", "2");
        s.forms_set_forms_property(0, "ANDROID/DOCKING-SWITCHES-HOOK", "1");
        s.hookstateOffhook = true;
        send(host, Intent.ACTION_POWER_CONNECTED);
        java.lang.reflect.Field f = PhoneAndroidActivity.class.getDeclaredField("brightWakeLock");
        f.setAccessible(true);
        PowerManager.WakeLock bright = (PowerManager.WakeLock)f.get(a);
        assertTrue(bright.isHeld());
        assertFalse(s.hookstateOffhook);
        send(host, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(bright.isHeld());

        s.forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://localhost/");
        new File(s.getFilesDir(), "core_events.txt").delete();
        send(host, "android.net.conn.CONNECTIVITY_CHANGE");
        assertTrue(events(host), host.coreEvents().stream().anyMatch(l -> l.startsWith("connectivity true")));

        // With the forms up, the poll of the sticky battery broadcast reports plugging and unplugging.
        shadowOf((PowerManager)host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        send(host, Intent.ACTION_SCREEN_OFF);
        new File(s.getFilesDir(), "core_events.txt").delete();
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        advance(1000);
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        advance(1000);
        assertEquals(java.util.Arrays.asList("enqueueEvent 1 PHONE/EXPECT-TOUCHES 0", "enqueueEvent 1 PHONE/EXPECT-TOUCHES 1"),
            host.coreEvents().stream().filter(l -> l.contains("EXPECT-TOUCHES")).collect(java.util.stream.Collectors.toList()));

        File tag = new File(s.getFilesDir(), PhoneAndroidService.CODEPATH_FILE_NAME);
        assertTrue(tag.exists());
        send(host, Intent.ACTION_SHUTDOWN);
        assertFalse(tag.exists());
    }

    @Test
    public void timerAlarmOnlyWithoutPushAndResetAlarmRestartsApp() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        ShadowAlarmManager am = shadowOf((AlarmManager)host.app.getSystemService(Context.ALARM_SERVICE));
        s.setTimer(5000);
        assertNull(am.peekNextScheduledAlarm());
        s.forms_set_forms_property(0, "CPU/PUSH-NOTIFICATIONS", "0");
        s.setTimer(5000);
        am.getNextScheduledAlarm().operation.send();
        host.idle();
        assertTrue(host.coreEvents().contains("timerExpiry"));

        while (nextService(host) != null);
        s.scheduleResetAlarm();
        am.getNextScheduledAlarm().operation.send();
        host.idle();
        assertEquals(PhoneAndroidService.class.getName(), nextService(host));
        assertEquals(PhoneAndroidActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetWithUploadOpensInstallerWithoutFinishes() throws Exception {
        AppHost host = new AppHost();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        Files.write(new File(a.getFilesDir(), "client.apk").toPath(), new byte[] {1});
        s.onResetNotify(true);
        host.idle();
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString(), i.getDataString().startsWith("content://com.pridebex.clientandroid.file_provider/"));
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(a.isFinishing());

        s.onResetNotify(false);
        host.idle();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void idleShutdownWhenScreenOffAndBackLongPressShutsDown() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://localhost/");
        shadowOf((PowerManager)host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        s.update_forms_state();
        advance(9900);
        assertFalse(shadowOf(s).isStoppedBySelf());
        advance(100);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(host.coreEvents().contains("enqueueEvent 0 idle_shutdown"));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        advance(3400);
        assertFalse(events(host).contains("CPU/SHUTDOWN"));
        advance(100);
        assertTrue(events(host).contains("enqueueEvent 1 CPU/NO-CONNECTIVITY-AUTOSTART "));
        assertTrue(events(host).contains("enqueueEvent 1 CPU/SHUTDOWN"));
    }

    private static void wifi(String ssid, int rssi) {
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setSSID(ssid);
        shadowOf(w).setRssi(rssi);
        shadowOf((WifiManager)PhoneAndroidService.instance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
        advance(1000);
    }

    private static long wifiLines(AppHost h) throws Exception {
        return h.coreEvents().stream().filter(l -> l.startsWith("wifiInfoChange")).count();
    }

    @Test
    public void wifiChangePolledOnlyOnceFormsAreUp() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        wifi("net", -60);
        assertEquals(0, wifiLines(host));
        host.serviceController.get().forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://localhost/");
        advance(1000);
        assertTrue(events(host), events(host).contains("wifiInfoChange \"net\" UNINITIALIZED -60 0"));
    }

    @Test
    public void rssiChangeInsideHysteresisBandIsNotReported() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.serviceController.get().forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://localhost/");
        wifi("n", -60);
        long n = wifiLines(host);
        wifi("n", -57);
        wifi("n", -62);
        assertEquals(n, wifiLines(host));
        wifi("n", -56);
        assertEquals(n + 1, wifiLines(host));
    }
}
