/*
 * Drives FragmentIncomingCall inside a MainActivity that was started with a pushed call, under
 * Robolectric. Before each test, ring() builds the activity from an intent carrying the call map.
 * It also registers a 30-second default ringtone with ShadowMediaPlayer so the fragment's player
 * can load, and then adds the fragment. The tests then read the shadow state of ringing.ringtone,
 * click the accept or reject button, or wait out the unanswered timeout. Server calls are checked
 * through the rule's bank server, and started activities through the activity's shadow.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import com.weltera.ft_sdk.FTVideoActivity;
import com.weltera.ft_sdk.FTVideoActivityInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.BankServer;

/**
 * The incoming-call screen in MainActivity's layout, for the pushed call MainActivity
 * holds (vn_info): it rings, accept joins the call, reject or 10 s without an answer tell the
 * server and close.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentIncomingCallTest {

    /**
     * The rule's bank server is what assertRejectedOnServer queries for the last update_action
     * request and its params.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    private MainActivity activity;
    private FragmentIncomingCall ringing;

    @Before
    public void ring() {
        // These are the call keys the fragment and the video call read. The accept test traces
        // room R1 and note N1 into FTVideoActivityInfo, and the reject check expects N1 and V1
        // back.
        HashMap<String, String> call = new HashMap<>();
        call.put("note_id", "N1");
        call.put("person_group_id", "G1");
        call.put("room", "R1");
        call.put("video_request_id", "V1");
        call.put("authentication_key", "AK");
        call.put("company_code", "POP");
        call.put("company_name", "Pop");
        // A HashMap goes in through the Serializable putExtra overload under the key vn_info.
        Intent pushed = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("vn_info", call);
        // setup() runs the activity through create, start and resume, so its layout holds
        // main_relative_layout before the fragment is added.
        activity = Robolectric.buildActivity(MainActivity.class, pushed).setup().get();
        // The device's ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The fragment is added only after the ringtone source has media info; otherwise the
        // shadow player could not load it when the fragment starts ringing.
        ringing = new FragmentIncomingCall();
        activity.getFragmentManager().beginTransaction().add(R.id.main_relative_layout, ringing).commitNow();
    }

    /**
     * Polls the condition every 50 ms until it holds or the time runs out, then idles the main
     * looper so posted UI work runs. A 5000 ms wait means at most about 100 sleeps. It never fails
     * by itself; the caller's assertions decide.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRejectedOnServer() throws InterruptedException {
        // The reject request is waited for, up to 5 s, rather than read at once after the click.
        waitFor(() -> standIns.bank.last("update_action") != null, 5000);
        BankServer.Request reject = standIns.bank.last("update_action");
        assertNotNull(reject);
        assertEquals("N1", reject.params.get("note_id"));
        assertEquals("V1", reject.params.get("video_request_id"));
        // Both an explicit reject and an unanswered timeout must send accept_video_request as "0",
        // and both must finish the activity.
        assertEquals("0", reject.params.get("accept_video_request"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringsThenAcceptJoinsTheCall() {
        // Ringing begins as soon as the fragment is attached and loops until a choice is made.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringing.ringtone).getState());
        assertTrue(ringing.ringtone.isLooping());

        activity.findViewById(R.id.accept_call_button).performClick();

        // Accepting must stop the ring before the video call is opened.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringing.ringtone).getState());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FTVideoActivity.class.getName(), started.getComponent().getClassName());
        FTVideoActivityInfo info = started.getParcelableExtra("info");
        assertEquals("R1", info.room);
        assertEquals("N1", info.note_id);
    }

    @Test
    public void closedBeforeAChoiceStopsRinging() {
        activity.getFragmentManager().beginTransaction().remove(ringing).commitNow();
        // The check is "not STARTED" rather than STOPPED, so any non-playing state after the
        // fragment is removed passes.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringing.ringtone).getState());
    }

    @Test
    public void withoutARingtoneTheCallStillAnswers() {
        // The same ringtone source now throws IOException, so a newly added fragment cannot play
        // it. The old fragment is removed first so that exactly one accept button is in the
        // layout.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("no ringtone"));
        activity.getFragmentManager().beginTransaction().remove(ringing).commitNow();
        activity.getFragmentManager().beginTransaction().add(R.id.main_relative_layout, new FragmentIncomingCall()).commitNow();

        activity.findViewById(R.id.accept_call_button).performClick();
        assertEquals(FTVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectTellsTheServerAndCloses() throws InterruptedException {
        activity.findViewById(R.id.reject_call_button).performClick();

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringing.ringtone).getState());
        assertRejectedOnServer();
    }

    @Test
    public void noAnswerIn10SecondsPostsMissedCall() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 13 s of real time, longer than the 10 s no-answer timeout, for the
        // missed-call notification.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 13000);

        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Missed Call", shadowOf(missed).getContentTitle().toString());
        // The notification's channel id must resolve on NotificationManager, meaning the app
        // created that channel.
        assertNotNull("posted to a channel the app created", notifications.getNotificationChannel(missed.getChannelId()));
        assertRejectedOnServer();
    }
}
