/*
 * Handles call actions delivered as intents on a background worker thread. The "action" extra
 * picks the step. Both "hangup" and "cancelCall" reject the call through Library.rejectCall, using
 * the base URL, note, video request and company code extras, and then dismiss its notification.
 * "hangup" also cancels the alarm pending intent passed in the extras. Any other action value does
 * nothing.
 */
package com.weltera.ft_sdk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.exception.FTIOException;

import java.util.Objects;

public class FTBackgroundService extends IntentService {

    public FTBackgroundService() {
        super("FTBackgroundService");
    }

    private final String TAG = "FT_BG_Service";

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        switch (intent.getStringExtra("action")) {
            case "hangup":
                hangup(intent);
                break;
            case "cancelCall":
                cancelCall(intent);
                break;
        }
    }

    private void hangup(Intent intent) {
        hangupAction(intent);
        // requireNonNull throws at once if the intent carries no extras, instead of passing null
        // on to the alarm cancellation.
        Library.cancelAlarmManagerPendingIntent(this, Objects.requireNonNull(intent.getExtras()).getParcelable("cancelPendingIntent"));
    }

    private void hangupAction(Intent intent) {
        try {
            Library.rejectCall(
                    Library.getString(intent, "base_url"),
                    Library.getString(intent, "note_id"),
                    Library.getString(intent, "video_request_id"),
                    Library.getString(intent, "company_code")
            );
            // Dismiss the call notification, if one was passed along
            int notificationId = intent.getIntExtra("id", 0);
            // An id of 0, which is also the default when the extra is absent, means no
            // notification is cancelled.
            if (notificationId > 0)
                ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        } catch (FTIOException e) {
            // Failures are only logged, so the notification stays visible. For hangup, the alarm
            // is still cancelled afterward.
            Log.e(TAG, "Failed to hangup call");
        }
    }

    private void cancelCall(Intent intent) {
        Log.d(TAG, "Cancel The Call!");
        hangupAction(intent);
    }
}
