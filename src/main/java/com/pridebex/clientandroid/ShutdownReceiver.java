package com.pridebex.clientandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Removes PhoneAndroidService's CODEPATH_FILE_NAME file from the service's files directory when
 * the broadcast arrives, but only while the service instance is ready; otherwise the file stays.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PhoneAndroidService.isReady()) {
            // delete the code path tag file at shutdown
            File codepath_file = new File(PhoneAndroidService.instance().getFilesDir() + "/" + PhoneAndroidService.CODEPATH_FILE_NAME);
            codepath_file.delete();
        }
    }
}
