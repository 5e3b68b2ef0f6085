/*
 * Tests MainActivity's start-up: which page and service it starts, and how a saved member leads to
 * the signed-in page and a startup server check whose answer is stored and sent again on the next
 * start. It also covers the hidden server switch, where three taps and a password open a server
 * list built from startup data. @Before clears the static serverList so startup data from an
 * earlier test cannot fill the list. Requests sent from background tasks are polled for with await
 * and awaitPref.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.weltera.ft_sdk.FT_MobileWebService;
import com.weltera.ft_sdk.Server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Before
    public void noStartupDataYet() {
        ReflectionHelpers.setStaticField(MainActivity.class, "serverList", null);
    }

    @Test
    public void startLoadsOwnPageAndStartsWebServiceWithConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView page = activity.findViewById(R.id.mainWebView);
        // With no member saved, the app loads its own main.html asset.
        assertEquals("file:///android_asset/main.html", shadowOf(page).getLastLoadedUrl());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FT_MobileWebService.class.getName(), service.getComponent().getClassName());
        // The service intent carries the company code "pop".
        assertEquals("pop", service.getStringExtra("companyCode"));
    }

    @Test
    public void savedMemberAndServerModeGiveTheSignedInPageAndTheServerCheck() throws Exception {
        // The prefs are committed before Launch.start, so MainActivity finds the member when it is
        // created.
        prefs().edit().putString(MainActivity.FIRST_NAME_PREF_KEY, "Ann").putString(MainActivity.LAST_NAME_PREF_KEY, "Lee")
                .putString(MainActivity.EMAIL_PREF_KEY, "ann@example.com").commit();
        Launch app = Launch.start();

        assertEquals("file:///android_asset/video_chat.html", shadowOf(app.page).getLastLoadedUrl());
        assertEquals("pop_notifications", app.activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("pop_notifications").getId());
        assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile&company_code=pop&device_type_id=1&sdk_version=1.1.52",
                shadowOf(app.webCenter).getLastLoadedUrl());
        // The server's answer is kept and sent with the next start's check
        String kept = awaitPref("lastStartUpServerCheck");
        // An empty value would mean the server's answer never reached prefs within awaitPref's 10
        // s.
        assertFalse(kept.isEmpty());
        // A second start without Launch.start's reset. It must send a second startUpServerCheck
        // that carries the stored answer.
        new Launch();
        BankServer.Request next = await("startUpServerCheck", 2);
        assertEquals(kept, next.params.get("lastStartUpServerCheck"));
    }

    @Test
    public void threeTapsAndThePasswordOpenTheServerListFromTheStartupData() throws Exception {
        Launch app = Launch.start();
        // Of the three servers, "bad" has no ft_main_url or webrtclb_domain, and the list shows
        // only two. They are given as zed, qa and listed as qa, Zed.
        app.activity.processJSON(new JSONObject("{\"success\":true,\"action\":\"getStartupData\",\"servers\":{"
                + "\"zed\":{\"name\":\"Zed\",\"ft_main_url\":\"http://zed/\",\"webrtclb_domain\":\"https://zedlb\"},"
                + "\"qa\":{\"name\":\"qa\",\"ft_main_url\":\"http://qa/\",\"webrtclb_domain\":\"https://qalb\"},"
                + "\"bad\":{\"name\":\"Bad\"}}}"));

        AlertDialog servers = enterPassword(app, "test");
        ListAdapter list = servers.getListView().getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("qa", ((Server) list.getItem(0)).name);
        assertEquals("Zed", ((Server) list.getItem(1)).name);

        // Choosing item 1 (Zed) sets the server mode name, sets baseURL to its main URL plus
        // financial_town/, and saves both URLs to prefs.
        shadowOf(servers).clickOnItem(1);
        assertEquals("Zed", app.bridge.getServerMode());
        assertEquals("http://zed/financial_town/", app.activity.baseURL);
        assertEquals("http://zed/", prefs().getString(MainActivity.SERVER_MODE_MAIN_URL, ""));
        assertEquals("https://zedlb", prefs().getString(MainActivity.SERVER_MODE_LOADBALANCER_URL, ""));
    }

    @Test
    public void withoutStartupDataTheListHoldsTheDefaultServer() {
        Launch app = Launch.start();
        ListAdapter list = enterPassword(app, "test").getListView().getAdapter();
        assertEquals(1, list.getCount());
        // With serverList cleared, POP_MODE is the only entry.
        assertEquals(MainActivity.POP_MODE, list.getItem(0));
    }

    @Test
    public void wrongPasswordOrSlowTapsOpenNoServerList() {
        Launch app = Launch.start();
        AlertDialog prompt = enterPassword(app, "guess");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and dismisses the prompt.
        assertFalse(prompt.isShowing());

        app.bridge.changeModeRequest();
        app.bridge.changeModeRequest();
        // Two taps, a 4 s gap, then a third tap must not open a new prompt, so the latest dialog
        // is still the dismissed one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        app.bridge.changeModeRequest();
        Launch.idle();
        assertSame(prompt, ShadowAlertDialog.getLatestDialog());
    }

    /** Three taps on the version, the password typed and OK pressed: the dialog shown next. */
    private static AlertDialog enterPassword(Launch app, String password) {
        for (int i = 0; i < 3; i++) {
            app.bridge.changeModeRequest();
        }
        // The prompt only appears once the main looper has run the work posted by the taps.
        Launch.idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextHiddenPasswd)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // After OK, this is the server list when the password was right, or still the prompt when
        // it was wrong.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String awaitPref(String key) throws InterruptedException {
        // Waits up to 200 × 50 ms, about 10 s, and returns "" if the key was never set.
        for (int i = 0; i < 200 && prefs().getString(key, "").isEmpty(); i++) {
            Thread.sleep(50);
        }
        return prefs().getString(key, "");
    }

    /** The n-th request with this action, waited for (the app sends it from a background task). */
    private BankServer.Request await(String action, int n) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Once at least n requests with this action have been seen, the latest one is
            // returned, which can be later than the n-th. It gives up after about 10 s.
            long count = standIns.bank.requests().stream().filter(r -> action.equals(r.action())).count();
            if (count >= n) {
                return standIns.bank.last(action);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request " + action + " #" + n);
    }
}
