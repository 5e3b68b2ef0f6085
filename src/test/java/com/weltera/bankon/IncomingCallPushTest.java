/*
 * Pushes incoming-call data straight into FTFirebaseMessagingService and follows what the app does
 * with it. It checks the posted notification with its reject and answer actions and the alarm that
 * goes with it. It also checks MainActivity opened from the answer action joining FTVideoActivity,
 * an open task screen receiving the acceptance in its web view, and the pushes that are dropped.
 * Before each test, FTGlobals' inCall and isCompletingTask flags are reset, since getInstanceDC()
 * state is shared between tests. call() builds a payload and push() delivers it through a freshly
 * created service.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.weltera.ft_sdk.FTGlobals;
import com.weltera.ft_sdk.FT_Event;
import com.weltera.ft_sdk.FTVideoActivity;
import com.weltera.ft_sdk.FTVideoActivityInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallPushTest {
    @Rule public final StandIns standIns = new StandIns();

    /**
     * The application context's notification and alarm services are read through their shadows to
     * see what the service posted and scheduled.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void notInCall() {
        FTGlobals.getInstanceDC().inCall = false;
        FTGlobals.getInstanceDC().isCompletingTask = false;
    }

    /** An incoming-call push as the server sends it, with a fresh request id. */
    public static Map<String, String> call(String baseUrl) {
        // Type "1" is the value these tests push as a call. The random video_request_id keeps each
        // payload distinct, because droppedPushesPostNothing shows that a repeated id is ignored.
        Map<String, String> data = new HashMap<>();
        data.put("notification_type_id", "1");
        data.put("video_request_id", UUID.randomUUID().toString());
        data.put("note_id", "71");
        data.put("room", "room-71");
        data.put("person_group_id", "5");
        data.put("company_code", "OTHER");
        data.put("company_name", "Other Bank");
        data.put("name", "Ann Agent");
        data.put("base_url", baseUrl);
        data.put("authentication_key", "key-1");
        return data;
    }

    public static void push(Map<String, String> data) {
        // Each push builds and creates a new service and calls onMessageReceived directly on it.
        Robolectric.buildService(FTFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("m1", data));
    }

    @Test
    public void answerOpensMainActivityWhichJoinsThePushedCall() {
        Map<String, String> data = call("http://127.0.0.1:1");
        push(data);

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The notification uses the pop_notifications channel, with reject as action 0 and answer
        // as action 1.
        assertEquals("pop_notifications", posted.getChannelId());
        assertEquals("reject", posted.actions[0].title.toString());
        assertEquals("answer", posted.actions[1].title.toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Milliseconds are turned into whole seconds by integer division. The 18 to 20 window
        // absorbs the time since scheduling: an alarm set 20000 ms ahead and read 300 ms later
        // gives 19.
        long inSeconds = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000;
        assertTrue("alarm in " + inSeconds, inSeconds >= 18 && inSeconds <= 20);

        // The answer action's saved intent is used to build MainActivity, as a tap would launch
        // it.
        Intent answer = shadowOf(posted.actions[1].actionIntent).getSavedIntent();
        List<String> refreshed = new ArrayList<>();
        // The receiver is registered before the activity is built, so it catches the company-code
        // refresh broadcast sent during startup.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshed.add(intent.getStringExtra("company_code"));
            }
        }, new IntentFilter(FT_Event.FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, answer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Answering must clear the notification and cancel the alarm.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(alarms.getNextScheduledAlarm());
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(FTVideoActivity.class.getName(), video.getComponent().getClassName());
        FTVideoActivityInfo info = video.getParcelableExtra("info");
        assertEquals("71", info.note_id);
        assertEquals("5", info.to_person_group_id);
        assertEquals("room-71", info.room);
        assertEquals(data.get("video_request_id"), info.video_request_id);
        assertEquals("OTHER", info.companyCode);
        // The pushed company code is saved unchanged ("OTHER"), while the refresh broadcast
        // carries it in lower case ("other").
        assertEquals("OTHER", main.getSharedPreferences(MainActivity.MY_PREFS_NAME, 0)
                .getString(MainActivity.COMPANY_CODE_PREF_KEY, ""));
        assertEquals(List.of("other"), refreshed);
    }

    @Test
    public void answerDuringATaskGoesToTheTaskScreen() throws Exception {
        // With a task screen already open, the answer action's PendingIntent is sent instead of
        // building MainActivity. The acceptance must then arrive as JavaScript in that screen's
        // web view.
        FTVideoActivity screen = taskScreen();
        Map<String, String> data = call("http://127.0.0.1:1");
        push(data);

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        posted.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notifications).size());
        assertNull(alarms.getNextScheduledAlarm());
        ViewGroup panel = screen.findViewById(com.weltera.ft_sdk.R.id.main_panel_view);
        // The first child of main_panel_view is taken as the web view that receives
        // mobileAcceptVideoChat(note id, request id).
        WebView signal = (WebView) panel.getChildAt(0);
        assertEquals("mobileAcceptVideoChat(71," + data.get("video_request_id") + ");",
                shadowOf(signal).getLastEvaluatedJavascript());
    }

    @Test
    public void pushDuringACallStartedFromATaskPostsNothing() {
        // Pressing start_button starts a call from the task screen. A push after that must post
        // nothing.
        taskScreen().findViewById(com.weltera.ft_sdk.R.id.start_button).performClick();
        push(call("http://127.0.0.1:1"));
        assertEquals(0, shadowOf(notifications).size());
    }

    private FTVideoActivity taskScreen() {
        // A task screen is an FTVideoActivity whose info has offline set to 1 and offline_note_id
        // "9".
        FTVideoActivityInfo task = new FTVideoActivityInfo();
        task.offline = 1;
        task.offline_note_id = "9";
        return Robolectric.buildActivity(FTVideoActivity.class,
                new Intent(context, FTVideoActivity.class).putExtra("info", task)).setup().get();
    }

    @Test
    public void droppedPushesPostNothing() {
        Map<String, String> first = call("http://127.0.0.1:1");
        push(first);
        // Only the first of these eight pushes may post. The rest are a repeated request id, a
        // missing request id, a missing name, type "3", a non-numeric type, no type at all, and a
        // push while inCall is true.
        push(first);                                   // repeated request id
        Map<String, String> noId = call("http://127.0.0.1:1");
        noId.remove("video_request_id");
        push(noId);
        Map<String, String> noName = call("http://127.0.0.1:1");
        noName.remove("name");
        push(noName);
        Map<String, String> unknown = call("http://127.0.0.1:1");
        unknown.put("notification_type_id", "3");
        push(unknown);
        unknown.put("notification_type_id", "call");   // non-numeric type
        push(unknown);
        unknown.remove("notification_type_id");         // no type, as a plain notification
        push(unknown);
        FTGlobals.getInstanceDC().inCall = true;
        push(call("http://127.0.0.1:1"));

        assertEquals(1, shadowOf(notifications).size());
    }
}
