// Stand-in for Firebase's FirebaseInstanceId (Google's push service, not served): one push token
// for this install, a random UUID kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * A new token for each process; Firebase keeps one across restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
