/*
 * Tests how intents reaching PhoneAndroidService turn into PHONE/... events for the core: command
 * URIs, push messages and tokens, local notification actions, and badge counts shown in the status
 * notification. service(intent) builds a service and delivers one start command. set passes
 * name/value pairs to forms_set_forms_property in order, so a trigger property placed last acts on
 * the values set before it. Events that arise before FORMS/WEBSERVER-STARTED is set are expected
 * to reach the core after it, once each.
 */
package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Keeps type-1 event lines whose name starts with name, so a prefix such as
     * PHONE/LOCAL-NOTIFICATION matches both REJECT and ACCEPT.
     */
    private static List<String> events(AppHost host, String name) throws Exception {
        List<String> found = new ArrayList<String>();
        for (String line : host.coreEvents())
            if (line.startsWith("enqueueEvent 1 " + name))
                found.add(line);
        return found;
    }

    /**
     * Creates the service and delivers intent as start command 1 with flags 0.
     */
    private static ServiceController<PhoneAndroidService> service(Intent intent) {
        return Robolectric.buildService(PhoneAndroidService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads the arguments as name, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void set(ServiceController<PhoneAndroidService> sc, String... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2)
            sc.get().forms_set_forms_property(0, nameValues[i], nameValues[i + 1]);
    }

    private static Intent data(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static ShadowNotificationManager notifications(AppHost host) {
        return shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void commandsBeforeAndAfterFormsReachCoreOnce() throws Exception {
        AppHost host = new AppHost();
        // The command given at creation is not sent yet. Its "+" decodes to a space and "%3D" to
        // "=", giving "a b=c".
        ServiceController<PhoneAndroidService> sc = service(data("com.pridebex.commands:a+b%3Dc"));
        assertEquals(0, events(host, "PHONE/COMMANDS").size());
        set(sc, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
        sc.withIntent(data("http://com.pridebex.commands:x+y")).startCommand(0, 2);
        // A bad escape such as "%zz" still yields one command, with an empty value.
        sc.withIntent(data("com.pridebex.commands:%zz")).startCommand(0, 3);
        // Runs queued work so held and new commands all reach the core before the list is
        // compared.
        host.idle();
        assertEquals(Arrays.asList("enqueueEvent 1 PHONE/COMMANDS a b=c", "enqueueEvent 1 PHONE/COMMANDS x y", "enqueueEvent 1 PHONE/COMMANDS "),
            events(host, "PHONE/COMMANDS"));
    }

    @Test
    public void commandIntentsFromOtherAppsResolveToServiceAndReachCore() throws Exception {
        AppHost host = new AppHost();
        ServiceController<PhoneAndroidService> sc = service(null);
        set(sc, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
        for (String uri : new String[] {"com.pridebex.commands:call+100%3Bmute", "http://com.pridebex.commands:hold+1"}) {
            Intent intent = data(uri).setPackage(host.app.getPackageName());
            List<ResolveInfo> found = host.app.getPackageManager().queryIntentServices(intent, 0);
            assertEquals(uri, 1, found.size());
            assertEquals(PhoneAndroidService.class.getName(), found.get(0).serviceInfo.name);
            sc.withIntent(intent.setClassName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name)).startCommand(0, 2);
        }
        assertEquals(Arrays.asList("enqueueEvent 1 PHONE/COMMANDS call 100;mute", "enqueueEvent 1 PHONE/COMMANDS hold 1"), events(host, "PHONE/COMMANDS"));
    }

    @Test
    public void plainHttpUrlIsNoCommand() throws Exception {
        AppHost host = new AppHost();
        ServiceController<PhoneAndroidService> sc = service(null);
        set(sc, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
        // The command marker inside the path of an ordinary web URL must not be taken for a
        // command.
        sc.withIntent(data("http://example.com/com.pridebex.commands:a")).startCommand(0, 2);
        assertEquals(0, events(host, "PHONE/COMMANDS").size());
    }

    @Test
    public void pushHandsMessageAndTokenToCoreAndLaunchesActivityOnce() throws Exception {
        // The three push entry points are each paired with the action they are started with.
        List<Class<? extends Service>> services = Arrays.asList(MyFirebaseMessagingService.class, MyGcmListenerService.class, MyInstanceIDListenerService.class);
        String[] actions = {"com.google.firebase.MESSAGING_EVENT", "com.google.android.c2dm.intent.RECEIVE", "com.google.android.gms.iid.InstanceID"};
        for (int k = 0; k < 3; k++) {
            AppHost host = new AppHost();
            // Clears core_events.txt in the app's files directory so each round starts with no
            // lines from the last.
            new File(host.app.getFilesDir(), "core_events.txt").delete();
            host.serviceController = service(null); // running without an activity, as after boot
            Robolectric.buildService(services.get(k), new Intent(actions[k]).putExtra("message", "hello")).create().startCommand(0, 1);
            host.startRequestedService();
            Robolectric.buildService(services.get(k), new Intent(actions[k]).putExtra("token", "new")).create().startCommand(0, 1);
            host.startRequestedService();
            // Across a message and a token, exactly one PhoneAndroidActivity launch is expected.
            int launches = 0;
            for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; launches++)
                assertEquals(PhoneAndroidActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(actions[k], 1, launches);
            // Only the first two entry points pass the "hello" message on, and no token event may
            // appear before the web server property is set.
            assertEquals(k < 2, events(host, "PHONE/PUSH-NOTIFICATION").contains("enqueueEvent 1 PHONE/PUSH-NOTIFICATION hello"));
            assertEquals(0, events(host, "PHONE/PUSH-TOKEN").size());
            set(host.serviceController, "FORMS/WEBSERVER-STARTED", "http://127.0.0.1/");
            host.idle();
            String token = InstanceID.getInstance(host.app).getToken(null, null, null);
            // After that, the token from InstanceID arrives with "0005" in front of it.
            assertTrue(events(host, "PHONE/PUSH-TOKEN").contains("enqueueEvent 1 PHONE/PUSH-TOKEN 0005" + token));
        }
    }

    @Test
    public void localNotificationDeleteAndActionReachCoreWithRef() throws Exception {
        AppHost host = new AppHost();
        ServiceController<PhoneAndroidService> sc = service(null);
        set(sc, "FORMS/LOCAL-NOTIFICATION-TYPE", "1", "FORMS/LOCAL-NOTIFICATION-TITLE", "Call", "FORMS/LOCAL-NOTIFICATION-TEXT", "Bob",
            "FORMS/LOCAL-NOTIFICATION-ACCEPT-TITLE", "Yes", "FORMS/LOCAL-NOTIFICATION-REJECT-TITLE", "No", "FORMS/ADD-LOCAL-NOTIFICATION", "r1");
        // Notification id 4 holds local notifications, with reject as action 0 and accept as
        // action 1.
        Notification n = notifications(host).getNotification(4);
        assertEquals("Call", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("No", n.actions[0].title.toString());
        assertEquals("Yes", n.actions[1].title.toString());
        ShadowPendingIntent delete = shadowOf(n.deleteIntent);
        assertTrue(delete.isServiceIntent());
        // Delivering the delete intent to the service reports REJECT r1, and the accept action
        // reports ACCEPT r1.
        sc.withIntent(delete.getSavedIntent()).startCommand(0, 2);
        sc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(Arrays.asList("enqueueEvent 1 PHONE/LOCAL-NOTIFICATION-REJECT r1", "enqueueEvent 1 PHONE/LOCAL-NOTIFICATION-ACCEPT r1"),
            events(host, "PHONE/LOCAL-NOTIFICATION"));
        set(sc, "FORMS/REMOVE-LOCAL-NOTIFICATION", "r1");
        assertNull(notifications(host).getNotification(4));
    }

    @Test
    public void badgeCountsSetStatusIconAndText() throws Exception {
        AppHost host = new AppHost();
        ServiceController<PhoneAndroidService> sc = service(null);
        set(sc, "FORMS/BADGE-COUNT-NUMBER", "3", "FORMS/BADGE-COUNT-TEXT", "3 calls", "FORMS/SET-BADGE-COUNT", "m");
        assertStatus(host, R.drawable.status_missed_3, "3 calls");
        set(sc, "FORMS/BADGE-COUNT-NUMBER", "4", "FORMS/BADGE-COUNT-TEXT", "mail", "FORMS/SET-BADGE-COUNT", "v");
        assertStatus(host, R.drawable.status_missed_5plus, "3 calls, mail");
        set(sc, "FORMS/BADGE-COUNT-NUMBER", "0", "FORMS/SET-BADGE-COUNT", "m");
        assertStatus(host, R.drawable.status_missed_4, "mail");
        set(sc, "FORMS/BADGE-COUNT-NUMBER", "0", "FORMS/SET-BADGE-COUNT", "v");
        assertStatus(host, R.drawable.status_registered, "");
    }

    /**
     * Checks the small icon and text of notification id 1, the status notification.
     */
    private static void assertStatus(AppHost host, int icon, String text) {
        Notification n = notifications(host).getNotification(1);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
