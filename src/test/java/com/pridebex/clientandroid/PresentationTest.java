/*
 * Tests how the activity's window and the device follow call events reported to the service. A
 * call presentation sets lock-screen flags and vibration, communication lowers ring volume and
 * holds a wake lock, and handset use arms proximity dimming. Media buttons, headset broadcasts and
 * core properties drive hook state, headset events and window settings. Helpers read window flags
 * and brightness and build proximity sensors with a given range.
 */
package com.pridebex.clientandroid;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    /**
     * Flags that show the window over the keyguard and dismiss it, and locked() masks the window
     * flags down to just these two.
     */
    static final int LOCKED = FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD;

    static int locked(PhoneAndroidActivity a) {
        return a.getWindow().getAttributes().flags & LOCKED;
    }

    /**
     * -1 means no brightness override, while 0.1 is the dimmed level the tests expect.
     */
    static float brightness(PhoneAndroidActivity a) {
        return a.getWindow().getAttributes().screenBrightness;
    }

    static SensorEvent event(Sensor s, float v) {
        return SensorEventBuilder.newBuilder(s, new float[]{v}).setTimestamp(1).build();
    }

    /**
     * Creates a proximity sensor whose maximum range sets the near/far cutoff.
     */
    static Sensor sensor(float range) {
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(s).setMaximumRange(range);
        return s;
    }

    @Test
    public void presentationAndCommunicationSetKeyguardVibratorVolumeAndWakeLock() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        ShadowVibrator v = shadowOf((Vibrator)a.getSystemService(Context.VIBRATOR_SERVICE));
        s.onCallPresentationStart();
        host.idle();
        assertEquals(LOCKED, locked(a));
        // Pattern entries alternate off and on times: 0 off, 1000 on, 3000 off, 1000 on, and
        // repeat index 2 loops the last 3000 off and 1000 on.
        assertArrayEquals(new long[]{0, 1000, 3000, 1000}, v.getPattern());
        assertEquals(2, v.getRepeat());
        assertTrue(v.isVibrating());
        s.onCallPresentationEnd();
        host.idle();
        assertEquals(0, locked(a));
        assertFalse(v.isVibrating());

        // Ring volume is set to its maximum first, so the drop to max / 4 (integer division, for
        // example 7 gives 1) and the restore can both be checked.
        AudioManager am = (AudioManager)a.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        am.setStreamVolume(AudioManager.STREAM_RING, max, 0);
        // Reads the private wake lock so the test can see whether it is held.
        Field f = PhoneAndroidActivity.class.getDeclaredField("communicationWakeLock");
        f.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock)f.get(a);
        s.onCommunicationStart();
        assertEquals(max / 4, am.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(lock.isHeld());
        s.onCommunicationEnd();
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(lock.isHeld());

        s.onHandsetStart();
        host.idle();
        assertTrue(s.hookstateOffhook);

        // Destroyed in a call, the activity lets go of its wake lock and the media buttons.
        s.onCommunicationStart();
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Counts media-button receivers before destroy, which must remove exactly one.
        int receivers = shadowOf(host.app).getReceiversForIntent(press).size();
        host.activityController.pause().stop().destroy();
        assertFalse(lock.isHeld());
        assertEquals(receivers - 1, shadowOf(host.app).getReceiversForIntent(press).size());
    }

    @Test
    public void proximitySensorNearDimsAndFarRestores() throws Exception {
        AppHost host = new AppHost();
        SensorManager sm = (SensorManager)host.app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before launch so the activity can find it when it starts.
        Sensor sensor = sensor(5);
        shadowOf(sm).addSensor(sensor);
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
        s.onHandsetStart();
        host.idle();
        // Near (0 of range 5) dims to 0.1 and reports proximity 1, and far (5) restores -1 and
        // reports 0.
        shadowOf(sm).sendSensorEventToListeners(event(sensor, 0));
        assertEquals(0.1f, brightness(a), 0);
        assertTrue(host.coreEvents().contains("enqueueEvent 1 DSP/EARPIECE-PROXIMITY 1"));
        shadowOf(sm).sendSensorEventToListeners(event(sensor, 5));
        assertEquals(-1f, brightness(a), 0);
        assertTrue(host.coreEvents().contains("enqueueEvent 1 DSP/EARPIECE-PROXIMITY 0"));
    }

    @Test
    public void withoutSensorLockIsSimulatedTouchLiftsItAndItReturns() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity a = host.launch();
        // With no sensor, handset use dims the screen at once, and a touch lifts the dimming.
        host.serviceController.get().onHandsetStart();
        host.idle();
        assertEquals(0.1f, brightness(a), 0);
        assertTrue(a.proximityTouch());
        assertEquals(-1f, brightness(a), 0);
        // The navigation bar coming back counts as a touch too and re-arms the 3 s timer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0.1f, brightness(a), 0);
    }

    @Test
    public void proximityThresholdFollowsRange() {
        // Range 1 treats 0 as near and 1 as far, while range 10 treats 3 as near and 9 as far, so
        // the cutoff follows the range.
        Sensor binary = sensor(1), ten = sensor(10);
        assertTrue(PhoneAndroidActivity.isProximitySensorNearby(event(binary, 0)));
        assertFalse(PhoneAndroidActivity.isProximitySensorNearby(event(binary, 1)));
        assertTrue(PhoneAndroidActivity.isProximitySensorNearby(event(ten, 3)));
        assertFalse(PhoneAndroidActivity.isProximitySensorNearby(event(ten, 9)));
    }

    /**
     * Builds a headset state broadcast carrying the device and its new and previous states.
     */
    static Intent headset(String action, BluetoothDevice d, int state, int previous) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous);
    }

    @Test
    public void mediaButtonTogglesHookAndHeadsetIsReported() throws Exception {
        AppHost host = new AppHost();
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // The headset proxy is set on the adapter before launch.
        BluetoothHeadset hs = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(ba).setProfileProxy(BluetoothProfile.HEADSET, hs);
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Delivered to the component as the system does; Robolectric would also hand a broadcast to the activity's own receiver.
        new RemoteControlReceiver().onReceive(host.app, press);
        host.idle();
        assertTrue(s.hookstateOffhook);
        // Each hook press flips hookstateOffhook, so two presses return it to on-hook.
        new RemoteControlReceiver().onReceive(host.app, press);
        host.idle();
        assertFalse(s.hookstateOffhook);

        s.forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
        BluetoothDevice d = ba.getRemoteDevice("00:11:22:33:44:55");
        // The device is listed as connected before the connection broadcast, which then reports
        // HEADSET-PLUGGED 1.
        shadowOf(hs).addConnectedDevice(d);
        host.app.sendBroadcast(headset(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, d, BluetoothHeadset.STATE_CONNECTED, BluetoothHeadset.STATE_DISCONNECTED));
        host.idle();
        assertTrue(host.coreEvents().contains("enqueueEvent 1 DSP/HEADSET-PLUGGED 1"));

        // The headset's button drops SCO audio: during a presentation that picks up.
        s.onCallPresentationStart();
        host.idle();
        host.app.sendBroadcast(headset(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, d, BluetoothHeadset.STATE_AUDIO_DISCONNECTED, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        host.idle();
        // SCO audio going from connected to disconnected during a presentation sends
        // DSP/HEADSET-HOOK with an empty value.
        assertTrue(host.coreEvents().contains("enqueueEvent 1 DSP/HEADSET-HOOK "));
    }

    @Test
    public void windowSettingsFromCore() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity a = host.launch();
        PhoneAndroidService s = host.serviceController.get();
        // 1 fixes the orientation with NOSENSOR, and 0 returns it to SENSOR.
        s.forms_set_forms_property(0, "FORMS/ORIENTATION-ADAPTATION-OFF", "1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, a.getRequestedOrientation());
        s.forms_set_forms_property(0, "FORMS/ORIENTATION-ADAPTATION-OFF", "0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        s.forms_set_forms_property(0, "FORMS/SHOW-IF-LOCKED", "c1");
        // The flags are applied when the screen comes on with calls to display.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertEquals(LOCKED, locked(a));
        // Hiding under the same tag c1 clears both lock flags again.
        s.forms_set_forms_property(0, "FORMS/HIDE-IF-LOCKED", "c1");
        host.idle();
        assertEquals(0, locked(a));
        // With 0x02000000 set, the low 24 bits become the status bar colour, made opaque: 0x336699
        // gives 0xff336699.
        s.forms_set_forms_property(0, "FORMS/STATUS-BAR-APPEARANCE", String.valueOf(0x00336699 | 0x02000000));
        assertEquals(0xff336699, a.getWindow().getStatusBarColor());
        // The window manager keeps its own copy of the window's attributes.
        s.forms_set_forms_property(0, "FORMS/STATUS-BAR-APPEARANCE", String.valueOf(0x01000000));
        assertEquals(FLAG_FULLSCREEN, a.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.flags & FLAG_FULLSCREEN);
        // 0x01000000 turns fullscreen on, and "0" turns it off again.
        s.forms_set_forms_property(0, "FORMS/STATUS-BAR-APPEARANCE", "0");
        assertEquals(0, a.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.flags & FLAG_FULLSCREEN);
    }
}
