/*
 * Robolectric tests for the service's webcam encoding, contact and settings intents, and call-log
 * import. The camera test registers fake camera infos and a fake VP8 encoder, pushes preview
 * buffers back through the shadow camera, and reads the encoder's BufferInfo and cameraSize
 * through the service's private activeCameras list. The call-log test installs a content provider
 * that serves 150 generated calls and records every cursor it opens. Results are checked against
 * the core event lines that AppHost collects, narrowed by since to the lines a step added.
 */
package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaAndListsTest {

    /**
     * Returns the event lines logged from index from onward, minus every "enqueueEvent 0 " line,
     * so each assertion sees only what one step caused.
     */
    private static List<String> since(AppHost host, int from) throws Exception {
        List<String> all = host.coreEvents();
        return all.subList(from, all.size()).stream().filter(l -> !l.startsWith("enqueueEvent 0 ")).collect(Collectors.toList());
    }

    /**
     * Reaches the first active camera through the private fields activeCameras and camera, so a
     * webcam must already be started.
     */
    private static ShadowCamera camera(PhoneAndroidService service) {
        Object ac = ((List<?>)ReflectionHelpers.getField(service, "activeCameras")).get(0);
        return shadowOf((Camera)ReflectionHelpers.getField(ac, "camera"));
    }

    /**
     * Feeds the first buffer back as a preview frame and runs queued work. It then expects a
     * type-8 event whose two length fields both equal half that buffer, and returns the flags in
     * the same camera's bufferInfo.
     */
    private static int frameFlags(PhoneAndroidService service, AppHost host) throws Exception {
        Object ac = ((List<?>)ReflectionHelpers.getField(service, "activeCameras")).get(0);
        ShadowCamera camera = camera(service);
        int n = host.coreEvents().size();
        byte[] frame = camera.getAddedCallbackBuffers().get(0);
        camera.invokePreviewCallback(frame);
        host.idle();
        // Rotated by 90, the encoder frame is half the NV21 preview; the fake encoder copies it.
        String len = " " + frame.length / 2;
        // The third field may be any integer, including a negative one.
        assertTrue(since(host, n).stream().anyMatch(l -> l.matches("enqueueEvent 8 1 -?\\d+ 0" + len + len + " 0 0 null")));
        return ((MediaCodec.BufferInfo)ReflectionHelpers.getField(ac, "bufferInfo")).flags;
    }

    @Test
    public void webcamsDetectEncodeFramesServeIntraRequestPauseAndStop() throws Exception {
        AppHost host = new AppHost();
        // The back camera keeps the default facing and gets orientation 90, while the front one
        // faces front with orientation 270.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The fake codec offers VP8 at 640x480 with the YUV420 semi-planar colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("vp8enc").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 640, 480))
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // Robolectric finds the fake codec by the name the app creates it by.
        List<byte[]> encoded = new ArrayList<>();
        // Input and output buffers are 1 << 20 bytes each, and the callback copies the input
        // through a duplicate so the position that out.put(in) reads from stays where it was.
        ShadowMediaCodec.addEncoder("vp8enc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] picture = new byte[in.remaining()];
            in.duplicate().get(picture);
            encoded.add(picture);
            out.put(in);
        }));
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        int n = host.coreEvents().size();
        // Detection tagged "c" expects the front camera (index 1) before the back one. Each line
        // carries index, index, orientation, the tag and a name, and a query result with the same
        // tag comes last.
        service.forms_set_forms_property(0, "FORMS/DETECT-WEBCAMS", "c");
        assertEquals(List.of("enqueueEvent 1 PHONE/WEBCAM-ADDED 1,1,270,c,Webcam1 (front)", "enqueueEvent 1 PHONE/WEBCAM-ADDED 0,0,90,c,Webcam0 (back)",
            "enqueueEvent 1 PHONE/WEBCAM-QUERY-RESULT c"), since(host, n));

        service.forms_set_forms_property(0, "FORMS/START-WEBCAM", "1");
        assertEquals(0, frameFlags(service, host));
        // Two intra requests before one frame give a single sync frame, and the frame after that
        // has flags 0 again, so the requests do not stack.
        service.forms_set_forms_property(0, "FORMS/WEBCAM-FULL-INTRA-REQUEST", "1");
        service.forms_set_forms_property(0, "FORMS/WEBCAM-FULL-INTRA-REQUEST", "1");
        assertEquals(MediaCodec.BUFFER_FLAG_SYNC_FRAME, frameFlags(service, host));
        assertEquals(0, frameFlags(service, host));

        ShadowCamera first = camera(service);
        // Pausing releases the camera, and after resume the service opens a new Camera object
        // within two seconds and starts it previewing.
        host.activityController.pause();
        assertTrue(first.isReleased());
        host.activityController.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowCamera second = camera(service);
        assertTrue(second != first && second.isPreviewing());
        service.forms_set_forms_property(0, "FORMS/STOP-WEBCAM", "1");
        assertTrue(second.isReleased());

        // The back camera's sensor (90) has the scene's top on the frame's left: it goes on top.
        service.forms_set_forms_property(0, "FORMS/START-WEBCAM", "0");
        // Reads the preview size the service picked, which sets how the test frame is laid out.
        Camera.Size size = (Camera.Size)ReflectionHelpers.getField(((List<?>)ReflectionHelpers.getField(service, "activeCameras")).get(0), "cameraSize");
        byte[] frame = camera(service).getAddedCallbackBuffers().get(0);
        // Chroma is set to 128, then every luma row is filled with 235 in its left half and 16 in
        // its right half.
        Arrays.fill(frame, (byte)128);
        for (int y = 0; y < size.height; y++) {
            Arrays.fill(frame, y * size.width, y * size.width + size.width / 2, (byte)235);
            Arrays.fill(frame, y * size.width + size.width / 2, (y + 1) * size.width, (byte)16);
        }
        encoded.clear();
        camera(service).invokePreviewCallback(frame);
        host.idle();
        // The first frame the fake encoder received after clear.
        byte[] picture = encoded.get(0);
        // The encoder frame is size.height wide and half of size.width high.
        assertEquals((byte)235, picture[size.height / 2]);
        // Centre of row 0 must hold the frame's left side (235), and centre of the last row,
        // (size.width / 2 - 1), its right side (16).
        assertEquals((byte)16, picture[(size.width / 2 - 1) * size.height + size.height / 2]);
    }

    @Test
    public void newContactOpensShowOrCreateForNumberAndName() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        shadowOf(host.app).clearNextStartedActivities();
        // The name set first becomes the intent's "name" extra when the number property fires the
        // contact intent.
        service.forms_set_forms_property(0, "FORMS/NEW-CONTACT-NAME", "Ann");
        service.forms_set_forms_property(0, "FORMS/NEW-CONTACT-E164", "+4930123");
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", intent.getAction());
        assertEquals("tel:+4930123", intent.getDataString());
        assertEquals("Ann", intent.getStringExtra("name"));
        // An empty number still opens the intent, with data "tel:+".
        service.forms_set_forms_property(0, "FORMS/NEW-CONTACT-E164", "");
        assertEquals("tel:+", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void autostartSettingsAppNamedAndOpenedOnlyWhenInstalled() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        shadowOf(host.app).clearNextStartedActivities();
        // Without the settings activity installed there is no name, and the start request launches
        // nothing.
        assertNull(service.autostartSettingsAppName());
        service.forms_set_forms_property(0, "FORMS/START-AUTOSTART-SETTINGS-APP", "");
        assertNull(shadowOf(host.app).getNextStartedActivity());

        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.miui.securitycenter";
        info.name = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        info.nonLocalizedLabel = "Autostart";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Once the activity is registered, its label becomes the name and the request starts it by
        // explicit component. FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from
        // outside an activity.
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(info);
        assertEquals("Autostart", service.autostartSettingsAppName());
        service.forms_set_forms_property(0, "FORMS/START-AUTOSTART-SETTINGS-APP", "");
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName(info.packageName, info.name), intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Serves 150 calls, where row i has number "030 i", date (1000 + i) * 1000 + 999 ms, duration
     * i, type i % 3 + 1, IS_READ i % 2, NEW 1 and name "N" + i. Each returned cursor is added to
     * opened.
     */
    public static class CallLogProvider extends ContentProvider {
        static final List<Cursor> opened = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String sort) {
            // As Android's call log provider does.
            if (getContext().checkCallingOrSelfPermission("android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permission Denial: reading " + uri + " requires android.permission.READ_CALL_LOG");
            MatrixCursor cursor = new MatrixCursor(new String[] {Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.IS_READ, Calls.NEW, Calls.CACHED_NAME});
            for (int j = 0; j < 150; j++) {
                // For sort "date DESC", j 0 becomes i 149, so rows come newest first.
                int i = "date DESC".equals(sort) ? 149 - j : j;
                cursor.addRow(new Object[] {"030 " + i, (1000L + i) * 1000 + 999, i, i % 3 + 1, i % 2, 1, "N" + i});
            }
            opened.add(cursor);
            return cursor;
        }
    }

    @Test
    public void callListImportsAllRowsNewestFirstInChunksAndReportsChanges() throws Exception {
        AppHost host = new AppHost();
        // Registers the provider under the call log's authority, so queries on Calls.CONTENT_URI
        // reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        CallLogProvider.opened.clear();
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        service.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", "cc 49 ntp 0 itp 00");
        // A new import closes the cursor that an unfinished one left open.
        service.forms_phonelist_import(0, true);
        service.forms_phonelist_import(0, false);
        int n = host.coreEvents().size();
        service.forms_phonelist_import(0, true);
        assertTrue(CallLogProvider.opened.get(0).isClosed());
        service.forms_phonelist_import(0, false);
        service.forms_phonelist_import(0, false);
        service.forms_phonelist_loop(0);
        // The expected stream begins with a type-5 event carrying -1, then lists rows 149 down to
        // 0. A type-5 event with 1 follows the hundredth row (i = 50), then one with 0, then a
        // type-6 event.
        List<String> expected = new ArrayList<>(List.of("enqueueEvent 5 0 -1"));
        for (int i = 149; i >= 0; i--) {
            // Traced for i = 5: type 3 maps to 2, date 1005999 ms becomes 1005, "030 5" becomes
            // "+49305", and the last field is true because IS_READ is 1 % 2... i = 5 gives IS_READ
            // 1, so false; the field is true exactly when i is even.
            expected.add("enqueueEvent 4 0 " + new int[] {1, 16, 2}[i % 3] + " " + (1000 + i) + " +4930" + i + " " + i + " N" + i + " " + (i % 2 == 0));
            if (i == 50)
                expected.add("enqueueEvent 5 0 1");
        }
        expected.add("enqueueEvent 5 0 0");
        expected.add("enqueueEvent 6 0");
        assertEquals(expected, since(host, n));

        n = host.coreEvents().size();
        // A call-log change reports nothing until the service's forms field is true, and after
        // that it gives one "enqueueEvent 8 0".
        host.app.getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        host.idle();
        assertEquals(List.of(), since(host, n));
        service.forms = true;
        host.app.getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        host.idle();
        assertEquals(List.of("enqueueEvent 8 0"), since(host, n));
    }
}
