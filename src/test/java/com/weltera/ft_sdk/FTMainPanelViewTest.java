/*
 * Tests drive the in-call task panels of FTVideoActivity by calling its signal page's bridge
 * (FTSignalJavaScriptHandler) as the page would. They then tap the panel views and check the
 * scripts sent back to the signal WebView, the uploads a local HTTP server receives, and the
 * toasts and dialogs shown. startCall launches MainActivity, asks its bridge for a call and builds
 * FTVideoActivity from the intent it starts. start() then fetches the signal bridge and sets note
 * id "11", which is why expected scripts pass 11. Uploads and downloads run off the main thread,
 * so waitFor polls while pumping the main looper. Servers are either the rule's bank server or a
 * per-test com.sun HttpServer with a scripted handler.
 */
package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.sun.net.httpserver.HttpServer;
import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;
import com.weltera.ft_sdk.panel.FTTextEntryView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.BankServer;

/** The in-call task panels the signal page opens through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class FTMainPanelViewTest {
    /**
     * Task template whose %d is the document_kind_id. Tests use kind 1 for a document photo, 2 for
     * the front of a check and 3 for its back, as the overlay asserts show.
     */
    static final String DOC = "{\"task_id\":3,\"document_kind_id\":%d,\"document_id\":9,\"document_kind\":\"License\","
            + "\"person_flow_name\":\"\",\"flow_name\":\"Open account\",\"task_name\":\"ID\"}";
    /**
     * Appended to a server's base URL to form the chunk upload address given to setPostImageURL.
     */
    static final String UPLOAD = "financial_town/index.php?view_type=jsonp&action=document&document_action=upload_document_chunk";
    /**
     * The name under which a camera photo arrives at the bank server; tests poll for it to know an
     * upload finished.
     */
    static final String PHOTO = "ft_button_document.jpg";

    /**
     * The rule gets the bytes of the three-page PDF from pdf(); the terms test expects three pages
     * from the rule's pdfUrl().
     */
    @Rule
    public final StandIns standIns = new StandIns(Collections.emptyMap(), Collections.emptyMap(), pdf());

    /**
     * Static and only ever incremented, so every camera that takePhoto adds to the CameraManager
     * gets a new id, including when a test takes two photos.
     */
    private static int cameraIds = 0;
    private FTVideoActivity call;
    private WebView signal;
    private FTSignalJavaScriptHandler js;

    /**
     * Builds three blank pages with PDFBox and saves them to memory. IOException is rethrown
     * unchecked so this can run inside the rule's field initializer.
     */
    private static byte[] pdf() {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page asks for a call (or an offline task): MainActivity starts FTVideoActivity. */
    static FTVideoActivity startCall(String offlineTask) {
        // Granted before the activity starts, so the call's camera and microphone permission
        // checks pass without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = main.findViewById(com.weltera.bankon.R.id.mainWebView);
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        // A non-null task opens an offline task page; otherwise a call to group 5 is requested.
        if (offlineTask != null) {
            bridge.showOfflineVideoPage(offlineTask);
        } else {
            bridge.showVideoPage("{\"to_group\":\"5\"}");
        }
        idle();
        // Building from the started intent gives FTVideoActivity the extras MainActivity put in
        // it.
        return Robolectric.buildActivity(FTVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * At most 200 rounds of a 25 ms sleep plus a looper idle, roughly 5 s. Background work that
     * posts to the main looper only runs during idle(), and the final assert fails the test on
     * timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String serverUrl) {
        call = startCall(null);
        // The signal WebView is a private field read by reflection; its "Android" interface is the
        // bridge the tests call.
        signal = ReflectionHelpers.getField(call, "webView");
        js = (FTSignalJavaScriptHandler) shadowOf(signal).getJavascriptInterface("Android");
        js.setVideoChatNoteID("11");
        js.setPostImageURL(serverUrl + UPLOAD, "11");
    }

    /**
     * Returns only the most recent script, so asserts compare the last thing sent to the signal
     * page.
     */
    private String script() {
        return shadowOf(signal).getLastEvaluatedJavascript();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, which tells which
     * panel is on screen.
     */
    private boolean shown(int id) {
        return call.findViewById(id).isShown();
    }

    /**
     * Keeps only POSTs from everything the bank server recorded, so upload and cancel requests can
     * be counted and indexed.
     */
    private List<BankServer.Request> posts() {
        return standIns.bank.requests().stream().filter(r -> r.method.equals("POST")).collect(Collectors.toList());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Document task -> upload button -> camera -> photo -> accept. */
    private void takePhoto(int kind) {
        ((Map<String, Point>) ReflectionHelpers.getStaticField(ShadowBitmapFactory.class, "widthAndHeightMap"))
                .put("", new Point(1600, 1200)); // the size of the camera's photo
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        js.androidStartDocument(String.format(DOC, kind));
        idle();
        call.findViewById(R.id.upload_button).performClick();
        idle();
        CameraManager manager = call.getSystemService(CameraManager.class);
        // Adds a back camera and then a front camera, both to the camera2 manager and to the
        // legacy Camera shadow. back=1 gives legacy index 0 facing back, and back=0 gives index 1
        // facing front. They are added after the camera view opens, and idle() lets it pick one
        // up.
        for (int back = 1; back >= 0; back--) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                    back == 1 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(manager).addCamera(String.valueOf(cameraIds++), characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = back == 1 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1 - back, info);
        }
        idle();
        // Capture then accept; the upload starts in the background, and takePhoto returns without
        // waiting for it.
        call.findViewById(R.id.cameraCaptureButton).performClick();
        idle();
        call.findViewById(R.id.cameraAcceptButton).performClick();
    }

    @Test
    public void documentPhotoIsUploadedInChunks() throws Exception {
        start(standIns.bank.url());
        takePhoto(1);
        assertEquals("Open account", ((TextView) call.findViewById(R.id.flow_name)).getText().toString());
        assertEquals("ID", ((TextView) call.findViewById(R.id.task_name)).getText().toString());
        // Done when the server holds the whole file and the signal page's last script resets the
        // current task to 0.
        waitFor(() -> standIns.bank.file(PHOTO) != null && "ft.current_task_id=0;".equals(script()));

        byte[] photo = standIns.bank.file(PHOTO);
        BankServer.Request last = posts().get(posts().size() - 1);
        // The last POST's file_size equals the stored byte count, and more than one chunk was
        // needed.
        assertEquals(String.valueOf(photo.length), last.params.get("file_size"));
        assertTrue(Integer.parseInt(last.params.get("total_chunks")) > 1);
        // The stored image is still 1600 wide, so a document photo is uploaded at full width.
        assertEquals(1600, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());
        assertTrue(signal.isShown());
    }

    @Test
    public void checksAreCroppedToTheirOverlay() throws Exception {
        start(standIns.bank.url());
        // Kind 2 shows the front overlay and the check hint but not the back overlay; the camera
        // is then closed without a photo.
        js.androidStartCheckDeposit(String.format(DOC, 2));
        idle();
        call.findViewById(R.id.upload_button).performClick();
        idle();
        assertTrue(shown(R.id.cameraOverlayImageView));
        assertFalse(shown(R.id.cameraOverlayBackImageView));
        assertTrue(shown(R.id.cameraCheckTextView));
        call.findViewById(R.id.cameraCloseButton).performClick();
        idle();

        // Kind 3 shows the back overlay instead, and the stored image is under the shadow's
        // 1200-pixel height, so the photo was cropped to the overlay.
        takePhoto(3);
        assertTrue(shown(R.id.cameraOverlayBackImageView));
        assertFalse(shown(R.id.cameraOverlayImageView));
        waitFor(() -> standIns.bank.file(PHOTO) != null);
        assertTrue(ImageIO.read(new ByteArrayInputStream(standIns.bank.file(PHOTO))).getHeight() < 1200);
    }

    @Test
    public void cancelStopsTheUploadAndTellsTheServer() throws Exception {
        start(standIns.bank.url());
        synchronized (standIns.bank) { // the server is slow to take the first chunk
            takePhoto(1);
            // The first chunk is held by the server, so the cancel tap lands mid-upload, and the
            // second POST must be the cancel request naming the photo.
            waitFor(() -> posts().size() == 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.ft_cancel_progress_bar_button).performClick();
            waitFor(() -> posts().size() == 2);
        }
        waitFor(() -> text(R.string.upload_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cancel_upload_document_chunk", posts().get(1).action());
        assertEquals(PHOTO, posts().get(1).params.get("file_name"));
        // After a pause there are still two POSTs and no assembled file, so no further chunk was
        // sent after the cancel.
        Thread.sleep(200);
        assertEquals(2, posts().size());
        assertNull(standIns.bank.file(PHOTO));
    }

    @Test
    public void failedChunkStopsTheUploadAndTheNextStartsAtChunkOne() throws Exception {
        // Indexes are recorded from the query string. Chunk 1 gets an empty 200 (-1 means no
        // body), and every later request throws, which closes the connection without a response.
        List<String> indexes = Collections.synchronizedList(new ArrayList<>());
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> { // takes chunk 1, then drops the connection
            indexes.add(exchange.getRequestURI().getQuery().replaceFirst(".*&index=(\\d+).*", "$1"));
            exchange.getRequestBody().readAllBytes();
            if (indexes.size() > 1) {
                throw new IOException("dropped");
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        failing.start();
        try {
            start("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            takePhoto(1);
            waitFor(() -> text(R.string.failed_to_upload).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            failing.stop(0);
        }
        // Chunk 2 was tried and chunk 3 never, so one failed chunk ends the upload, shows the
        // failure toast and dismisses the progress dialog.
        assertTrue(indexes.contains("2"));
        assertFalse(indexes.contains("3"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The next upload goes to the bank server, so posts() holds only its requests, and the
        // first one must carry index 1.
        js.setPostImageURL(standIns.bank.url() + UPLOAD, "11");
        takePhoto(1);
        waitFor(() -> standIns.bank.file(PHOTO) != null);
        assertEquals("1", posts().get(0).params.get("index"));
    }

    @Test
    public void uploadAfterACancelAnsweredBeforeTheChunkInFlightStartsAtChunkOne() throws Exception {
        // The upload's first chunk is held until after the cancel has been answered, so that
        // chunk's late reply reaches an upload that is already cancelled.
        CountDownLatch chunkInFlight = new CountDownLatch(1);
        CountDownLatch cancelAnswered = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> { // answers chunk 1 only after the cancel
            exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestURI().getQuery().contains("cancel_upload")) {
                chunkInFlight.countDown();
                try {
                    cancelAnswered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Held chunk requests block their handler thread, so a thread pool lets the cancel request
        // be answered at the same time.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            start("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            takePhoto(1);
            assertTrue(chunkInFlight.await(5, TimeUnit.SECONDS));
            ShadowDialog.getLatestDialog().findViewById(R.id.ft_cancel_progress_bar_button).performClick();
            waitFor(() -> text(R.string.upload_cancelled).equals(ShadowToast.getTextOfLatestToast()));
            cancelAnswered.countDown();
            Thread.sleep(200);                           // chunk 1's answer reaches the cancelled upload
        } finally {
            slow.stop(0);
        }

        // A fresh upload after that late reply must still start at index 1 and store a complete
        // 1600-wide image.
        js.setPostImageURL(standIns.bank.url() + UPLOAD, "11");
        takePhoto(1);
        waitFor(() -> standIns.bank.file(PHOTO) != null);
        assertEquals("1", posts().get(0).params.get("index"));
        assertEquals(1600, ImageIO.read(new ByteArrayInputStream(standIns.bank.file(PHOTO))).getWidth());
    }

    @Test
    public void pdfTermsShowTheirPageAndRunTheTermsScripts() throws Exception {
        start(standIns.bank.url());
        // Turns on the save-a-copy dialog after terms are accepted. It is a shared global, so the
        // finally block turns it off again for later tests.
        FTGlobals.getInstanceDC().download_documents_locally = true;
        try {
            // The #page=2 fragment opens the second page, which PDFView reports as current page 1
            // (zero-based). A non-empty person_flow_name replaces flow_name in the header and
            // starts the saved file's name.
            js.androidStartTerms("{\"task_id\":5,\"url\":\"" + standIns.bank.pdfUrl() + "?filename=terms.pdf#page=2\","
                    + "\"person_flow_name\":\"Loan\",\"flow_name\":\"x\",\"task_name\":\"Terms\",\"document_kind_id\":\"8\"}");
            idle();
            PDFView pdf = call.findViewById(R.id.pdfShowPage);
            assertEquals("Loan", ((TextView) call.findViewById(R.id.flow_name)).getText().toString());
            assertTrue(shown(R.id.pdfTermsBar));
            waitFor(() -> pdf.getPageCount() == 3 && pdf.getCurrentPage() == 1);

            call.findViewById(R.id.buttonAcceptPDFTerms).performClick();
            idle();
            AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
            save.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // save it? yes
            waitFor(() -> ShadowDialog.getLatestDialog() != save);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // saved: OK
            idle();
            // Accepting sends the task id, then accept_reject_terms with note 11, true and an
            // empty event.
            assertEquals("ft.current_task_id=5;ft.accept_reject_terms(11, true, '');", script());
            assertTrue(signal.isShown());
            String[] saved = call.fileList();
            assertEquals(1, saved.length);
            assertTrue(saved[0].startsWith("Loan") && saved[0].endsWith(".pdf"));
        } finally {
            FTGlobals.getInstanceDC().download_documents_locally = false;
        }
    }

    @Test
    public void savingADocumentLeavesTheMainThreadFreeAndAFailedSaveIsNotShownAsSaved() throws Exception {
        // The first GET serves the PDF to the viewer. The second, the save, waits up to 1 s for
        // the tap to return, records whether it did, then drops the connection.
        AtomicInteger gets = new AtomicInteger();
        CountDownLatch tapDone = new CountDownLatch(1);
        AtomicBoolean fetchedAfterTheTap = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> { // the viewer gets the document; the save, only a dropped connection
            if (gets.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(pdf());
                exchange.close();
                return;
            }
            try {
                fetchedAfterTheTap.set(tapDone.await(1, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            throw new IOException("dropped");
        });
        server.start();
        start(standIns.bank.url());
        FTGlobals.getInstanceDC().download_documents_locally = true;
        try {
            js.androidStartTerms("{\"task_id\":5,\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/terms.pdf?filename=terms.pdf\","
                    + "\"person_flow_name\":\"Loan\",\"flow_name\":\"x\",\"task_name\":\"Terms\",\"document_kind_id\":\"8\"}");
            idle();
            waitFor(() -> ((PDFView) call.findViewById(R.id.pdfShowPage)).getPageCount() == 3);
            call.findViewById(R.id.buttonAcceptPDFTerms).performClick();
            idle();
            AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
            save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            tapDone.countDown();
            String terms = "ft.current_task_id=5;ft.accept_reject_terms(11, true, '');";
            waitFor(() -> terms.equals(script()) || ShadowDialog.getLatestDialog() != save);
            // True only if the save's fetch was still waiting after performClick and idle()
            // returned, so the download did not block the main thread.
            assertTrue(fetchedAfterTheTap.get());
            // A failed save leaves the save dialog as the latest, with no 'saved' notice and no
            // file, yet the terms are still accepted.
            assertTrue(ShadowDialog.getLatestDialog() == save); // no 'document saved' notice
            assertEquals(0, call.fileList().length);
            assertEquals(terms, script());
        } finally {
            FTGlobals.getInstanceDC().download_documents_locally = false;
            server.stop(0);
        }
    }

    @Test
    public void pdfThatCannotBeFetchedCanStillBeRejected() throws Exception {
        start(standIns.bank.url());
        // Port 1 on the loopback address accepts no connection, so the fetch fails; the sleep and
        // idle let that failure settle.
        js.androidShowPage("{\"task_id\":6,\"url\":\"http://127.0.0.1:1/doc?filename=a.pdf\","
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Page\"}");
        idle();
        Thread.sleep(200);
        idle();
        // A plain page shows no terms bar and zero pages, but Reject still sends
        // accept_reject_terms with false.
        assertFalse(shown(R.id.pdfTermsBar));
        assertEquals(0, ((PDFView) call.findViewById(R.id.pdfShowPage)).getPageCount());
        call.findViewById(R.id.buttonRejectPDFTerms).performClick();
        idle();
        assertEquals("ft.current_task_id=6;ft.accept_reject_terms(11, false);", script());
    }

    /** The device's WebView: every page it is given loads to the end. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void docuSignEventsCompleteTheTask() {
        start(standIns.bank.url());
        String url = standIns.bank.url() + "sign";
        js.showDocuSignUrl("{\"task_id\":8,\"docusign_signing_url\":\"" + url + "\"}");
        idle();
        WebView terms = call.findViewById(R.id.showPage);
        assertEquals(url, shadowOf(terms).getLastLoadedUrl());
        // Finishing a page whose URL carries event=decline sends accept_reject_terms with true and
        // 'decline' as the event, and the signal page returns.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, url + "?event=decline");
        idle();
        assertEquals("ft.current_task_id=8;ft.accept_reject_terms(11, true, 'decline');", script());
        assertTrue(signal.isShown());
    }

    @Test
    public void signatureMustBeDrawnAndIsUploadedAsPng() throws Exception {
        start(standIns.bank.url());
        js.androidStartSignature("{\"task_id\":4,\"document_kind_id\":1,\"document_id\":2,"
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Sign\"}");
        idle();
        FTSignatureView pad = call.findViewById(R.id.signature_view);
        View accept = ((View) pad.getParent()).findViewById(R.id.buttonAcceptTerms);
        // Accept on an untouched pad only shows the blank-signature toast.
        accept.performClick();
        assertEquals(text(R.string.signature_cannot_be_blank), ShadowToast.getTextOfLatestToast());

        // Draws once so the pad lays out its area. The three touch events then run at the pad's
        // mid-height, at x of half the width plus 20, 40 and 60.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = pad.getWidth() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x += 20, pad.getHeight() / 2f, 0));
        }
        synchronized (standIns.bank) { // cancel while the only chunk is on its way
            accept.performClick();
            waitFor(() -> posts().size() == 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.ft_cancel_progress_bar_button).performClick();
            waitFor(() -> posts().size() == 2);
        }
        assertEquals("4", posts().get(0).params.get("save_action_type_id"));
        assertTrue(new String(posts().get(0).body, "ISO-8859-1").contains("\r\n\r\n\u0089PNG"));
        assertEquals("signature.jpg", posts().get(1).params.get("file_name"));
        waitFor(() -> text(R.string.upload_cancelled).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signatureStrokesStayInTheAreaWhenTheViewTurnsWideAndBack() {
        FTSignatureView pad = new FTSignatureView(RuntimeEnvironment.getApplication(), null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        // A touch at y=400 lies 400 - 119 = 281 into that area.
        pad.layout(0, 0, 1000, 800); // the area: 1000 x 561, 119 from the top
        pad.draw(canvas);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 400, 0));
        Object point = ((List<?>) ReflectionHelpers.getField(pad, "stagedLine")).get(0);
        pad.layout(0, 0, 1000, 300); // the area: 535 x 300, at the top, centred across
        pad.draw(canvas);
        // With the area moved to the top, the stored point becomes 281; back at 800 tall it
        // returns to 400, so strokes follow the area's move.
        assertEquals(281f, (float) ReflectionHelpers.getField(point, "y"), 0.5f);
        pad.layout(0, 0, 1000, 800);
        pad.draw(canvas);
        assertEquals(400f, (float) ReflectionHelpers.getField(point, "y"), 0.5f);
    }

    @Test
    public void textEntryCompletesOnlyFromTheFlowsOrigin() {
        start(standIns.bank.url());
        String url = standIns.bank.url() + "financial_town/?view_type=page&action=text_entry";
        js.startTextEntry("{\"task_id\":12,\"url\":\"" + url + "\",\"text_form_inputs\":[{\"name\":\"city\"}],"
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Address\"}");
        idle();
        // The text entry panel is found among main_panel_view's children, and its showPage WebView
        // is the one checked.
        WebView page = null;
        ViewGroup panels = call.findViewById(R.id.main_panel_view);
        for (int i = 0; i < panels.getChildCount(); i++) {
            if (panels.getChildAt(i) instanceof FTTextEntryView) {
                page = panels.getChildAt(i).findViewById(R.id.showPage);
            }
        }
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // On page finish the panel's inputs are passed to processInputs as JSON.
        assertEquals("processInputs({\"text_form_inputs\":[{\"name\":\"city\"}]});", shadowOf(page).getLastEvaluatedJavascript());
        Object bridge = shadowOf(page).getJavascriptInterface("Android");

        // A callback after the WebView moves to another origin is ignored, and the signal page
        // stays hidden.
        page.loadUrl("http://127.0.0.1:1/elsewhere");
        ReflectionHelpers.callInstanceMethod(bridge, "inputSuccess", ClassParameter.from(String.class, "x"));
        idle();
        assertFalse(signal.isShown());

        page.loadUrl(url);
        // From the flow's own URL the value is completed: the apostrophe becomes \' and the
        // newline \n inside the single-quoted argument, so "it's\nhere" becomes 'it\'s\nhere'.
        ReflectionHelpers.callInstanceMethod(bridge, "inputSuccess", ClassParameter.from(String.class, "it's\nhere"));
        idle();
        assertEquals("ft.current_task_id=12;ft.complete_text_entry_task(11, 'it\\'s\\nhere');", script());
        assertTrue(signal.isShown());
    }

    @Test
    public void closePageShowsTheDefaultViewAndBadTaskJsonShowsNothing() {
        start(standIns.bank.url());
        // Task JSON without task_name opens no panel, and the signal page stays shown.
        js.androidStartDocument("{\"task_id\":3,\"document_kind_id\":1,\"document_id\":9,\"document_kind\":\"License\","
                + "\"person_flow_name\":\"\",\"flow_name\":\"Open account\"}"); // no task_name
        idle();
        assertTrue(signal.isShown());
        js.androidStartDocument(String.format(DOC, 1));
        idle();
        assertTrue(shown(R.id.upload_button));
        // Closing returns to the signal page and hides the document panel's upload button.
        js.androidClosePage();
        idle();
        assertTrue(signal.isShown());
        assertFalse(shown(R.id.upload_button));
    }
}
