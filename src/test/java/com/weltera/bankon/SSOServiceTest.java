/*
 * Drives MainActivity under Robolectric through each sign-in path: the service-provider SSO web
 * view opened from the page's Android bridge, an ssoData extra carrying Base64 member JSON, and
 * extras passed by another app. It also covers the session lapsing or being ended from the web
 * center. The StandIns rule starts BankServer and SignalServer for each test. Results are read
 * from the MY_PREFS_NAME preferences, the page's last evaluated JavaScript, the started service's
 * extras or the latest alert dialog. Private parts such as the ssoService field and
 * LocalBroadcastManager's receiver map are reached with ReflectionHelpers.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.ft_sdk.FT_MobileWebService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Service-provider SSO, its universal link, the session's lapse and app-to-app sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SSOServiceTest {

    /**
     * Member JSON in the form the SSO login returns it. The tests expect its first_name, its
     * authentication_key SK and its terms_version_id 5 to land in the preferences.
     */
    private static final String MEMBER = "{\"first_name\":\"Sam\",\"last_name\":\"Roe\","
            + "\"email\":\"sam@example.com\",\"authentication_key\":\"SK\",\"terms_version_id\":5}";

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Clearing the static instance makes the next getInstance call build a fresh manager with no
     * receivers.
     */
    @Before
    public void freshBroadcasts() {
        // LocalBroadcastManager is process-wide: receivers of earlier tests' activities must not answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static Intent start() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * MEMBER in Base64 under the ssoData extra. setup() alone is enough for the tests below to
     * find the member saved.
     */
    private static Intent ssoLink() {
        return start().putExtra("ssoData", Base64.encodeToString(MEMBER.getBytes(), Base64.DEFAULT));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The page's bridge is the object MainActivity registered on mainWebView under the name
     * Android, cast to its WebAppInterface.
     */
    private static MainActivity.WebAppInterface bridge(MainActivity activity) {
        WebView page = activity.findViewById(R.id.mainWebView);
        return (MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    /**
     * Reads MainActivity's private ssoService field by name, so renaming that field breaks these
     * tests.
     */
    private static WebView ssoView(MainActivity activity) {
        SSOService sso = ReflectionHelpers.getField(activity, "ssoService");
        return sso.getWebView();
    }

    @Test
    public void loginPageShownOverThePageThenBackThenLoggedIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.mainWebView);

        // Showing SSO attaches its web view to main_relative_layout and loads mobile_sso_login for
        // company pop. It also hides the page with GONE and shows the header.
        bridge(activity).showServiceProviderSSO();
        WebView sso = ssoView(activity);
        assertSame(activity.findViewById(R.id.main_relative_layout), sso.getParent());
        assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile_sso_login&company_code=pop&device_type_id=1",
                shadowOf(sso).getLastLoadedUrl());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());

        // Back undoes this, but the SSO view becomes INVISIBLE rather than GONE and stays
        // attached. Showing it again therefore only makes it visible.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, sso.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());

        bridge(activity).showServiceProviderSSO();
        assertEquals(View.VISIBLE, sso.getVisibility());
        ((SSOService.SSOJavaScriptInterface) shadowOf(sso).getJavascriptInterface("Android")).ssoLoginSuccess(MEMBER);
        // The login result is applied through the main looper, so the looper must be idled before
        // the preferences and the page's goToLoggedInPage() call are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sam", prefs().getString(MainActivity.FIRST_NAME_PREF_KEY, null));
        assertEquals("SK", prefs().getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
        assertEquals(5, prefs().getInt(MainActivity.TERMS_VERSION_ID_PREF_KEY, 0));
        assertEquals("goToLoggedInPage();", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, sso.getVisibility());
    }

    @Test
    public void universalLinkSavesMemberAndKeepsSessionAlive() throws InterruptedException {
        // Starting with the link saves the member and starts a service whose authentication_key
        // extra carries the member's key.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ssoLink()).setup();
        MainActivity activity = controller.get();

        assertEquals("Sam", prefs().getString(MainActivity.FIRST_NAME_PREF_KEY, null));
        assertEquals("SK", shadowOf(activity).getNextStartedService().getStringExtra("authentication_key"));

        // Five simulated minutes let MainActivity's delayed tasks run. The keep_alive request then
        // reaches BankServer asynchronously, so the loop waits up to 100 × 50 ms, 5 s of real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        for (int i = 0; i < 100 && standIns.bank.last("keep_alive") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(standIns.bank.last("keep_alive"));
        assertEquals("SK", standIns.bank.last("keep_alive").params.get("authentication_key"));

        // The link's SSO web view is put on screen when the page asks for the login
        bridge(activity).showServiceProviderSSO();
        // The SSO view built for the link is attached to the same layout when the page asks for
        // the login.
        assertSame(activity.findViewById(R.id.main_relative_layout), ssoView(activity).getParent());
    }

    @Test
    public void sessionLapsedWhileAwayLogsOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ssoLink()).setup();

        // Moves the wall clock 16 minutes past uptime, so the resume after the pause sees a long
        // absence.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + Duration.ofMinutes(16).toMillis());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message shown", dialog);
        assertEquals("Your session has expired. Please log back in.", shadowOf(dialog).getMessage().toString());
        // Logout writes empty strings rather than removing the keys, which is why the null default
        // is not returned.
        assertEquals("", prefs().getString(MainActivity.FIRST_NAME_PREF_KEY, null));
        assertEquals("", prefs().getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
        WebView page = controller.get().findViewById(R.id.mainWebView);
        assertEquals("clearPreferencesCallBack();", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void webCenterSsoLogoutEndsTheSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, ssoLink()).setup().get();
        // The service is built from the intent MainActivity started, so it carries the member's
        // key. startCommand(0, 1) delivers that intent with flags 0 and start id 1.
        FT_MobileWebService service = Robolectric.buildService(FT_MobileWebService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        // webCenter is the service's private WebView, and its Android bridge receives ssoLogout.
        WebView webCenter = ReflectionHelpers.getField(service, "webCenter");

        ((FT_MobileWebService.WebAppInterface) shadowOf(webCenter).getJavascriptInterface("Android")).ssoLogout();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", prefs().getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
        assertEquals("Your session has expired. Please log back in.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ssoLogoutReceiverIsHeldOnceUntilDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ssoLink()).setup();
        // After two pause/resume rounds, the receiver must still hold one registration, not one
        // per resume.
        controller.pause().resume().pause().resume();
        // mReceivers is LocalBroadcastManager's map from each receiver to its list of registration
        // records.
        Map<BroadcastReceiver, List<?>> held = ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        assertEquals(1, held.get(controller.get().ssoLogoutReceiver).size());

        controller.pause().stop().destroy();
        // After destroy, the receiver has no entry in the map at all.
        assertFalse(held.containsKey(controller.get().ssoLogoutReceiver));
    }

    @Test
    public void appToAppExtrasSignIn() {
        Intent fromApp = start().putExtra("firstName", "Ada").putExtra("lastName", "Ng")
                .putExtra("email", "ada@example.com").putExtra("authenticationKey", "AK");
        // termsVersionId arrives as a String extra and is saved as the int 7.
        Robolectric.buildActivity(MainActivity.class, new Intent(fromApp).putExtra("termsVersionId", "7")).setup();

        assertEquals("Ada", prefs().getString(MainActivity.FIRST_NAME_PREF_KEY, null));
        assertEquals("AK", prefs().getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
        assertEquals(7, prefs().getInt(MainActivity.TERMS_VERSION_ID_PREF_KEY, 0));
    }

    @Test
    public void signOutAfterAnAppToAppStartHoldsAtResume() {
        Intent fromApp = start().putExtra("firstName", "Ada").putExtra("lastName", "Ng")
                .putExtra("email", "ada@example.com").putExtra("authenticationKey", "AK").putExtra("termsVersionId", "7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, fromApp).setup();
        // The page signs out after the extras were applied. The later resume must not apply the
        // launch intent's extras again.
        bridge(controller.get()).clearPreferences();
        controller.pause().resume();

        assertEquals("", prefs().getString(MainActivity.AUTHENTICATION_PREF_KEY, null));
    }

    @Test
    public void appToAppNonNumericTermsVersionSavesNothing() {
        Intent fromApp = start().putExtra("firstName", "Ada").putExtra("lastName", "Ng")
                .putExtra("email", "ada@example.com").putExtra("authenticationKey", "AK")
                .putExtra("termsVersionId", "v7");

        // A non-numeric termsVersionId makes setup throw. The parse error may be wrapped, so the
        // loop follows getCause() until it finds a NumberFormatException or the chain ends.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(MainActivity.class, fromApp).setup());
        Throwable cause = error;
        while (!(cause instanceof NumberFormatException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(String.valueOf(error), cause instanceof NumberFormatException);
        // first_name stays unset as well, so none of the extras is stored when the terms version
        // fails to parse.
        assertEquals(null, prefs().getString(MainActivity.FIRST_NAME_PREF_KEY, null));
    }
}
