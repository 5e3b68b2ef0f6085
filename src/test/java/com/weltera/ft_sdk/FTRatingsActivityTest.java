/*
 * Covers FTRatingsActivity, shown after a call, and the FTVideoReviewActivity it can open.
 * ratings() fills the shared FTGlobals before building the screen, because those values make up
 * the rating page URL. call() and follow() drive a page the way its script or its user would. Team
 * availability and network state arrive as FT_Event broadcasts, and the result of a child screen
 * is fed back with receiveResult.
 */
package com.weltera.ft_sdk;

import static com.weltera.ft_sdk.FTMainPanelViewTest.idle;
import static com.weltera.ft_sdk.FTMainPanelViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/** The rating page after a call, and the video review it can open. */
@RunWith(RobolectricTestRunner.class)
public class FTRatingsActivityTest {
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The values set here appear in the rating URL, as company_code=pop and note_id=11 in the
     * first test.
     */
    private FTRatingsActivity ratings(Intent intent) {
        FTGlobals.getInstanceDC().mainUrl = standIns.bank.url();
        FTGlobals.getInstanceDC().companyCode = "pop";
        FTGlobals.getInstanceDC().chatNoteID = "11";
        return Robolectric.buildActivity(FTRatingsActivity.class, intent).setup().get();
    }

    /**
     * A null arg picks the no-argument overload. Any other value is passed as one String, so the
     * named bridge method must take exactly one String parameter.
     */
    private static void call(WebView page, String method, String arg) {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        if (arg == null) {
            ReflectionHelpers.callInstanceMethod(bridge, method);
        } else {
            ReflectionHelpers.callInstanceMethod(bridge, method, ClassParameter.from(String.class, arg));
        }
    }

    /** The user follows a link on the page: the page's own server loads in place, others open outside. */
    private static void follow(WebView page, String url) {
        // The proxy answers every WebResourceRequest method with the parsed Uri. Methods such as
        // isForMainFrame return other types and would throw, so this only works while the client
        // reads getUrl alone.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The return value is ignored; the test checks what loaded in the page or which activity
        // was started instead.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
    }

