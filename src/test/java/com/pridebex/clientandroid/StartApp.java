/*
 * Launches the app through AppHost under Robolectric and prints, without asserting anything, what
 * startup produced: the launched activity's class name and its content view tree, the title and
 * small-icon resource name of the service's last foreground notification, and each line returned
 * by host.coreEvents().
 */
package com.pridebex.clientandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would from the launcher and prints what it shows and did:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        PhoneAndroidActivity activity = host.launch();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows");
        print(activity.findViewById(android.R.id.content), "  ");
        // Null if the service never called startForeground, in which case the next statement
        // throws a NullPointerException.
        Notification notification = shadowOf(host.serviceController.get()).getLastForegroundNotification();
        System.out.println("== foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " (icon " + activity.getResources().getResourceEntryName(notification.getSmallIcon().getResId()) + ")");
        System.out.println("== core_events.txt");
        for (String line : host.coreEvents())
            System.out.println("  " + line);
    }

    private static void print(View view, String indent) {
        // Views with no id print only their class name; each level adds two spaces, so the content
        // frame prints at two spaces and its first child at four.
        String id = view.getId() != View.NO_ID ? " @id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i), indent + "  ");
    }
}
