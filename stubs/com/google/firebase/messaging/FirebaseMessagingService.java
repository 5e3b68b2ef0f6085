// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service, not
// served). Nothing delivers pushes here: a run or test plays Google's part by calling
// onMessageReceived on the service it creates.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each push delivered to this app. Subclasses override it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
