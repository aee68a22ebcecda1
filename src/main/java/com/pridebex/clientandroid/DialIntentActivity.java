package com.pridebex.clientandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes other apps' dial intents (tel:, imto:) while the service enables it and hands their data
 * to PhoneAndroidActivity, which dials it.
 */
public class DialIntentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new dial request: the activity checks it again.
        if (PhoneAndroidService.isReady())
            PhoneAndroidService.instance().outgoingCallIntentChecked = false;
        startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()).setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
