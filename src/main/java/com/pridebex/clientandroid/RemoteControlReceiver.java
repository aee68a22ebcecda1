package com.pridebex.clientandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Media buttons arriving while no activity exists are dropped.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && PhoneAndroidActivity.instance() != null) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null)
                PhoneAndroidActivity.instance().onRemoteControl(event);
        }
    }
}
