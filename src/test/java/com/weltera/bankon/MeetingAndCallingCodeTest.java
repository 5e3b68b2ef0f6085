/*
 * Tests how meeting and calling codes reach MainActivity, either from the page through its
 * "Android" bridge or as launch-intent extras that the server checks. Each case ends either in
 * FTVideoActivity started for a result with the code in its info, or in a message dialog. The
 * rule's maps give M1 an empty answer, M2 an ended-meeting message and C1 the group "77", and the
 * tests assert those outcomes. Every launched controller is kept so @After can pause, stop and
 * destroy it.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltera.ft_sdk.FTVideoActivity;
import com.weltera.ft_sdk.FTVideoActivityInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeetingAndCallingCodeTest {

    @Rule
    public final StandIns standIns = new StandIns(Map.of("M1", "", "M2", "This meeting has ended."),
            Map.of("C1", "77"), new byte[0]);

    /**
     * Some tests launch twice; main always points at the latest activity, and each earlier one is
     * still torn down in close().
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private MainActivity main;

    @After
    public void close() {
        launched.forEach(activity -> activity.pause().stop().destroy());
    }

    private void launch(String extra, String code) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) {
            launch.putExtra(extra, code);
        }
        launched.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        main = launched.get(launched.size() - 1).get();
    }

    private void page(String method, String argument) {
        Object bridge = shadowOf((WebView) main.findViewById(R.id.mainWebView)).getJavascriptInterface("Android");
        // The bridge method is called by name with one String argument, as the page's JavaScript
        // would call it.
        ReflectionHelpers.callInstanceMethod(bridge, method, ReflectionHelpers.ClassParameter.from(String.class, argument));
    }

    private FTVideoActivityInfo startedCall() {
        // Reading the next started-for-result record consumes it, which is why a later
        // getNextStartedActivityForResult can return null.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FTVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("info");
    }

    private static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read from android.R.id.message of the latest dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void meetingPageStartsCallWithItsCode() {
        launch(null, null);
        page("showMeetingVideoPage", "{\"meeting_code\":\"M9\",\"first_name\":\"Ann\"}");
        FTVideoActivityInfo info = startedCall();
        assertEquals("M9", info.meetingCode);
        assertEquals("Ann", info.firstName);
    }

    @Test
    public void meetingCodeExtraIsCheckedByServer() {
        launch("meetingCode", "M1");
        page("checkIfMeetingCodeExists", "{}");
        assertEquals("M1", standIns.bank.last("validate_meeting_code").params.get("meeting_code"));
        assertEquals("M1", startedCall().meetingCode);

        launch("meetingCode", "M2");
        page("checkIfMeetingCodeExists", "{}");
        assertEquals("This meeting has ended.", lastMessage());
        // A refused meeting code clears urlMeetingCode and starts no call.
        assertNull(main.urlMeetingCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void callingCodeExtraCallsItsTeam() {
        launch("callingCode", "C1");
        page("checkIfCallingCodeExists", "{}");
        assertEquals("77", startedCall().getGroup());
    }

    @Test
    public void firstCallByCodeThatNoAgentTakesSaysSo() {
        launch("callingCode", "C1");
        page("checkIfCallingCodeExists", "{}");
        // Result code 3 with an empty intent is fed back for the call that was started, which must
        // bring up the not-available message.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 3, new Intent());
        assertTrue(lastMessage().endsWith(" is not available at this time. Please try calling again later."));
    }

    @Test
    public void unknownCallingCodeIsRefused() {
        launch("callingCode", "C2");
        // C2 is not in the rule's calling-code map, so the server refuses it.
        page("checkIfCallingCodeExists", "{}");
        assertEquals("Calling Code/Url is incorrect. Please make sure you have the correct calling code and try again.",
                lastMessage());
        assertNull(main.callingCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
