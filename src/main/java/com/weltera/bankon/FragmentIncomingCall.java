/*
 * Shows the incoming-call screen: it loops the default ringtone, waits for the user to accept or
 * reject, and gives up after HANGUP_DELAY. Accept stops the ring and timer and hands off to
 * MainActivity.answerCall. Reject and timeout both stop them, send the server a declined update
 * and close the task, and the timeout also posts a missed-call notification. cleanup is shared by
 * all three paths and by onDestroy, so the timer and ringtone stop whichever happens first.
 */
package com.weltera.bankon;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

import com.weltera.ft_sdk.Library;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentIncomingCall extends Fragment {
    private static final String TAG = "FT_Incoming_Call";
    private static final String CHANNEL_ID = "pop_notifications";
    private static final long HANGUP_DELAY = 10 * 1000; // 10 seconds
    Timer timer = null;
    MediaPlayer ringtone = null;
    Button buttonAccept;
    Button buttonReject;
    MainActivity main = null;

    public FragmentIncomingCall() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_incoming_call, container, false );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment reads vn_info, baseURL and companyCode from the host, so it must be hosted
        // by MainActivity.
        main = (MainActivity)getActivity();
        // The buttons are looked up in the activity's view tree, which holds this fragment's
        // inflated layout by the time onActivityCreated runs.
        buttonAccept = main.findViewById(R.id.accept_call_button);
        buttonReject = main.findViewById(R.id.reject_call_button);

        timer = new Timer();
        // This is a one-shot task. If neither button is pressed within the delay,
        // NoResponseTimerTask runs on the Timer's own thread.
        timer.schedule(new NoResponseTimerTask(), HANGUP_DELAY);

        Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // MediaPlayer.create can return null (no ringtone set or it cannot be opened): then the
        // screen stays silent.
        ringtone = MediaPlayer.create(main.getApplicationContext(), alarmTone);
        if (ringtone != null) {
            ringtone.setLooping(true);
            ringtone.start();
        }

        buttonAccept.setOnClickListener(view -> {
            Log.d(TAG, "Call Accepted");
            cleanup();
            main.answerCall();
        });

        buttonReject.setOnClickListener(view -> {
            Log.d(TAG, "Call Rejected");
            cleanup();
            rejectCall();
            main.finishAndRemoveTask();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroyed before a choice (or after one): no ringing or timeout outlives the screen,
        // and the player is let go.
        cleanup();
        if (ringtone != null) {
            ringtone.release();
        }
    }

    private void rejectCall() {

        // Without vn_info there is no note or request to identify, so no request is sent.
        if (main.vn_info != null) {
            Map decodedData = (Map) main.vn_info;
            String url = main.baseURL + "index.php?company_code=" + main.companyCode + "&view_type=jsonp&jsonp=6&action=update_action";
            url += "&note_id=" + (String) decodedData.get("note_id");
            url += "&video_request_id=" + (String) decodedData.get("video_request_id");
            // For example, note_id 5 and video_request_id 9 append
            // &note_id=5&video_request_id=9&is_video_call=1&accept_video_request=0 to the action
            // URL.
            url += "&is_video_call=1&accept_video_request=0";
            final String requestUrl = url;

            // The GET runs on a new thread so the network call does not block the caller, which
            // may be the UI thread.
            Thread newThread = new Thread(
                    () -> {
                        Library.HttpGetRequest(requestUrl);
                    }
            );
            newThread.start();
        }
    }

    private void cleanup() {
        if (timer != null) {
            // Timer.cancel has no effect after the first call, so running cleanup from a button
            // and again from onDestroy is harmless.
            timer.cancel();
        }

        if (ringtone != null) {
            // This only stops the player. release is left to onDestroy, so the player object stays
            // valid until then.
            ringtone.stop();
        }
    }

    private class NoResponseTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "Incoming Call Timeout");
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(main, CHANNEL_ID)
                    .setSmallIcon(R.drawable.header_logo)
                    .setContentTitle("Missed Call")
                    .setContentText("BankOn Support");

            NotificationManager mNotificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // The notification id is fixed at 0, so a later missed call replaces this
                // notification instead of adding another.
                mNotificationManager.notify(0,mBuilder.build());
            }

            cleanup();
            rejectCall();
            main.finishAndRemoveTask();
        }
    }
}
