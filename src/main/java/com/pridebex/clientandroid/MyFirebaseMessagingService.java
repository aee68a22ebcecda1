/*
 * Forwards Firebase token changes and incoming data messages to PhoneAndroidService by starting it
 * with an intent. The intent's extras carry the current instance ID token, any error text from
 * fetching it, and, for messages, the payload's "message" value. Both callbacks then open
 * PhoneAndroidActivity in a new task unless the activity already exists or the ready service's
 * shared activityStarted flag shows a start is pending. They set that flag before launching.
 */
package com.pridebex.clientandroid;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The newToken argument is not used; the token passed on is fetched again below, the same way
     * the message callback does it.
     */
    @Override
    public void onNewToken(String newToken) {

        Intent start_intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        String str;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Asks the GCM InstanceID API for a token scoped to the app's sender ID; a null result
            // falls back to the Firebase instance token.
            str = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (str == null) {
                str = FirebaseInstanceId.getInstance().getToken();
            }
            // An empty result string marks success. On an exception only the result extra is set,
            // to the error message, and no token extra is added.
            start_intent.putExtra("GcmInstanceIDResult", "");
            start_intent.putExtra("GcmInstanceIDToken", str);

        } catch (Exception e) {
            start_intent.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
        }

        // From API 26 a service started from the background must be launched with
        // startForegroundService, and the service is then expected to call startForeground soon
        // after.
        if(Build.VERSION.SDK_INT >= 26) {
            startForegroundService(start_intent);
        }else {
            startService(start_intent);
        }

        if (PhoneAndroidActivity.instance() == null &&
                (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().activityStarted)) { // the latter two conditions prevent that the activity is started if it already has been started but is not yet created
            // The flag can only be recorded when the service instance exists; if it is not ready
            // yet, the activity is started without marking it.
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().activityStarted = true;
            }
            startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // getData holds the string payload; a missing "message" key gives null, which is turned
        // into an empty string before it is added as an extra.
        String message = remoteMessage.getData().get("message");

        Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onMessageReceived");

        Intent start_intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        String str;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            str = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (str == null)
                str = FirebaseInstanceId.getInstance().getToken();

            start_intent.putExtra("GcmInstanceIDResult", "");
            start_intent.putExtra("GcmInstanceIDToken", str);

        } catch (Exception e) {
            start_intent.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
        }
        if (message == null) {
            message = "";
        }
        start_intent.putExtra("GcmMessageReceived", message);

        //start the service
        if(Build.VERSION.SDK_INT >= 26) {
            startForegroundService(start_intent);
        }else {
            startService(start_intent);
        }

        if (PhoneAndroidActivity.instance() == null &&
                (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().activityStarted)) { // the latter two conditions prevent that the activity is started if it already has been started but is not yet created
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().activityStarted = true;
            }
            startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
