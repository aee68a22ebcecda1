/*
 * After boot, starts PhoneAndroidService only when PhoneAndroidService.boot_autostart reports that
 * autostart is enabled for this context, using startForegroundService from Android O on and
 * startService before it. The setting is read twice, once for the log line and once for the
 * decision.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pridebex.clientandroid.PhoneAndroidService;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(context.getString(R.string.app_name), "BootCompletedReceiver::onReceive " + String.valueOf(PhoneAndroidService.boot_autostart(context)));
		boolean enabled = PhoneAndroidService.boot_autostart(context);
		if (enabled) {
            Intent intentService = new Intent(Intent.ACTION_MAIN);
            intentService.setClass(context, PhoneAndroidService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
		}
	}
}
