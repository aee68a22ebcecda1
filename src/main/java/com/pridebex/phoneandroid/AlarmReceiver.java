/*
 * On an alarm broadcast, logs the event, starts PhoneAndroidService (as a foreground service from
 * Android O on, where startService from the background is restricted) and brings
 * PhoneAndroidActivity to the front; FLAG_ACTIVITY_NEW_TASK is required to start an activity from
 * a receiver context.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pridebex.clientandroid.PhoneAndroidActivity;
import com.pridebex.clientandroid.PhoneAndroidService;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(context.getString(R.string.app_name), "AlarmReceiver::onReceive");
		Intent intentService = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentService);
        } else {
            context.startService(intentService);
        }
		context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}
}
