package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static final String MOB = "enqueueEvent 1 PHONE/PBX-PRIDEBEX-DATA-MOBILITY ";

    private static PhoneAndroidService registered(AppHost host) {
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "1");
        return s;
    }

    private static void assertStarted(AppHost host, String action, String data) {
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    @Test
    public void dialIntentsSendSipAndNumberAndTransfer() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidService s = registered(host);
        host.activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("imto://sip/alice@example.com")));
        host.idle();
        s.outgoingCallIntentChecked = false;
        host.activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4930123456")));
        host.idle();
        s.transferToContact("+4930999");
        assertTrue(host.coreEvents().containsAll(java.util.Arrays.asList(
            "enqueueEvent 1 PHONE/DIAL-SIP sip:alice@example.com",
            "enqueueEvent 1 PHONE/DIAL-NUMBER +4930123456",
            "enqueueEvent 1 PHONE/TRANSFER-TO-NUMBER +4930999")));
    }

    @Test
    public void dialIntentArrivingBeforeRegistrationIsDialledOnceUp() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        host.activityController.newIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0301111")));
        host.idle();
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "1");
        host.idle();
        assertTrue(host.coreEvents().contains("enqueueEvent 1 PHONE/DIAL-NUMBER 0301111"));
    }

    @Test
    public void registrationEnablesDialIntentAndGsmUseSendsNoMediaCall() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidService s = registered(host);
        PackageManager pm = host.app.getPackageManager();
        ComponentName dial = new ComponentName(host.app, DialIntentActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dial));
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "3");
        assertTrue(host.coreEvents().contains(MOB + "<no-media-call on='true'/>"));
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "0");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dial));

        shadowOf(host.app).clearNextStartedActivities();
        ActivityController<DialIntentActivity> c = Robolectric.buildActivity(DialIntentActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:0301234"))).create();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PhoneAndroidActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tel:0301234", next.getDataString());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void gsmCallbackCallThroughAndDirect() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidService s = registered(host);
        s.forms_set_forms_property(0, "FORMS/MOBILITY-DEVICE-ID", "dev1");
        s.forms_set_forms_property(0, "FORMS/GSM-CALL-METHOD", "2");
        s.forms_set_forms_property(0, "PHONE/DIAL-GSM", "0301;+49301");
        assertTrue(host.coreEvents().contains(MOB + "<callback num='+49301' hw='dev1'/>"));

        s.forms_set_forms_property(0, "FORMS/GSM-CALL-METHOD", "1");
        s.forms_set_forms_property(0, "FORMS/MOBILITY-PHONE-NUMBER", "+4917");
        shadowOf(host.app).clearNextStartedActivities();
        s.forms_set_forms_property(0, "PHONE/DIAL-GSM", "0302;+49302");
        assertTrue(host.coreEvents().contains(MOB + "<callthru num='+49302' hw='dev1'/>"));
        assertStarted(host, Intent.ACTION_CALL, "tel:+4917");

        s.forms_set_forms_property(0, "PHONE/DIAL-DIRECT-GSM", "0303");
        assertStarted(host, Intent.ACTION_CALL, "tel:0303");
    }

    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name"});
            if ("0301234567".equals(uri.getLastPathSegment()))
                c.addRow(new Object[]{1, "Bob"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactNameFoundByNationalForm() throws Exception {
        AppHost host = new AppHost();
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", "cc 49 ntp 0 itp 00");
        assertEquals("Bob", s.getContactDisplayNameByNumber("+49301234567"));
    }
}
