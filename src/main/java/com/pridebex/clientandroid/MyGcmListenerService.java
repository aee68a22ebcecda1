package com.pridebex.clientandroid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Legacy GCM path that builds the same start intent as
 * MyFirebaseMessagingService.onMessageReceived and follows the same rule for launching the
 * activity.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This is null when the bundle lacks "message". It is normalised to "" below, so the
        // service can tell a message wakeup from a token-only start.
        String message = data.getString("message");

        Log.e(getString(R.string.app_name), "MyGcmListenerService::onMessageReceived");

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
            // On failure only the error text is sent and the token extra is absent.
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

        // activityStarted stops a second launch while an earlier launch is still pending.
        if (PhoneAndroidActivity.instance() == null &&
                (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().activityStarted)) { // the latter two conditions prevent that the activity is started if it already has been started but is not yet created
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().activityStarted = true;
            }
            startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
