/*
 * Receives push messages, reads the notification_type_id data field to pick a handler, and posts
 * either an incoming-call or a task-available notification through Library. Each handler checks
 * the data keys it needs and drops the message while the shared FTGlobals state reports a call in
 * progress, or for tasks, a task being completed. Library calls back into an
 * AnswerNotificationPendingIntentBuilder for the PendingIntent that fires when the notification is
 * answered. That intent carries the message data to MainActivity, or for a call during a task, to
 * a broadcast. mLastVideoRequestID is shared across messages so the same call request is posted
 * once.
 */
package com.weltera.bankon;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.weltera.ft_sdk.FTGlobals;
import com.weltera.ft_sdk.FT_Event;
import com.weltera.ft_sdk.Library;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class FTFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FT_Firebase_Messaging";
    /**
     * This is static, so it persists across messages handled in this process. It starts empty, so
     * the first real video_request_id never matches it.
     */
    private static String mLastVideoRequestID = "";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message keys: " + remoteMessage.getData().keySet());
        // A HashMap is Serializable, so this copy can be put into intents as the vn_info extra,
        // and the callbacks read the same map.
        HashMap<String,String> data = new HashMap<>(remoteMessage.getData());
        // A missing or non-numeric notification_type_id, like values other than 1 or 2, is
        // Unknown and ignored.
        PushNotificationType type = PushNotificationType.Unknown;
        try {
            type = PushNotificationType.fromInteger(Integer.parseInt(data.get("notification_type_id")));
        } catch (NumberFormatException e) { }
        Log.d(TAG, "FCM Notification Type: " + type);

        // Unknown falls through to default, and the message is dropped without a notification.
        switch (type) {
            case OutBoundCall:
                handleOutBoundCallNotification(data);
                break;
            case TaskAvailable:
                handleTaskAvailableNotification(data);
                break;
            default:
                break;
        }
    }

    private void handleOutBoundCallNotification(final HashMap<String,String> data) {
        String videoRequestID = data.get("video_request_id");
        if (videoRequestID == null) {
            Log.d(TAG, "FCM handleOutBoundCallNotification failed because of missing video_request_id");
            return;
        }
        // A repeated delivery of the same request id is ignored. Only the latest id is remembered,
        // so requests A, then B, then A again post A twice.
        if (mLastVideoRequestID.equals(videoRequestID)) {
            Log.d(TAG, "FCM handleOutBoundCallNotification failed because the video request is already being handled.");
            return;
        }
        // No call notification is posted while a call is active. mLastVideoRequestID is left
        // unchanged here, so the same request can still be posted later.
        if (FTGlobals.getInstanceDC().inCall) {
            return;
        }
        Log.d(TAG, "FCM Last Request is " + mLastVideoRequestID);
        // The id is recorded before posting, so a duplicate that arrives while Library builds the
        // notification is already rejected.
        mLastVideoRequestID = videoRequestID;
        Library.postHeadsUpCallNotification(this, data, new Library.AnswerNotificationPendingIntentBuilder() {

            @Override
            public PendingIntent create(int id, PendingIntent cancelPendingIntent) {
                // While a task is being completed, answer through a broadcast
                // instead of opening the activity again.


                PendingIntent pendingIntent;
                // This state is read inside the callback rather than captured when the message
                // arrived. It picks a broadcast in place of launching MainActivity.
                if (FTGlobals.getInstanceDC().isCompletingTask) {
                    Intent callIntent = new Intent(FT_Event.ANSWER_VIDEO_CALL_NOTIFICATION);
                    callIntent.putExtra("vn_info", data);
                    callIntent.putExtra("incoming_video_request", true);
                    callIntent.putExtra("id", id);
                    callIntent.putExtra("cancelPendingIntent", cancelPendingIntent);

                    // Library.getID() supplies the request code so each PendingIntent stays
                    // distinct, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
                    pendingIntent = PendingIntent.getBroadcast(FTFirebaseMessagingService.this, Library.getID(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent callIntent = new Intent(FTFirebaseMessagingService.this, MainActivity.class);
                    // setClass repeats the component already given to the constructor, so the
                    // intent stays an explicit MainActivity intent.
                    callIntent.setClass(FTFirebaseMessagingService.this, MainActivity.class);
                    callIntent.putExtra("vn_info", data);
                    callIntent.putExtra("incoming_video_request", true);
                    callIntent.putExtra("id", id);
                    callIntent.putExtra("cancelPendingIntent", cancelPendingIntent);

                    // A unique action keeps multiple posted intents from collapsing into one.
                    callIntent.setAction("" + Library.getID());
                    pendingIntent = PendingIntent.getActivity(FTFirebaseMessagingService.this, Library.getID(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                return pendingIntent;
            }

        });

    }

    private void handleTaskAvailableNotification(final HashMap<String,String> data) {
        String personFlowID = data.get("person_flow_id");
        String offlineNoteID = data.get("offline_note_id");
        // Both ids are required. If either is missing, the message is dropped before any
        // notification is posted.
        if (personFlowID == null) {
            Log.d(TAG, "handlingTaskAvailableNotification failed because of missing person_flow_id");
            return;
        }

        if (offlineNoteID == null) {
            Log.d(TAG, "handlingTaskAvailableNotification failed because of missing offline_note_id");
            return;
        }

        if (FTGlobals.getInstanceDC().inCall) {
            return;
        }
        // Unlike calls, which switch to a broadcast in this state, tasks are not offered at all
        // while one is being completed.
        if (FTGlobals.getInstanceDC().isCompletingTask) {
            return;
        }

        Library.postTaskAvailableNotification(this, data, new Library.AnswerNotificationPendingIntentBuilder() {
            @Override
            public PendingIntent create(int id, PendingIntent cancelPendingIntent) {
                // Both keys were checked non-null before posting and are parsed here into int
                // extras. data is the same map captured by the handler.
                int personFlowID = Integer.parseInt(data.get("person_flow_id"));
                int offlineNoteID = Integer.parseInt(data.get("offline_note_id"));
                // A missing key becomes an empty string, so the extra is always present.
                String pushNotificationAuthKey = data.get("push_notification_authentication_key") == null ? "" : data.get("push_notification_authentication_key");

                Intent taskIntent = new Intent(FTFirebaseMessagingService.this, MainActivity.class);
                taskIntent.setClass(FTFirebaseMessagingService.this, MainActivity.class);
                taskIntent.putExtra("person_flow_id", personFlowID);
                taskIntent.putExtra("offline_note_id", offlineNoteID);
                taskIntent.putExtra("incoming_task_available", true);
                taskIntent.putExtra("id", id);
                taskIntent.putExtra("push_notification_authentication_key", pushNotificationAuthKey);

                // A unique action keeps multiple posted intents from collapsing into one.
                taskIntent.setAction("" + Library.getID());
                return PendingIntent.getActivity(FTFirebaseMessagingService.this, Library.getID(), taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        });
    }

    /**
     * Maps the numeric wire value: 1 is OutBoundCall, 2 is TaskAvailable, and any other value,
     * such as 0 or 3, is Unknown.
     */
    private enum PushNotificationType {
        Unknown, OutBoundCall, TaskAvailable;

        public static PushNotificationType fromInteger(int i) {
            switch (i) {
                case 1:
                    return OutBoundCall;
                case 2:
                    return TaskAvailable;
            }
            return Unknown;
        }
    }


}
