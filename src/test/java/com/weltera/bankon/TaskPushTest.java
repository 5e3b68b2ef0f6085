/*
 * Checks offline-task push notifications. A data message is fed to a Robolectric-built
 * FTFirebaseMessagingService, and the posted notification's content intent is launched into
 * MainActivity. The result is either an FTVideoActivity start for the task or an alert saying why
 * the task cannot open. That outcome depends on whether the authentication key saved in
 * MY_PREFS_NAME matches the message's push_notification_authentication_key. FTGlobals' inCall and
 * isCompletingTask flags suppress the notification altogether.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.weltera.ft_sdk.FTGlobals;
import com.weltera.ft_sdk.FTVideoActivity;
import com.weltera.ft_sdk.FTVideoActivityInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskPushTest {
    @Rule public final StandIns standIns = new StandIns();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Resets the flags that noNotificationDuringACallOrATaskOrWithoutIds sets, so every test
     * starts outside a call and outside a task.
     */
    @Before
    public void notInCall() {
        FTGlobals.getInstanceDC().inCall = false;
        FTGlobals.getInstanceDC().isCompletingTask = false;
    }

    /**
     * A message of notification type 2 for person flow 12 and offline note 34, addressed to the
     * given key.
     */
    private static Map<String, String> task(String key) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_type_id", "2");
        data.put("person_flow_id", "12");
        data.put("offline_note_id", "34");
        data.put("company_name", "Pop Bank");
        data.put("push_notification_authentication_key", key);
        return data;
    }

    private static void push(Map<String, String> data) {
        Robolectric.buildService(FTFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("m2", data));
    }

    /** Signs in with this key, pushes a task for pushedKey and taps its notification. */
    private MainActivity tap(String signedInKey, String pushedKey) {
        context.getSharedPreferences(MainActivity.MY_PREFS_NAME, 0).edit()
                .putString(MainActivity.AUTHENTICATION_PREF_KEY, signedInKey).commit();
        push(task(pushedKey));
        // get(0) takes the first posted notification, so each caller of tap must start with none
        // posted.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Pop Bank", shadowOf(posted).getContentTitle().toString());
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // Idles the main looper so the work MainActivity posted while handling the tapped intent
        // has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tapOpensTheOfflineTaskForTheSignedInUser() {
        MainActivity main = tap("key-1", "key-1");

        // The tap clears the posted notification.
        assertEquals(0, shadowOf(notifications).size());
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(FTVideoActivity.class.getName(), video.getComponent().getClassName());
        FTVideoActivityInfo info = video.getParcelableExtra("info");
        // offline is 1, the person flow id is parsed into the int 12, and the note id stays the
        // String 34.
        assertEquals(1, info.offline);
        assertEquals(12, info.offline_person_flow_id);
        assertEquals("34", info.offline_note_id);
    }

    @Test
    public void tapWithoutSignInAsksToLogIn() {
        // An empty saved key counts as not signed in.
        MainActivity main = tap("", "key-1");
        assertEquals("Please login to complete the task!", shownMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tapForAnotherUserSaysSo() {
        MainActivity main = tap("key-2", "key-1");
        assertEquals("Cannot complete the task because it is assigned to a different user who had logged in previously on this device!", shownMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Four pushes, each missing one condition: no person_flow_id, no offline_note_id, a task in
     * progress, then a call. The task flag is reset before inCall is set, so each push tests a
     * single cause.
     */
    @Test
    public void noNotificationDuringACallOrATaskOrWithoutIds() {
        Map<String, String> noFlow = task("key-1");
        noFlow.remove("person_flow_id");
        push(noFlow);
        Map<String, String> noNote = task("key-1");
        noNote.remove("offline_note_id");
        push(noNote);
        FTGlobals.getInstanceDC().isCompletingTask = true;
        push(task("key-1"));
        FTGlobals.getInstanceDC().isCompletingTask = false;
        FTGlobals.getInstanceDC().inCall = true;
        push(task("key-1"));

        assertEquals(0, shadowOf(notifications).size());
    }
}
