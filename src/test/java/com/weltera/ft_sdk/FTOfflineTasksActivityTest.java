/*
 * Exercises offline tasks in two ways. The first starts FTVideoActivity directly with a task JSON
 * through FTMainPanelViewTest.startCall. The second goes through FTOfflineTasksActivity, whose web
 * page bridge opens the video screen. Views and WebViews are inspected through Robolectric
 * shadows, and the video screen's private webView is read by reflection. Tests that put an
 * authentication key into the shared FTGlobals instance reset it in a finally block, so the key
 * does not leak into later tests.
 */
package com.weltera.ft_sdk;

import static com.weltera.ft_sdk.FTMainPanelViewTest.idle;
import static com.weltera.ft_sdk.FTMainPanelViewTest.startCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.bankon.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Offline tasks, from the app's page and from the SDK's tasks screen. */
@RunWith(RobolectricTestRunner.class)
public class FTOfflineTasksActivityTest {
    /**
     * Its 7 and 42 reappear in the chat URL as offline_person_flow_id and offline_note_id, which
     * is how the tests tell that the task reached the page.
     */
    static final String TASK = "{\"person_flow_id\":7,\"note_id\":42}";

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The field name "webView" must match the private field in FTVideoActivity, or every lookup
     * through this helper fails at run time.
     */
    private static WebView signal(FTVideoActivity call) {
        return ReflectionHelpers.getField(call, "webView");
    }

    @Test
    public void offlineTaskShowsOnlyThePanelThenStartVideoOrBack() {
        // A task call opens in offline mode, with the offline bar and the page shown and the video
        // layout hidden.
        FTVideoActivity task = startCall(TASK);
        assertTrue(shadowOf(signal(task)).getLastLoadedUrl().contains("&offline=1&offline_person_flow_id=7&offline_note_id=42"));
        assertTrue(task.findViewById(R.id.main_panel_offline_bar).isShown());
        assertTrue(signal(task).isShown());
        assertFalse(task.findViewById(R.id.main_video_layout).isShown());
        // Back finishes the screen with OFFLINE_CONNECTION_SUCCESS, which the caller reads as its
        // result.
        task.findViewById(R.id.task_back_button).performClick();
        idle();
        assertTrue(task.isFinishing());
        assertEquals(FTVideoActivity.OFFLINE_CONNECTION_SUCCESS, shadowOf(task).getResultCode());

        // A second call is started because the first one is already finishing.
        task = startCall(TASK);
        task.findViewById(R.id.start_button).performClick();
        idle();
        // Start keeps the screen open and asks the page to leave offline view through
        // disableOfflineViewMode(), after which the offline bar is hidden.
        assertEquals("disableOfflineViewMode();", shadowOf(signal(task)).getLastEvaluatedJavascript());
        assertFalse(task.findViewById(R.id.main_panel_offline_bar).isShown());
        assertFalse(task.isFinishing());
    }

    @Test
    public void completedTasksShowTheHeaderThenClose() {
        FTVideoActivity task = startCall(TASK);
        // The bridge is fetched under the name "Android", the name it was registered with, and
        // called directly as the page's script would.
        FTSignalJavaScriptHandler js = (FTSignalJavaScriptHandler) shadowOf(signal(task)).getJavascriptInterface("Android");
        js.showFlowTasksCompleted(true);
        idle();
        // With true, the header reads "Cancelled" and the screen stays open until the delay
        // passes.
        assertEquals("Cancelled", ((TextView) task.findViewById(R.id.task_name)).getText().toString());
        assertFalse(task.isFinishing());
        // Advancing the main looper by five seconds fires the delayed close without real waiting,
        // and the close then sets OFFLINE_CONNECTION_SUCCESS.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(task.isFinishing());
        assertEquals(FTVideoActivity.OFFLINE_CONNECTION_SUCCESS, shadowOf(task).getResultCode());
    }

    @Test
    public void tasksScreenNeedsAKey() {
        // With the key cleared, setup finishes the screen at once and shows a toast beginning "You
        // must be authenticated".
        FTGlobals.getInstanceDC().authenticationKey = "";
        Activity screen = Robolectric.buildActivity(FTOfflineTasksActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must be authenticated"));
    }

    @Test
    public void tasksScreenStartsAnOfflineTaskThenRatings() {
        // These globals make up the page URL: mainUrl as its base, plus company_code=pop and
        // authentication_key=key1 in the assertion below.
        FTGlobals.getInstanceDC().mainUrl = standIns.bank.url();
        FTGlobals.getInstanceDC().companyCode = "pop";
        FTGlobals.getInstanceDC().authenticationKey = "key1";
        try {
            Intent caller = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FTOfflineTasksActivity.class)
                    .putExtra("first_name", "Ann").putExtra("last_name", "Lee").putExtra("email", "ann@x.org");
            FTOfflineTasksActivity screen = Robolectric.buildActivity(FTOfflineTasksActivity.class, caller).setup().get();
            WebView page = screen.findViewById(R.id.offline_tasks_web_view);
            assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile_offline_tasks&company_code=pop"
                    + "&authentication_key=key1&device_type_id=1", shadowOf(page).getLastLoadedUrl());
            // showOfflineVideoPage gets the same 7 and 42 as TASK, so the video screen it starts
            // must load the same offline parameters as a direct task call.
            ReflectionHelpers.callInstanceMethod(shadowOf(page).getJavascriptInterface("Android"), "showOfflineVideoPage",
                    ReflectionHelpers.ClassParameter.from(int.class, 7), ReflectionHelpers.ClassParameter.from(int.class, 42));
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Camera and microphone are granted before the video screen is built from the captured
            // intent.
            shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
            FTVideoActivity task = Robolectric.buildActivity(FTVideoActivity.class, started).setup().get();
            assertTrue(task.findViewById(R.id.main_panel_offline_bar).isShown());
            assertTrue(shadowOf(signal(task)).getLastLoadedUrl().contains("&offline=1&offline_person_flow_id=7&offline_note_id=42"));

            // The video screen's result is fed back by hand with toGroup "5". The tasks screen
            // then starts FTRatingsActivity and passes toGroup on unchanged.
            shadowOf(screen).receiveResult(started, 1, new Intent().putExtra("toGroup", "5"));
            Intent ratings = shadowOf(screen).getNextStartedActivity();
            assertEquals(FTRatingsActivity.class.getName(), ratings.getComponent().getClassName());
            assertEquals("5", ratings.getStringExtra("toGroup"));
        } finally {
            FTGlobals.getInstanceDC().authenticationKey = "";
        }
    }

    @Test
    public void backFromATaskATasksReportReloadsTheList() {
        FTGlobals.getInstanceDC().authenticationKey = "key1";
        try {
            ActivityController<FTOfflineTasksActivity> screen = Robolectric.buildActivity(FTOfflineTasksActivity.class).setup();
            screen.pause().stop();                  // a task in front
            screen.restart().start().resume();      // the task ended
            // The broadcast is posted only after resume, so the screen must be listening again
            // after a restart. It answers by evaluating getAllUserTasks() on its page.
            FT_Event.postOfflineFlowTasksAvailableEvent(LocalBroadcastManager.getInstance(screen.get()), "[]");
            idle();
            WebView page = screen.get().findViewById(R.id.offline_tasks_web_view);
            assertEquals("getAllUserTasks();", shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            FTGlobals.getInstanceDC().authenticationKey = "";
        }
    }
}
