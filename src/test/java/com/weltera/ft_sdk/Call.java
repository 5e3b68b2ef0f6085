package com.weltera.ft_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weltera.bankon.MainActivity;
import com.weltera.bankon.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

/** A device with a front camera, the app started as a launcher tap starts it, and agents. */
class Call {
    final StandIns standIns;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    ServiceController<FT_MobileWebService> serviceController;
    FT_MobileWebService service;
    Intent videoIntent;
    ActivityController<FTVideoActivity> video;
    /** Offers the agents got */
    final AtomicInteger offers = new AtomicInteger();

    Call(StandIns standIns) {
        this.standIns = standIns;
    }

    /** Camera and microphone granted, a front camera; MainActivity and its web service started. */
    MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the video screen can open the camera and microphone without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A single front camera with sensor orientation 270, added under id "1".
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", camera);
        mainController = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        main = mainController.get();
        // Started from the intent MainActivity asked for, so the service gets its extras.
        // startCommand(0, 1) passes flags 0 and start id 1.
        serviceController = Robolectric.buildService(FT_MobileWebService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1);
        service = serviceController.get();
        // Must come before the one-second idle, so the delayed check finds the network up.
        network(true);
        // A second goes by: MainActivity's delayed network check runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The device's network comes or goes: Android tells the web service's network callback */
    void network(boolean available) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Every registered callback is told, with the current active network, and the looper then
        // runs what they posted.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(manager.getActiveNetwork());
            } else {
                callback.onLost(manager.getActiveNetwork());
            }
        }
        idle();
    }

    Object page() {
        return shadowOf((WebView) main.findViewById(com.weltera.bankon.R.id.mainWebView))
                .getJavascriptInterface("Android");
    }

    /** Calls a bridge method with one String argument */
    static void bridge(Object bridge, String method, String argument) {
        // ClassParameter picks the one-String overload, so the bridge method must take exactly one
        // String.
        ReflectionHelpers.callInstanceMethod(bridge, method, ReflectionHelpers.ClassParameter.from(String.class, argument));
    }

    /** The page asks for a video call to team 12 */
    FTVideoActivity callTeam() {
        bridge(page(), "showVideoPage", "{\"to_group\":\"12\",\"to_group_name\":\"Loans\"}");
        return openVideo();
    }

    /** The web-center page reports the teams and their available agents */
    void groupsAvailable(String groups) {
        bridge(webCenter(), "groupsAvailable", groups);
        idle();
    }

    /** The web service's bridge, which its web-center page calls */
    Object webCenter() {
        return shadowOf((WebView) ReflectionHelpers.getField(service, "webCenter")).getJavascriptInterface("Android");
    }

    /** The video screen MainActivity asked for, created and resumed. */
    FTVideoActivity openVideo() {
        // Must follow a video request. It takes the next activity started for result and throws if
        // there is none.
        videoIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        video = Robolectric.buildActivity(FTVideoActivity.class, videoIntent).setup();
        return video.get();
    }

    /** A call to team 12 the page asked for, with an agent answering in the room. */
    FTVideoActivity inCall(String room) throws Exception {
        start();
        FTVideoActivity activity = callTeam();
        // The agent joins the room before startVideo, so the app's offer finds it there.
        agent(room);
        signal().startVideo(room);
        ViewGroup display = activity.findViewById(R.id.display_view);
        // Waits until the display view holds one child.
        await(() -> display.getChildCount() == 1);
        return activity;
    }

    WebView signalPage() {
        return ReflectionHelpers.getField(video.get(), "webView");
    }

    FTSignalJavaScriptHandler signal() {
        return (FTSignalJavaScriptHandler) shadowOf(signalPage()).getJavascriptInterface("Android");
    }

    /** Hands the video screen's result to MainActivity, as Android does after it finishes. */
    void returnResult() {
        // Hands the result over first and then destroys the screen. Setting video to null keeps
        // close() from destroying it twice.
        shadowOf(main).receiveResult(videoIntent, shadowOf(video.get()).getResultCode(),
                shadowOf(video.get()).getResultIntent());
        video.pause().stop().destroy();
        video = null;
        idle();
    }

    /** Ends what the test started, so nothing of it hears the next test's broadcasts */
    void close() {
        // Only what was started is torn down. The service exists only once MainActivity has been
        // started.
        if (video != null) {
            video.pause().stop().destroy();
        }
        if (mainController != null) {
            mainController.pause().stop().destroy();
            serviceController.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls of 25 ms (five seconds), draining the main looper each time so posted
        // work can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** An agent in the room: answers each offer with audio and video of its own. */
    Socket agent(String room) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each agent its own connection instead of a shared one.
        options.forceNew = true;
        Socket agent = IO.socket(standIns.signal.url(), options);
        agent.on("message", args -> {
            JSONObject offer = (JSONObject) args[0];
            // Only offers are answered and counted. Other messages are ignored.
            if (offer.optString("type").equals("offer")) {
                offers.incrementAndGet();
                agent.emit("message", answer(offer));
            }
        });
        BlockingQueue<Object> joined = new LinkedBlockingQueue<>();
        // The room counts as joined only once the server acknowledges the join. Five seconds
        // without that fails.
        agent.on(Socket.EVENT_CONNECT, args -> agent.emit("join", new Object[] {room}, ack -> joined.add(room)));
        agent.connect();
        if (joined.poll(5, TimeUnit.SECONDS) == null) {
            throw new AssertionError("agent did not join");
        }
        return agent;
    }

    private static JSONObject answer(JSONObject offer) {
        try {
            // A minimal answer with one audio and one video section, both sendrecv, so the app
            // receives both tracks.
            String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:agent a\r\n"
                    + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:agent v\r\n";
            // Addressed back to the offer's sender, echoing its sid and client_type.
            return new JSONObject().put("to", offer.getString("from")).put("sid", offer.getString("sid"))
                    .put("client_type", offer.getString("client_type")).put("type", "answer")
                    .put("payload", new JSONObject().put("type", "answer").put("sdp", sdp))
                    .put("info", new JSONObject());
        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException, which a socket listener cannot
            // declare.
            throw new IllegalStateException(e);
        }
    }
}
