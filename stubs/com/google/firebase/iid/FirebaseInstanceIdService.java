// Stand-in for Firebase's FirebaseInstanceIdService (Google's push service, not served). Nothing
// refreshes tokens here: a run or test plays Google's part by calling onTokenRefresh on the
// service it creates.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance's token changes, including when it is first made. Subclasses
     * override it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
