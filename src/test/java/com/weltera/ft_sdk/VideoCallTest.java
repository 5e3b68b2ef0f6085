/*
 * Walks normal video calls through the Call helper. The cases are a team call from the app page
 * through to ratings, two agents in one room, the call-waiting page, the mute and resize controls,
 * and each kind of ending. The child count of display_view tracks remote video, one view per
 * agent. Requests to the bank server are checked with last() and requests().
 */
package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private final Call call = new Call(standIns);

    @After
    public void close() {
        call.close();
    }

    @Test
    public void callToTeamShowsAgentThenEndsToRatings() throws Exception {
        MainActivity main = call.start();
        // The page asks for group 12 with an email holding + and @, which the chat URL must carry
        // encoded.
        Call.bridge(call.page(), "showVideoPage", "{\"to_group\":\"12\",\"email\":\"a+b@example.com\"}");
        FTVideoActivity video = call.openVideo();
        String chatUrl = shadowOf(call.signalPage()).getLastLoadedUrl();
        assertTrue(chatUrl, chatUrl.startsWith(standIns.bank.url() + "financial_town/?view_type=page&action=mobile_chat"));
        assertTrue(chatUrl, chatUrl.contains("&to_group=12"));
        // In a query string a raw + would be read as a space, so + and @ must appear as %2B and
        // %40.
        assertTrue(chatUrl, chatUrl.contains("&from_email=a%2Bb%40example.com"));

        call.agent("room1");
        // The agent joins room1 before the page starts video for it, and one remote view should
        // then appear.
        call.signal().startVideo("room1");
        ViewGroup display = video.findViewById(R.id.display_view);
        Call.await(() -> display.getChildCount() == 1);

        video.findViewById(R.id.endcall_button).performClick();
        // Ending sends a video_notification naming room1 and a cancel_pending_video_request. Then
        // returnResult hands the result back, and MainActivity opens ratings.
        Call.await(() -> standIns.bank.last("video_notification") != null
                && standIns.bank.last("cancel_pending_video_request") != null);
        assertEquals("room1", standIns.bank.last("video_notification").params.get("room"));
        call.returnResult();
        assertEquals(FTRatingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondAgentGetsSmallViewAndOneLeavingShowsReconnecting() throws Exception {
        call.start();
        FTVideoActivity video = call.callTeam();
        call.agent("room2");
        // Two agents join room2. The second view must not fill the display, and when one
        // disconnects the display drops back to a single view and shows reconnecting.
        Socket second = call.agent("room2");
        call.signal().startVideo("room2");
        ViewGroup display = video.findViewById(R.id.display_view);
        Call.await(() -> display.getChildCount() == 2);
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, display.getChildAt(1).getLayoutParams().width);

        second.disconnect();
        Call.await(() -> display.getChildCount() == 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.reconnecting_view).getVisibility());
    }

    @Test
    public void waitingPageShownWhenTheCompanyShowsWaitTime() {
        call.start();
        // setShowCallWaitingQueue is reached by reflection. The finally block resets
        // show_wait_time in the shared globals so that later tests start without the waiting page.
        ReflectionHelpers.callInstanceMethod(call.webCenter(), "setShowCallWaitingQueue",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        try {
            FTVideoActivity video = call.callTeam();
            String url = shadowOf((WebView) video.findViewById(R.id.callWaitingWebview)).getLastLoadedUrl();
            assertTrue(url, url.contains("action=mobile_call_waiting_screen"));
            // device_code must equal the GUID stored in the BankSDKOnPrefsFile preferences.
            assertTrue(url, url.contains("&device_code=" + Library.retrieveGUID(video.getSharedPreferences("BankSDKOnPrefsFile", 0))));
            assertEquals(View.GONE, video.findViewById(R.id.main_video_layout).getVisibility());
        } finally {
            FTGlobals.getInstanceDC().show_wait_time = false;
        }
    }

    @Test
    public void muteAudioMuteVideoAndResize() throws Exception {
        FTVideoActivity video = call.inCall("room3");
        // The FTWebRTC object is reached through the webrtc field of FTSimpleWebRTC to read the
        // track and mute state.
        FTWebRTC rtc = ((FTSimpleWebRTC) ReflectionHelpers.getField(video, "webrtc")).webrtc;

        // Each click on a container toggles its state, so two clicks bring it back.
        video.findViewById(R.id.audio_mute_button_container).performClick();
        assertFalse(rtc.localAudioTrack.enabled());
        video.findViewById(R.id.audio_mute_button_container).performClick();
        assertTrue(rtc.localAudioTrack.enabled());

        assertTrue(video.findViewById(R.id.video_mute_button).isEnabled());
        video.findViewById(R.id.video_mute_button_container).performClick();
        assertTrue(rtc.isLocalVideoMuted);
        video.findViewById(R.id.video_mute_button_container).performClick();
        assertFalse(rtc.isLocalVideoMuted);

        // Muted before the resize: the resized buttons unmute
        video.findViewById(R.id.audio_mute_button_container).performClick();
        video.findViewById(R.id.video_mute_button_container).performClick();
        video.findViewById(R.id.screen_resize_button_container).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.resized_action_bar).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.parent_action_bar).getVisibility());
        // Audio and video are muted here, so one click on each resized button unmutes, which shows
        // that both bars share the same state.
        video.findViewById(R.id.audio_mute_button_resized_container).performClick();
        assertTrue(rtc.localAudioTrack.enabled());
        video.findViewById(R.id.video_mute_button_resized_container).performClick();
        assertFalse(rtc.isLocalVideoMuted);
        video.findViewById(R.id.screen_resize_button_resized_container).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.parent_action_bar).getVisibility());
    }

    @Test
    public void endingsGiveTheirResultsAndMessages() throws Exception {
        call.start();
        // The page ends it: the server is not told
        call.callTeam();
        call.signal().androidEndCall("");
        call.returnResult();
        // The page drops it: result 2
        call.callTeam();
        call.signal().androidDropCall("");
        call.returnResult();
        assertEquals("We apologize. Something went wrong and your call was disconnected.", lastMessage());
        Call.await(() -> standIns.bank.last("cancel_pending_video_request") != null);
        // Exactly one cancel_pending_video_request has been counted so far: none from the call the
        // page ended and one from the dropped call.
        assertEquals(1, standIns.bank.requests().stream()
                .filter(r -> "cancel_pending_video_request".equals(r.action())).count());
        // The agent rejects it: result 4
        call.callTeam();
        call.signal().rejectCall();
        call.returnResult();
        assertEquals("The representative disconnected your call.", lastMessage());
        // No agent of the team is available: result 3
        call.callTeam();
        // A count of 0 for group 12 under the name Loans gives a message that names the team.
        call.groupsAvailable("{\"Loans\":{\"person_group_id\":\"12\",\"count\":0}}");
        call.returnResult();
        assertEquals("We apologize Loans is not available at this time. Please try calling again later.", lastMessage());
    }

    private static String lastMessage() {
        // Returns the text of the message view of the most recent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
