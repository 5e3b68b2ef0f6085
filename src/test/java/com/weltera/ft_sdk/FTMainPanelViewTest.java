package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.BankServer;

/** J6: the in-call task panels the signal page opens through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class FTMainPanelViewTest {
    static final String DOC = "{\"task_id\":3,\"document_kind_id\":%d,\"document_id\":9,\"document_kind\":\"License\","
            + "\"person_flow_name\":\"\",\"flow_name\":\"Open account\",\"task_name\":\"ID\"}";

    @Rule
    public final StandIns standIns = new StandIns(Collections.emptyMap(), Collections.emptyMap(), pdf());

    private static int cameraIds = 0;
    private FTVideoActivity call;
    private WebView signal;
    private FTSignalJavaScriptHandler js;

    private static byte[] pdf() {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page asks for a call (or an offline task): MainActivity starts FTVideoActivity. */
    static FTVideoActivity startCall(String offlineTask) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = main.findViewById(com.weltera.bankon.R.id.mainWebView);
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        if (offlineTask != null) {
            bridge.showOfflineVideoPage(offlineTask);
        } else {
            bridge.showVideoPage("{\"to_group\":\"5\"}");
        }
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FTVideoActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String uploadUrl) {
        call = startCall(null);
        signal = ReflectionHelpers.getField(call, "webView");
        js = (FTSignalJavaScriptHandler) shadowOf(signal).getJavascriptInterface("Android");
        js.setVideoChatNoteID("11");
        js.setPostImageURL(uploadUrl + "financial_town/index.php?view_type=jsonp&action=document&document_action=upload_document_chunk", "11");
    }

    private String script() {
        return shadowOf(signal).getLastEvaluatedJavascript();
    }

    private static boolean shown(View view) {
        return view.isShown();
    }

    /** Document task -> upload button -> camera -> photo -> accept. */
    private void takePhoto(int kind) {
        ((Map<String, Point>) ReflectionHelpers.getStaticField(ShadowBitmapFactory.class, "widthAndHeightMap"))
                .put("", new Point(1600, 1200)); // the camera's photo
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        js.androidStartDocument(String.format(DOC, kind));
        idle();
        call.findViewById(R.id.upload_button).performClick();
        idle();
        CameraManager manager = (CameraManager) call.getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                    i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(manager).addCamera(String.valueOf(cameraIds++), characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        idle();
        call.findViewById(R.id.cameraCaptureButton).performClick();
        idle();
        call.findViewById(R.id.cameraAcceptButton).performClick();
    }

    private List<BankServer.Request> posts() {
        List<BankServer.Request> posts = new ArrayList<>();
        for (BankServer.Request request : standIns.bank.requests()) {
            if (request.method.equals("POST")) {
                posts.add(request);
            }
        }
        return posts;
    }

    @Test
    public void documentPhotoIsUploadedInChunks() throws Exception {
        start(standIns.bank.url());
        takePhoto(1);
        assertEquals("Open account", ((TextView) call.findViewById(R.id.flow_name)).getText().toString());
        assertEquals("ID", ((TextView) call.findViewById(R.id.task_name)).getText().toString());
        waitFor(() -> standIns.bank.file("ft_button_document.jpg") != null && "ft.current_task_id=0;".equals(script()));

        byte[] photo = standIns.bank.file("ft_button_document.jpg");
        BankServer.Request last = posts().get(posts().size() - 1);
        assertEquals(String.valueOf(photo.length), last.params.get("file_size"));
        assertTrue(Integer.parseInt(last.params.get("total_chunks")) > 1);
        assertEquals("3", last.params.get("task_id"));
        assertEquals("11", last.params.get("note_id"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        assertEquals(1600, image.getWidth());
        assertTrue(shown(signal));
    }

    @Test
    public void checksAreCroppedToTheirOverlay() throws Exception {
        start(standIns.bank.url());
        js.androidStartCheckDeposit(String.format(DOC, 2));
        idle();
        call.findViewById(R.id.upload_button).performClick();
        idle();
        assertTrue(shown(call.findViewById(R.id.cameraOverlayImageView)));
        assertFalse(shown(call.findViewById(R.id.cameraOverlayBackImageView)));
        assertTrue(shown(call.findViewById(R.id.cameraCheckTextView)));
        call.findViewById(R.id.cameraCloseButton).performClick();
        idle();

        takePhoto(3);
        assertTrue(shown(call.findViewById(R.id.cameraOverlayBackImageView)));
        assertFalse(shown(call.findViewById(R.id.cameraOverlayImageView)));
        waitFor(() -> standIns.bank.file("ft_button_document.jpg") != null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(standIns.bank.file("ft_button_document.jpg")));
        assertTrue(image.getHeight() < 1200);
    }

    @Test
    public void cancelStopsTheUploadAndTellsTheServer() throws Exception {
        start(standIns.bank.url());
        synchronized (standIns.bank) { // the server is slow to take the first chunk
            takePhoto(1);
            waitFor(() -> posts().size() == 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.ft_cancel_progress_bar_button).performClick();
            waitFor(() -> standIns.bank.requests().stream().anyMatch(r -> "cancel_upload_document_chunk".equals(r.action())));
        }
        waitFor(() -> getString(R.string.upload_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, posts().size());
        assertEquals("ft_button_document.jpg", posts().get(1).params.get("file_name"));
        assertNull(standIns.bank.file("ft_button_document.jpg"));
    }

    @Test
    public void failedChunkStopsTheUploadAndTheNextStartsAtChunkOne() throws Exception {
        List<String> indexes = Collections.synchronizedList(new ArrayList<>());
        ServerSocket failing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> { // answers chunk 1, then drops the connection
            while (!failing.isClosed()) {
                try (Socket socket = failing.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    String index = in.readLine().replaceFirst(".*&index=(\\d+).*", "$1");
                    indexes.add(index);
                    int length = 0;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    in.skip(length);
                    if (index.equals("1")) {
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        try {
            start("http://127.0.0.1:" + failing.getLocalPort() + "/");
            takePhoto(1);
            waitFor(() -> getString(R.string.failed_to_upload).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            failing.close();
        }
        assertTrue(indexes.contains("2"));
        assertFalse(indexes.contains("3"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        js.setPostImageURL(standIns.bank.url() + "financial_town/index.php?view_type=jsonp&action=document&document_action=upload_document_chunk", "11");
        takePhoto(1);
        waitFor(() -> standIns.bank.file("ft_button_document.jpg") != null);
        assertEquals("1", posts().get(0).params.get("index"));
    }

    @Test
    public void pdfTermsShowTheirPageAndRunTheTermsScripts() throws Exception {
        start(standIns.bank.url());
        FTGlobals.getInstanceDC().download_documents_locally = true;
        try {
            js.androidStartTerms("{\"task_id\":5,\"url\":\"" + standIns.bank.pdfUrl() + "?filename=terms.pdf#page=2\","
                    + "\"person_flow_name\":\"Loan\",\"flow_name\":\"x\",\"task_name\":\"Terms\",\"document_kind_id\":\"8\"}");
            idle();
            PDFView pdf = call.findViewById(R.id.pdfShowPage);
            assertEquals("Loan", ((TextView) call.findViewById(R.id.flow_name)).getText().toString());
            assertTrue(shown(call.findViewById(R.id.pdfTermsBar)));
            waitFor(() -> pdf.getPageCount() == 3 && pdf.getCurrentPage() == 1);

            call.findViewById(R.id.buttonAcceptPDFTerms).performClick();
            idle();
            android.app.AlertDialog save = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("ft.current_task_id=5;ft.accept_reject_terms(11, true, '');", script());
            assertTrue(shown(signal));
            String[] saved = call.fileList();
            assertEquals(1, saved.length);
            assertTrue(saved[0].startsWith("Loan") && saved[0].endsWith(".pdf"));
        } finally {
            FTGlobals.getInstanceDC().download_documents_locally = false;
        }
    }

    @Test
    public void pdfThatCannotBeFetchedCanStillBeRejected() throws Exception {
        start(standIns.bank.url());
        js.androidShowPage("{\"task_id\":6,\"url\":\"http://127.0.0.1:1/doc?filename=a.pdf\","
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Page\"}");
        idle();
        Thread.sleep(200);
        idle();
        assertFalse(shown(call.findViewById(R.id.pdfTermsBar)));
        PDFView pdf = call.findViewById(R.id.pdfShowPage);
        assertEquals(0, pdf.getPageCount());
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
        shadowOf(terms).getWebViewClient().onPageFinished(terms, url + "?event=decline");
        idle();
        assertEquals("ft.current_task_id=8;ft.accept_reject_terms(11, true, 'decline');", script());
        assertTrue(shown(signal));
    }

    @Test
    public void signatureMustBeDrawnAndIsUploadedAsPng() throws Exception {
        start(standIns.bank.url());
        js.androidStartSignature("{\"task_id\":4,\"document_kind_id\":1,\"document_id\":2,"
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Sign\"}");
        idle();
        FTSignatureView pad = call.findViewById(R.id.signature_view);
        View accept = ((View) pad.getParent()).findViewById(R.id.buttonAcceptTerms);
        accept.performClick();
        assertEquals(getString(R.string.signature_cannot_be_blank), ShadowToast.getTextOfLatestToast());

        pad.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        float x = pad.getWidth() / 2f;
        float y = pad.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 20, y + 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 40, y, 0));
        accept.performClick();
        waitFor(() -> standIns.bank.file("signature.jpg") != null);
        byte[] png = standIns.bank.file("signature.jpg");
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals("4", posts().get(0).params.get("save_action_type_id"));
    }

    @Test
    public void textEntryCompletesOnlyFromTheFlowsOrigin() {
        start(standIns.bank.url());
        String url = standIns.bank.url() + "financial_town/?view_type=page&action=text_entry";
        js.startTextEntry("{\"task_id\":12,\"url\":\"" + url + "\",\"text_form_inputs\":[{\"name\":\"city\"}],"
                + "\"person_flow_name\":\"\",\"flow_name\":\"Loan\",\"task_name\":\"Address\"}");
        idle();
        WebView page = null;
        for (WebView view : webViews(call.findViewById(R.id.main_panel_view))) {
            if (url.equals(shadowOf(view).getLastLoadedUrl())) {
                page = view;
            }
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals("processInputs({\"text_form_inputs\":[{\"name\":\"city\"}]});", shadowOf(page).getLastEvaluatedJavascript());
        Object bridge = shadowOf(page).getJavascriptInterface("Android");

        page.loadUrl("http://127.0.0.1:1/elsewhere");
        ReflectionHelpers.callInstanceMethod(bridge, "inputSuccess", ReflectionHelpers.ClassParameter.from(String.class, "x"));
        idle();
        assertFalse(shown(signal));

        page.loadUrl(url);
        ReflectionHelpers.callInstanceMethod(bridge, "inputSuccess", ReflectionHelpers.ClassParameter.from(String.class, "it's\nhere"));
        idle();
        assertEquals("ft.current_task_id=12;ft.complete_text_entry_task(11, 'it\\'s\\nhere');", script());
        assertTrue(shown(signal));
    }

    @Test
    public void closePageShowsTheDefaultViewAndBadTaskJsonShowsNothing() {
        start(standIns.bank.url());
        js.androidStartDocument("{\"task_id\":3,\"document_kind_id\":1,\"document_id\":9,\"document_kind\":\"License\","
                + "\"person_flow_name\":\"\",\"flow_name\":\"Open account\"}"); // no task_name
        idle();
        assertTrue(shown(signal));
        js.androidStartDocument(String.format(DOC, 1));
        idle();
        assertFalse(shown(signal));
        js.androidClosePage();
        idle();
        assertTrue(shown(signal));
        assertFalse(shown(call.findViewById(R.id.upload_button)));
    }

    private static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(webViews(group.getChildAt(i)));
            }
        }
        return found;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
