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
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.weltera.bankon.FTFirebaseMessagingService;
import com.weltera.bankon.StandIns;
import com.weltera.ft_sdk.FTGlobals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class FTBackgroundServiceTest {
    @Rule public final StandIns standIns = new StandIns();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** Pushes an incoming call whose base_url is the server's host (no trailing "/"). */
    private String pushCall() {
        FTGlobals.getInstanceDC().inCall = false;
        String url = standIns.bank.url();
        Map<String, String> data = new HashMap<>();
        data.put("notification_type_id", "1");
        data.put("video_request_id", UUID.randomUUID().toString());
        data.put("note_id", "71");
        data.put("room", "room-71");
        data.put("person_group_id", "5");
        data.put("company_code", "POP");
        data.put("company_name", "Pop Bank");
        data.put("name", "Ann Agent");
        data.put("base_url", url.substring(0, url.length() - 1));
        data.put("authentication_key", "key-1");
        Robolectric.buildService(FTFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("m1", data));
        return data.get("video_request_id");
    }

    /** Runs the service as the system would for this PendingIntent, and waits for update_action. */
    private BankServer.Request run(PendingIntent pending) throws InterruptedException {
        Robolectric.buildService(FTBackgroundService.class, shadowOf(pending).getSavedIntent())
                .create().startCommand(0, 1);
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
        assertEquals("/financial_town/index.php", sent.uri.substring(0, sent.uri.indexOf('?')));
        assertEquals("71", sent.params.get("note_id"));
        assertEquals(requestId, sent.params.get("video_request_id"));
        assertEquals("0", sent.params.get("accept_video_request"));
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
