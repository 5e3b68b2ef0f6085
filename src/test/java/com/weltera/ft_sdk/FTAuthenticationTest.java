/*
 * Tests run a real MainActivity and the FT_MobileWebService it starts under Robolectric, and drive
 * authentication in two ways: by sending local broadcasts to the service, and by calling the
 * service WebView's "Android" bridge as its page would. They then check the response broadcasts,
 * saved preferences, evaluated scripts and loaded URLs. Setup resets the process-wide broadcast
 * manager and session id, builds the service from the intent the activity started, and registers a
 * receiver that collects every AUTHENTICATE_USER_RESPONSE. Broadcasts and bridge callbacks are
 * delivered through the main looper, so each step is followed by idle() before anything is
 * asserted.
 */
package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.bankon.MainActivity;
import com.weltera.bankon.R;
import com.weltera.bankon.StandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A caller authenticates a user through FT_MobileWebService's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FTAuthenticationTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private MainActivity activity;
    private WebView webCenter;
    private FT_MobileWebService.WebAppInterface page;
    private LocalBroadcastManager broadcasts;
    /**
     * Filled by the receiver registered in setup, in delivery order. JUnit makes a new instance
     * per test, so it starts empty each time and index 0 is the first answer.
     */
    private final List<Intent> responses = new ArrayList<>();

    @Before
    public void startAppAndWebService() {
        // LocalBroadcastManager is process-wide: receivers of earlier tests' services must not answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // FTGlobals is read through a static accessor, so a session id left by an earlier test
        // would otherwise carry over; the reset test asserts it returns to "".
        FTGlobals.getInstanceDC().webserviceSessionID = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's setup() is expected to have started the service; building it from that
        // intent and calling startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        FT_MobileWebService service = Robolectric.buildService(FT_MobileWebService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        // webCenter is private and is read by reflection; its "Android" interface is the bridge
        // through which the page's answers reach the service.
        webCenter = ReflectionHelpers.getField(service, "webCenter");
        page = (FT_MobileWebService.WebAppInterface) shadowOf(webCenter).getJavascriptInterface("Android");
        broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter(FT_Event.AUTHENTICATE_USER_RESPONSE));
        // Runs anything the activity or service posted during startup, so tests begin from a
        // settled state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void authenticate(String firstName, String lastName, String email, String personId) {
        FTAuthenticationInfo info = new FTAuthenticationInfo();
        info.firstName = firstName;
        info.lastName = lastName;
        info.email = email;
        info.external_person_id = personId;
        // The request travels only as the "info" extra; idle() lets the service's receiver handle
        // it before the caller asserts.
        broadcasts.sendBroadcast(new Intent(FT_MobileWebService.AUTHENTICATE_USER).putExtra("info", info));
        idle();
    }

    @Test
    public void authenticatedUserIsSavedAndSignedIn() {
        authenticate("Ann", "Lee", "ann@example.com", "p-7");
        String script = shadowOf(webCenter).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("authenticate_user_with_payload({"));
        assertTrue(script, script.contains("\"external_person_id\":\"p-7\""));

        // Plays the page's answer. A success payload with a key should produce a success response,
        // save name, email and key in MainActivity's preferences, send the main WebView to the
        // video chat page, and reload the service page with the key appended.
        page.setAuthenticationPayload("{\"success\":true,\"authentication_key\":\"KEY1\","
                + "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\"}");
        idle();

        assertTrue(responses.get(0).getBooleanExtra("authentication_success", false));
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("Ann", prefs.getString(MainActivity.FIRST_NAME_PREF_KEY, null));
        assertEquals("ann@example.com", prefs.getString(MainActivity.EMAIL_PREF_KEY, null));
        assertEquals("KEY1", prefs.getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
        WebView mainPage = activity.findViewById(R.id.mainWebView);
        assertEquals("window.location='video_chat.html';", shadowOf(mainPage).getLastEvaluatedJavascript());
        assertTrue(shadowOf(webCenter).getLastLoadedUrl().endsWith("&authentication_key=KEY1"));
    }

    @Test
    public void missingFieldsAreEachReportedAndNothingIsAsked() {
        // An empty first name and a null email both count as missing. Each adds its own sentence
        // in the order first_name, then email, each ending in a space, and no script is sent to
        // the page.
        authenticate("", "Lee", null, "p-7");

        assertNull(shadowOf(webCenter).getLastEvaluatedJavascript());
        Intent failure = responses.get(0);
        assertFalse(failure.getBooleanExtra("authentication_success", true));
        assertEquals("Payload missing field: first_name is required. "
                + "Payload missing field: email is required. ", failure.getStringExtra("error_message"));
    }

    @Test
    public void payloadWithoutKeyFails() {
        // A payload that is not JSON and one with success false each give one failure response:
        // two calls, two responses. The main page is never navigated.
        page.setAuthenticationPayload("undefined");
        page.setAuthenticationPayload("{\"success\":false}");
        idle();

        assertEquals(2, responses.size());
        for (Intent response : responses) {
            assertFalse(response.getBooleanExtra("authentication_success", true));
        }
        WebView mainPage = activity.findViewById(R.id.mainWebView);
        assertNull(shadowOf(mainPage).getLastEvaluatedJavascript());
    }

    @Test
    public void resetDeactivatesTheDevicePersonAndReloadsWithoutKey() {
        page.setAuthenticationPayload("{\"success\":true,\"authentication_key\":\"KEY1\"}");
        // Key and session are set first so the reset has something to clear.
        page.setSessionID("S1");
        idle();

        broadcasts.sendBroadcast(new Intent(FT_MobileWebService.RESET_AUTHENTICATION));
        idle();

        // The expected script embeds the device code that Library.retrieveGUID reads from the
        // SDK's own preferences, together with the key in use before the reset.
        String deviceCode = Library.retrieveGUID(activity.getSharedPreferences(
                FT_MobileWebService.SDK_PREFS_NAME, Context.MODE_PRIVATE));
        assertEquals("deactivate_associated_device_person({\"device_code\":\"" + deviceCode
                + "\",\"authentication_key\":\"KEY1\"});", shadowOf(webCenter).getLastEvaluatedJavascript());
        assertEquals("", FTGlobals.getInstanceDC().authenticationKey);
        assertEquals("", FTGlobals.getInstanceDC().webserviceSessionID);
        // After the reset the base page is reloaded with no authentication_key parameter.
        String reloaded = shadowOf(webCenter).getLastLoadedUrl();
        assertTrue(reloaded, reloaded.endsWith("financial_town/?view_type=page&action=mobile&company_code=pop&device_type_id=1&sdk_version=1.1.52"));
    }
}
