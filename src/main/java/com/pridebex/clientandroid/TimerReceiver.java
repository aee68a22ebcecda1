package com.pridebex.clientandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards each timer broadcast to PhoneAndroidService.timerExpiry; broadcasts that arrive before
 * the service instance is ready are ignored.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PhoneAndroidService.isReady()) {
            PhoneAndroidService.instance().timerExpiry();
        }
    }
}
