/*
 * Reacts to GCM InstanceID token refreshes by fetching a fresh token and handing it to
 * PhoneAndroidService through intent extras. It prefers the GCM InstanceID token and falls back to
 * the Firebase one when that is null. After starting the service it brings up
 * PhoneAndroidActivity, unless the activity already exists or a start is already marked on the
 * ready service.
 */
package com.pridebex.clientandroid;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.firebase.iid.FirebaseInstanceId;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {

        Intent start_intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        String str;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken may throw; the catch then records the exception message as
            // GcmInstanceIDResult and sends no GcmInstanceIDToken extra.
            str = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (str == null)
                str = FirebaseInstanceId.getInstance().getToken();

            start_intent.putExtra("GcmInstanceIDResult", "");
            start_intent.putExtra("GcmInstanceIDToken", str);

        } catch (Exception e) {
            start_intent.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
        }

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
