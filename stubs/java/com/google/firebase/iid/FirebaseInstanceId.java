// Stand-in for Firebase's FirebaseInstanceId (not served as a jar): the install's token, shared with
// the InstanceID stand-in; null until a push service has run in this process.
package com.google.firebase.iid;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        try {
            return InstanceID.installToken();
        }
        catch (IOException e) {
            return null;
        }
    }
}
