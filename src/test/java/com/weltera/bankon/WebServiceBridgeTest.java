/*
 * Checks the calls the web-center WebView in FT_MobileWebService makes on its Android bridge, and
 * how MainActivity passes them on. Each test starts the app through Launch, invokes a bridge
 * method, idles the main looper, and then reads the page's last evaluated script or MainActivity's
 * state. Further tests cover company settings surviving a restart, the update dialogs, the
 * active-call dialog, network loss and return, a company switch, and what the service releases on
 * destroy.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.weltera.ft_sdk.FTGlobals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;


/** Each bridge method of the web-center page reaching its receiver in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceBridgeTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void groupsReachThePageAndSupportAvailability() {
        Launch app = Launch.start();
        // support has count 2 and loans has count 0, so only support is available. It is also
        // found by its person_group_id 7.
        app.webCenterBridge.groupsAvailable("{\"support\":{\"person_group_id\":\"7\",\"count\":2},\"loans\":{\"person_group_id\":\"9\",\"count\":0}}");
        Launch.idle();

        assertTrue(app.pageScript().startsWith("sortGroupsToDisplay({"));
        assertTrue(app.pageScript().contains("\"loans\""));
        assertTrue(app.activity.isSupportAvailableForGroup("support"));
        assertFalse(app.activity.isSupportAvailableForGroup("loans"));
        assertTrue(app.activity.isSupportAvailableForGroup("7"));
    }

    @Test
    public void newerApiLevelShowsTheUpdateAppDialog() {
        Launch app = Launch.start();
        // API version 3 leaves updateAppDialog unset, while 4 creates and shows it.
        app.webCenterBridge.appAPIVersion(3);
        Launch.idle();
        assertNull(app.activity.updateAppDialog);

        app.webCenterBridge.appAPIVersion(4);
        Launch.idle();
        assertTrue(app.activity.updateAppDialog.isShowing());
    }

    @Test
    public void companySettingsAreSavedSentToThePageAndRestoredOnTheNextStart() throws Exception {
        Launch app = Launch.start();
        app.webCenterBridge.setCompanySettings("{\"service_provider_sso_enabled\":\"1\",\"company_name\":\"Credit Union\",\"task_share\":0}");
        Launch.idle();
        String script = app.pageScript();
        assertTrue(script.startsWith("updateCompanySettings({"));
        // Takes the text between the first ( and the last ), then drops the ( to get the JSON
        // argument. service_provider_sso_enabled arrives as the string 1 and reaches the page as
        // the boolean true.
        JSONObject sent = new JSONObject(script.substring(script.indexOf('('), script.lastIndexOf(')')).substring(1));
        assertTrue(sent.getBoolean("service_provider_sso_enabled"));
        assertEquals("Credit Union", sent.getString("company_name"));

        // The same settings again change nothing: no event to the page
        app.page.evaluateJavascript("marker", null);
        app.webCenterBridge.setCompanySettings("{\"service_provider_sso_enabled\":\"1\",\"task_share\":0}");
        Launch.idle();
        assertEquals("marker", app.pageScript());

        // Finishing the activity and destroying the service before the next Launch shows the
        // settings were saved. They are read back on start into both FTGlobals and getPreferences'
        // company_settings.
        app.activity.finish();
        app.serviceController.destroy();
        Launch next = Launch.start();
        assertTrue(FTGlobals.getInstanceDC().service_provider_sso_enabled);
        assertTrue(new JSONObject(next.bridge.getPreferences()).getString("company_settings").contains("Credit Union"));
    }

    @Test
    public void oldChromeShowsTheUpdateWebViewDialog() {
        Launch app = Launch.start();
        assertNull(app.activity.updateWebViewDialog);

        // A Chrome 40 user agent is set, and FTGlobals' cached instance is cleared so the next
        // start builds a new one.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 4.4) Chrome/40.0.2214.89 Mobile Safari/537.36");
        ReflectionHelpers.setStaticField(FTGlobals.class, "instance", null);
        Launch old = new Launch();
        assertTrue(old.activity.updateWebViewDialog.isShowing());
    }

    @Test
    public void offlineTasksAndWebSocketStateReachThePage() {
        Launch app = Launch.start();
        // The task array reaches the page unchanged.
        app.webCenterBridge.offlineFlowTasksAvailable("[{\"person_flow_id\":3,\"note_id\":4}]");
        Launch.idle();
        assertEquals("updateOfflineFlowTasks([{\"person_flow_id\":3,\"note_id\":4}]);", app.pageScript());

        app.webCenterBridge.mobileWebSocketsUnavailable();
        Launch.idle();
        assertEquals("webSocketsUnavailable();", app.pageScript());
        app.webCenterBridge.mobileWebSocketsAvailable();
        Launch.idle();
        assertEquals("webSocketsAvailable();", app.pageScript());
    }

    @Test
    public void activeCallShowsTheDialogWhoseHangUpEndsTheCall() {
        Launch app = Launch.start();
        // Signs in and marks a video chat active, so the next call request shows a dialog instead
        // of starting FTVideoActivity.
        app.bridge.savePreferences("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"authentication_key\":\"k1\",\"terms_version_id\":2}");
        app.webCenterBridge.setVideoChatActiveFlag(true);
        Launch.idle();

        app.bridge.showVideoPage("{\"to_group\":\"7\"}");
        Launch.idle();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks the web center to end the active call through
        // end_user_active_call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(shadowOf(app.webCenter).getLastEvaluatedJavascript().startsWith("end_user_active_call('"));

        // The web center reports the call ended: the next call starts
        app.webCenterBridge.endUserActiveCallHandler("{\"successful_end\":true}");
        Launch.idle();
        app.bridge.showVideoPage("{\"to_group\":\"7\"}");
        Launch.idle();
        assertEquals("com.weltera.ft_sdk.FTVideoActivity",
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkLossShowsTheMessageAndItsReturnReloadsThePage() {
        Launch app = Launch.start();
        ConnectivityManager cm = app.service.getSystemService(ConnectivityManager.class);
        // The first callback the service registered with ConnectivityManager. The test calls it
        // with null networks.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        callback.onLost(null);
        Launch.idle();
        assertTrue(app.pageScript().startsWith("displaySystemMessage('Sorry, no internet"));

        // Counts reloads before onAvailable, so exactly one more is expected afterwards.
        int reloads = shadowOf(app.page).getReloadInvocations();
        callback.onAvailable(null);
        Launch.idle();
        assertEquals(reloads + 1, shadowOf(app.page).getReloadInvocations());
    }

    @Test
    public void refreshForANewCompanyReloadsTheWebCenter() {
        Launch app = Launch.start();
        app.webCenterBridge.setSessionID("s1");
        assertEquals("s1", app.bridge.getSessionID());

        // The company code is stored lowercased, so CFCU becomes cfcu, and the web center loads
        // the mobile action for it with the given key k2.
        app.bridge.restartFTMobileWebService("CFCU", "k2");
        Launch.idle();
        assertEquals("cfcu", app.activity.companyCode);
        assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile&company_code=cfcu&device_type_id=1&sdk_version=1.1.52&authentication_key=k2",
                shadowOf(app.webCenter).getLastLoadedUrl());

        // An authentication then reloads the new company's page
        app.webCenterBridge.setAuthenticationPayload("{\"authentication_key\":\"k3\",\"success\":true}");
        Launch.idle();
        assertTrue(shadowOf(app.webCenter).getLastLoadedUrl().contains("company_code=cfcu&device_type_id=1&sdk_version=1.1.52&authentication_key=k3"));
    }

    @Test
    public void destroyedServiceLeavesNoNetworkCallbackPollingOrWebView() {
        Launch app = Launch.start();
        // Destroy must unregister the network callback, leave postServiceReadyTimerHandler with
        // nothing pending, and destroy webCenter.
        app.serviceController.destroy();
        assertTrue(shadowOf(app.service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertFalse((boolean) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(app.service, "postServiceReadyTimerHandler"), "hasMessagesOrCallbacks"));
        assertTrue(shadowOf(app.webCenter).wasDestroyCalled());
    }
}
