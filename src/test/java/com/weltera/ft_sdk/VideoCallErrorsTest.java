/*
 * Tests how a video call ends on errors, using the Call helper built from the StandIns rule and
 * closed after each test. An unreachable signalling address must lead to VIDEO_CONNECTION_FAILURE
 * and an apology dialog. A network loss shows the no-internet dialog, and the call either rejoins
 * when the network is back within ten seconds or ends and cancels the pending request.
 */
package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoCallErrorsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Call is built from the rule instance, and close() runs after each test whether it passed or
     * failed.
     */
    private final Call call = new Call(standIns);

    @After
    public void close() {
        call.close();
    }

    @Test
    public void socketErrorGivesConnectionFailure() throws Exception {
        // Nothing listens at the signalling server's address
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.SERVER_MODE_LOADBALANCER_URL, "http://127.0.0.1:1/").commit();
        call.start();
        FTVideoActivity video = call.callTeam();
        call.signal().startVideo("room5");
        // mResultCode is read by reflection because the failure is set before the user ends the
        // call.
        Call.await(() -> (int) ReflectionHelpers.getField(video, "mResultCode") == FTVideoActivity.VIDEO_CONNECTION_FAILURE);
        video.findViewById(R.id.endcall_button).performClick();
        // The dialog is read only after returnResult, since the apology appears once the result is
        // handed back.
        call.returnResult();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("We apologize. Something went wrong and your call was disconnected.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void networkBackWithinTenSecondsRejoinsTheCall() throws Exception {
        FTVideoActivity video = call.inCall("room6");
        call.network(false);
        Dialog noInternet = ReflectionHelpers.getField(video, "noInternetDialog");
        assertTrue(noInternet.isShowing());
        // Five seconds pass on the main looper, which is half of the ten-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A second loss while the first waits does not end the call early
        call.network(false);
        assertFalse(video.isFinishing());
        call.network(true);
        // offers reaching 2 means a new offer was made after the network came back.
        Call.await(() -> call.offers.get() == 2);
        // Another six seconds take the clock past the first ten-second mark. The screen stays
        // open, so the reconnect must have stopped that timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(noInternet.isShowing());
        assertFalse(video.isFinishing());
        // The call's audio is routed again
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, video.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void networkLostForGoodEndsTheCall() throws Exception {
        FTVideoActivity video = call.inCall("room7");
        call.network(false);
        // Eleven seconds pass the ten-second limit, so the screen finishes and a
        // cancel_pending_video_request must reach the bank server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(video.isFinishing());
        Call.await(() -> standIns.bank.last("cancel_pending_video_request") != null);
    }
}
