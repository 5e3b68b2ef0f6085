package com.weltera.ft_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.weltera.bankon.IncomingCallPushTest;
import com.weltera.bankon.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class FTBackgroundServiceTest {
    @Rule public final StandIns standIns = new StandIns();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Robolectric's shadow of the alarm service: the second test reads from it the alarm the push
     * schedules, and the first test checks through it that rejecting leaves no alarm.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** Pushes an incoming call whose base_url is the server's host (no trailing "/"). */
    private String pushCall() {
        String url = standIns.bank.url();
        Map<String, String> data = IncomingCallPushTest.call(url.substring(0, url.length() - 1));
        IncomingCallPushTest.push(data);
        return data.get("video_request_id");
    }

    /** Runs the service as the system would for this PendingIntent, and waits for update_action. */
    private BankServer.Request run(PendingIntent pending) throws InterruptedException {
        // Starts the service with the Intent saved inside the PendingIntent, which is what the
        // system would deliver when it fires, passing flags 0 and start id 1.
        Robolectric.buildService(FTBackgroundService.class, shadowOf(pending).getSavedIntent())
                .create().startCommand(0, 1);
        // The request may reach the server after startCommand returns, so this polls up to 100
        // times 50 ms, about five seconds. If nothing arrives, null is returned and assertNotNull
        // fails.
        for (int i = 0; i < 100 && standIns.bank.last("update_action") == null; i++) {
            Thread.sleep(50);
        }
        return standIns.bank.last("update_action");
    }

    @Test
    public void rejectTellsTheServerAndCancelsNotificationAndAlarm() throws Exception {
        String requestId = pushCall();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);

        BankServer.Request sent = run(posted.actions[0].actionIntent);

        assertNotNull(sent);
        // Only the path is compared, cut at the first '?' of the URI.
        assertEquals("/financial_town/index.php", sent.uri.substring(0, sent.uri.indexOf('?')));
        assertEquals("71", sent.params.get("note_id"));
        assertEquals(requestId, sent.params.get("video_request_id"));
        assertEquals("0", sent.params.get("accept_video_request"));
        // With no notification left and no next alarm, the reject path is shown to have cleared
        // both.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmTellsTheServerAndCancelsNotification() throws Exception {
        String requestId = pushCall();

        BankServer.Request sent = run(alarms.getNextScheduledAlarm().operation);

        assertNotNull(sent);
        assertEquals(requestId, sent.params.get("video_request_id"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
