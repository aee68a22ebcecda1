/*
 * On a connectivity broadcast, starts PhoneAndroidService when it is not ready and connectivity
 * autostart is enabled, using a foreground start from Android O on; when the service is already
 * ready it only calls its connectivityChanged method.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridebex.clientandroid.PhoneAndroidService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!PhoneAndroidService.isReady()) {
			boolean enabled = PhoneAndroidService.connectivity_autostart(context);
			if(enabled) {
				Intent intentService = new Intent(Intent.ACTION_MAIN);
				intentService.setClass(context, PhoneAndroidService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentService);
                } else {
                    context.startService(intentService);
                }
			}
		}
		else {
			PhoneAndroidService.instance().connectivityChanged();
		}
	}
}
