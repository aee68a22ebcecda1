package com.pridebex.clientandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands user-present broadcasts to PhoneAndroidService's onUserPresent, but only once the service
 * reports ready; earlier ones are lost.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PhoneAndroidService.isReady()) {
            PhoneAndroidService.instance().onUserPresent();
        }
    }
}
