/*
 * Robolectric tests of the app-review prompt: each test starts the app through Launch, sends a
 * company setting turning reviews on or off and loads the web-center page as the first launch,
 * then counts later launches by restarting the web service with rising start ids. After each one
 * it looks for a showing dialog in the "app_review" fragment. The prompt is expected on launches
 * 4, 8 and 12 and never more than three times, whether the app was installed this year or an
 * earlier one, and the rate button is expected to open a market URL.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The review prompt on every 4th time the web service comes up, at most 3 a year. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void fourthLaunchPromptsAndRateOpensTheStorePage() {
        // Launches 1 to 3 must show no prompt.
        Launch app = launchWithReviews(1);
        for (int i = 2; i <= 3; i++) {
            relaunch(app, i);
        }
        assertNull(prompt(app));

        relaunch(app, 4);
        // The positive button is the rate choice; idling lets the store activity start.
        prompt(app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("market://details?id=com.popinmobile.PopIn",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void atMostThreePromptsInTheYearOfInstall() {
        // Installed now, so every launch falls in the year of install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
        // Of 20 launches, 4, 8, 12, 16 and 20 are multiples of 4, but only three prompts may show.
        assertEquals(Arrays.asList(4, 8, 12), promptsOver(launchWithReviews(1), 20));
    }

    @Test
    public void atMostThreePromptsInAYearAfterAnInstallInAnEarlierYear() {
        // Installed 400 days ago, so the install lies in an earlier year.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime
                = System.currentTimeMillis() - Duration.ofDays(400).toMillis();
        // 30 launches hold seven multiples of 4, still capped at three prompts.
        assertEquals(Arrays.asList(4, 8, 12), promptsOver(launchWithReviews(1), 30));
    }

    @Test
    public void noPromptWhenTheCompanyDisablesReviews() {
        // Launches 4 and 8 would prompt if reviews were enabled.
        assertEquals(Collections.emptyList(), promptsOver(launchWithReviews(0), 8));
    }

    /** The launches (1 = the first) on which the prompt showed; each prompt is cancelled. */
    private static List<Integer> promptsOver(Launch app, int launches) {
        List<Integer> prompts = new ArrayList<>();
        // Starts at 2, as launchWithReviews counts as launch 1.
        for (int i = 2; i <= launches; i++) {
            relaunch(app, i);
            AlertDialog prompt = prompt(app);
            if (prompt != null) {
                prompts.add(i);
                // Cancelled so that a later launch only finds a new prompt.
                prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                Launch.idle();
            }
        }
        return prompts;
    }

    /** Starts the app, the company setting comes, the web-center page loads: the first launch. */
    private static Launch launchWithReviews(int enabled) {
        Launch app = Launch.start();
        // enabled goes straight into the JSON as the number 1 or 0.
        app.webCenterBridge.setCompanySettings("{\"enable_app_reviews\":" + enabled + "}");
        app.webCenterLoaded();
        // Runs the main looper's posts due within the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return app;
    }

    /** The web service started again once its page is up: it reports itself available. */
    private static void relaunch(Launch app, int startId) {
        app.serviceController.startCommand(0, startId);
        Launch.idle();
    }

    private static AlertDialog prompt(Launch app) {
        DialogFragment fragment = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("app_review");
        // Null when the fragment is missing or its dialog is gone or hidden, so a cancelled prompt
        // is not counted again.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }
}