    @Test
    public void ratingPageFromTheGlobalsAndBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is built by MainActivity.showRatingsActivity, so the test checks the one the
        // app really sends.
        main.showRatingsActivity("5");
        FTRatingsActivity ratings = ratings(shadowOf(main).getNextStartedActivity());
        WebView page = ratings.findViewById(R.id.ratings_web_view);
        assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile_rating&app_api_version=3"
                + "&company_code=pop&device_type_id=1&note_id=11", shadowOf(page).getLastLoadedUrl());
        // Back with no call chosen finishes the screen with RATINGS_RESULT_CODE_NO_CALL.
        ratings.findViewById(R.id.backButton).performClick();
        assertTrue(ratings.isFinishing());
        assertEquals(FTRatingsActivity.RATINGS_RESULT_CODE_NO_CALL, shadowOf(ratings).getResultCode());
    }

    @Test
    public void footerStartButtonFollowsTeamAvailability() throws Exception {
        FTRatingsActivity ratings = ratings(new Intent(RuntimeEnvironment.getApplication(), FTRatingsActivity.class)
                .putExtra("displayFooter", true).putExtra("toGroup", "5"));
        Button start = ratings.findViewById(R.id.ratingsFooterStartButton);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ratings);
        // A count of 0 for group "5", the toGroup extra, switches the footer to the no-support
        // text. A click then leaves the screen open.
        FT_Event.postGroupsAvailableEvent(broadcasts, new JSONObject("{\"5\":{\"count\":0}}"));
        idle();
        assertEquals(ratings.getString(R.string.start_video_button_text_no_support), start.getText().toString());
        start.performClick();
        assertTrue(!ratings.isFinishing());
        // When the count for the same group rises to 2, the normal text returns and a click sets
        // RATINGS_RESULT_CODE_CALL.
        FT_Event.postGroupsAvailableEvent(broadcasts, new JSONObject("{\"5\":{\"count\":2}}"));
        idle();
        assertEquals(ratings.getString(R.string.start_video_button_text), start.getText().toString());
        start.performClick();
        assertEquals(FTRatingsActivity.RATINGS_RESULT_CODE_CALL, shadowOf(ratings).getResultCode());
    }

    @Test
    public void videoReviewIsRecordedAndUploadedForTheRating() throws Exception {
        // The upload goes to the bank server, where the file can be looked up afterwards by its
        // rating id.
        FTGlobals.getInstanceDC().uploadFileUrl = standIns.bank.url() + "financial_town/index.php?action=upload_video_review";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera is registered at index 0 before the review screen is built.
        ShadowCamera.addCameraInfo(0, front);
        FTRatingsActivity ratings = ratings(new Intent(RuntimeEnvironment.getApplication(), FTRatingsActivity.class));
        // The rating_id "77" given here is the key later passed to standIns.bank.file, which ties
        // the uploaded video to this rating.
        call(ratings.findViewById(R.id.ratings_web_view), "showVideoReview", "{\"rating_id\":\"77\"}");
        Intent started = shadowOf(ratings).getNextStartedActivity();
        FTVideoReviewActivity review = Robolectric.buildActivity(FTVideoReviewActivity.class, started).setup().get();
        WebView terms = review.findViewById(R.id.videoReviewTermsWebview);
        assertEquals(standIns.bank.url() + "financial_town/?view_type=page&action=mobile_video_review_terms"
                + "&company_code=pop&device_type_id=1", shadowOf(terms).getLastLoadedUrl());

        // The terms page bridge reveals the close button. Clicking it asks the page to hide the
        // terms through hide_terms_and_conditions().
        call(terms, "showHideTermsButton", null);
        idle();
        assertTrue(review.findViewById(R.id.videoReviewCloseTermsButton).isShown());
        review.findViewById(R.id.videoReviewCloseTermsButton).performClick();
        assertEquals("hide_terms_and_conditions();", shadowOf(terms).getLastEvaluatedJavascript());

        call(terms, "continueToVideoReview", null);
        idle();
        // After recording is started and stopped, waitFor holds the test until the screen
        // finishes, so the result code and the stored file are checked only after the upload.
        review.findViewById(R.id.videoRecordButton).performClick();
        review.findViewById(R.id.videoStopButton).performClick();
        waitFor(review::isFinishing);
        assertEquals(FTVideoReviewActivity.VIDEO_VIEW_RESULT_CODE, shadowOf(review).getResultCode());
        assertTrue(standIns.bank.file("77") != null);

        // Feeding VIDEO_VIEW_RESULT_CODE back to the ratings screen closes it as well.
        shadowOf(ratings).receiveResult(started, FTVideoReviewActivity.VIDEO_VIEW_RESULT_CODE, null);
        assertTrue(ratings.isFinishing());
    }

    @Test
    public void linksToOtherSitesOpenOutsideThePagesWithTheBridge() {
        FTRatingsActivity ratings = ratings(new Intent(RuntimeEnvironment.getApplication(), FTRatingsActivity.class));
        FTVideoReviewActivity review = Robolectric.buildActivity(FTVideoReviewActivity.class).setup().get();
        // Both pages get the same pair of links, so the same link rule is checked on the ratings
        // page and the review terms page.
        WebView[] pages = {ratings.findViewById(R.id.ratings_web_view), review.findViewById(R.id.videoReviewTermsWebview)};
        for (WebView page : pages) {
            // An address on the bank server loads in place. The outside address leaves the last
            // loaded URL unchanged and instead starts an ACTION_VIEW intent from the page's
            // activity.
            String own = standIns.bank.url() + "financial_town/?view_type=page&action=mobile_rating&note_id=12";
            follow(page, own);
            assertEquals(own, shadowOf(page).getLastLoadedUrl());
            follow(page, "https://example.org/help");
            assertEquals(own, shadowOf(page).getLastLoadedUrl());
        }
        // Each screen started exactly one outside intent, which is read here once per screen.
        assertEquals("https://example.org/help", shadowOf(ratings).getNextStartedActivity().getDataString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(review).getNextStartedActivity().getAction());
    }

    @Test
    public void networkLossAndTeamsAreFollowedAfterTheUserComesBack() throws Exception {
        ActivityController<FTRatingsActivity> ratings = Robolectric.buildActivity(FTRatingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FTRatingsActivity.class).putExtra("displayFooter", true).putExtra("toGroup", "5"));
        ActivityController<FTVideoReviewActivity> review = Robolectric.buildActivity(FTVideoReviewActivity.class);
        for (ActivityController<?> screen : new ActivityController<?>[] {ratings, review}) {
            // Each screen is stopped and restarted before the broadcasts, so its receivers must
            // work after a restart and not only after the first start.
            screen.setup().pause().stop();
            screen.restart().start().resume();
        }
        // The application context is used for the manager, because LocalBroadcastManager keeps one
        // instance per application and both screens register with it.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        FT_Event.postGroupsAvailableEvent(broadcasts, new JSONObject("{\"5\":{\"count\":0}}"));
        FT_Event.postNetworkDetection(broadcasts, false, "none");
        idle();
        assertEquals(ratings.get().getString(R.string.start_video_button_text_no_support),
                ((Button) ratings.get().findViewById(R.id.ratingsFooterStartButton)).getText().toString());
        // noInternetDialog is read by reflection from each screen, so the field must keep that
        // name in both activities.
        assertTrue(((Dialog) ReflectionHelpers.getField(ratings.get(), "noInternetDialog")).isShowing());
        assertTrue(((Dialog) ReflectionHelpers.getField(review.get(), "noInternetDialog")).isShowing());
    }

    @Test
    public void skipLeavesTheReview() {
        FTVideoReviewActivity review = Robolectric.buildActivity(FTVideoReviewActivity.class).setup().get();
        // The review is built without an intent, and skip alone is enough to finish it.
        review.findViewById(R.id.videoReviewSkipReviewButton).performClick();
        assertTrue(review.isFinishing());
    }
}
