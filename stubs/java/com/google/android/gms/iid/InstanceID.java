// Stand-in for Google Play services' InstanceID (not served as a jar): the token is made once for
// this install and kept in the app's files directory.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class InstanceID {
    private static Context appContext;
    private final File tokenFile;

    private InstanceID(Context context) {
        tokenFile = new File(context.getFilesDir(), "instance_id.token");
    }

    public static synchronized InstanceID getInstance(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new InstanceID(appContext);
    }

    /** The install's token, or null while no push service has run in this process. */
    public static synchronized String installToken() throws IOException {
        return appContext == null ? null : new InstanceID(appContext).getToken(null, null, null);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (!tokenFile.exists()) {
            tokenFile.getParentFile().mkdirs();
            Files.write(tokenFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
    }
}
