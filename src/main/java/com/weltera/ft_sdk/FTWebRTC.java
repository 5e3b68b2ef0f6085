/*
 * Wraps the WebRTC setup for one session: it builds a PeerConnectionFactory and a local
 * audio/video stream, keeps the list of peer connections and the ICE server list, and tears all of
 * it down. Setup, camera start and stop, peer creation, soft reset and stop are queued on one
 * single-thread executor, so they run in the order they were called. The synchronized methods
 * guard the peer list and capture state shared with callers on other threads. Results go back
 * through the Observer: onReady once the factory and audio track exist, onLocalStreamAdded once
 * the camera track is added, and onPeersRemoved after removePeers.
 */
package com.weltera.ft_sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Used to wrap the FTWebRTCPeer in an object which is easier to work with.
 * This object should be initialized within one call, stopped gracefully and then torn down.
 * Appropriate calls should be made for ICE Disconnections as well.
 */
class FTWebRTC {

    static final String TAG = "FT_WebRTC";

    /**
     * Holds the peers built through createPeer. removePeers replaces the whole list, and stop and
     * softReset empty it, so readers get copies through getPeers.
     */
    private List<FTWebRTCPeer> peers = new ArrayList<>();

    /**
     * Holds the defaults merged with the caller's values in the constructor, stored as JSON built
     * from that map.
     */
    final JSONObject config;
    /**
     * Filled by addServer from JSON and cleared by stopInternal and softResetBackground.
     */
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    /**
     * Null until the first executor task runs, and null again after stopInternal. Any task queued
     * later sees it built, since the executor runs tasks one at a time in submission order.
     */
    PeerConnectionFactory factory;
    MediaStream localMediaStream;
    /**
     * Single-thread executor on which factory setup, camera start and stop, peer creation, soft
     * reset and stop all run in submission order.
     */
    ScheduledExecutorService executorService;
    /**
     * Set by softResetBackground and cleared at the end of stopInternal.
     */
    boolean hasBeenSoftReset = false;
    /**
     * When true, restartLocalVideoStream does nothing, and stopLocalVideoStream does nothing if
     * capture is also already stopped.
     */
    boolean isLocalVideoMuted = false;

    /**
     * Shared EGL context, used by the hardware codecs and by the capture SurfaceTextureHelper.
     */
    private EglBase.Context eglContext;
    private Context activityContext = null;

    private final Observer observer;


    // Local Stream Data
    private Camera2Enumerator camera2Enumerator = null;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    SurfaceTextureHelper surfaceTextureHelper = null;
    public VideoTrack localVideoTrack;
    public AudioTrack localAudioTrack;

    /**
     * Set once stopInternal has disposed the local stream.
     */
    boolean localMediaStreamdisposed = false;
    /**
     * Set and cleared on the executor thread, inside the tasks that stop or restart capture.
     */
    private boolean isLocalStreamStopped = false;

    @SuppressWarnings({"unchecked"})
    FTWebRTC(EglBase.Context eglContext, Context context, Map<String, Object> config, Observer observer){
        // The defaults receive both audio and video, turn data channels on and leave the profile
        // strings empty. For example, a config of {email: x, foo: 1} gives email x and drops foo.
        Map<String, Object> defaultConfig = new HashMap<>();

        defaultConfig.put("peerConnectionConstraints", new HashMap<>());

        Map<String, String> recMedia = new HashMap<>();
        recMedia.put("offerToReceiveAudio", "true");
        recMedia.put("offerToReceiveVideo", "true");
        defaultConfig.put("receiveMedia", recMedia);
        defaultConfig.put("enableDataChannels", true);

        defaultConfig.put("email", "");
        defaultConfig.put("last_name", "");
        defaultConfig.put("first_name", "");

        // Only keys already known in the defaults are overridden
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            if(defaultConfig.containsKey(entry.getKey())){
                defaultConfig.put(entry.getKey(), entry.getValue());
            }
        }

        this.eglContext = eglContext;
        this.config = new JSONObject(defaultConfig);
        executorService = Executors.newSingleThreadScheduledExecutor();
        this.observer = observer;
        // The factory is built asynchronously, so onReady, not the return of the constructor,
        // marks when the object can be used.
        createPeerConnectionFactory(eglContext, context);
    }

    private void createPeerConnectionFactory(EglBase.Context eglContext, Context context){
        executorService.execute(
                () -> createPeerConnectionFactoryInternal(eglContext, context));
    }

    /**
     * Runs on the executor: it initializes WebRTC, picks codecs by device model, builds the
     * factory with a Java audio module, creates the local stream and then calls onReady.
     */
    private void createPeerConnectionFactoryInternal(EglBase.Context eglContext, Context context){
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // Samsung models (SM-) use software codecs instead of the hardware ones.
        if(Build.MODEL.toUpperCase().startsWith("SM-")) {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        } else {
            // Builds hardware encoders that share the EGL context, with the Intel VP8 and H.264
            // High Profile options both enabled.
            encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        }

        AudioDeviceModule audioDevice = createJavaAudioDevice(context);

        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .setOptions(options)
                .setAudioDeviceModule(audioDevice)
                .createPeerConnectionFactory();

        audioDevice.release();
        // The audio track is added now, but the video part is queued behind this task, so onReady
        // below runs before the camera track exists.
        createLocalStream(context, true);

        activityContext = context;
        observer.onReady(this);
    }

    /**
     * Builds the audio device module with hardware echo cancellation and noise suppression turned
     * on only where the device reports them, and with callbacks that just log record and playback
     * errors.
     */
    private AudioDeviceModule createJavaAudioDevice(Context context) {
        // Set Error Handlers
        // Enable HW Echo Cancellation and Noise Suppression
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {

            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
            }
        };

        return JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }


    /**
     * Creates a local stream with audio
     * (video optionally depending on videoRequested).
     * Does not throw an exception if a video stream cannot be generated.
     */
    private void createLocalStream(Context context, boolean videoRequested){
        // Stream and track ids are random UUIDs, so each call gives new ids.
        String id = UUID.randomUUID().toString();
        localMediaStream = factory.createLocalMediaStream(id);

        // Empty constraints, so the audio source uses the library defaults.
        MediaConstraints audioConstraints = new MediaConstraints();

        String audioID = UUID.randomUUID().toString();
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(audioID, audioSource);
        localAudioTrack.setEnabled(true);
        localMediaStream.addTrack(localAudioTrack);

        // The video part runs later on the executor, so this method returns with an audio-only
        // stream.
        if(videoRequested)
            startLocalVideoStream(context);

        Log.d(FTWebRTC.TAG, "Created Local Stream");
    }

    /**
     * Capturing can take time to start up. It will be async and run in the background.
     */
    private void startLocalVideoStream(Context context){
        executorService.execute(
                () -> startLocalVideoStreamBackground(context));
    }

    /**
     * Synchronized so that capture setup does not interleave with peer changes or with stop on
     * another thread.
     */
    private synchronized void startLocalVideoStreamBackground(Context context){
        Log.d(FTWebRTC.TAG, "Allow Camera2 Enumerator: "+Camera2Enumerator.isSupported(context));

        camera2Enumerator = new Camera2Enumerator(context);

        // Uses Camera2 where it is supported, otherwise Camera1. A null capturer means no camera
        // was found, which leaves the stream audio only and skips onLocalStreamAdded.
        videoCapturer = Camera2Enumerator.isSupported(context) ?
                this.createCameraCapturer(camera2Enumerator) : this.createCameraCapturer(new Camera1Enumerator());

        if(videoCapturer != null) {
            String videoID = UUID.randomUUID().toString();

            // Capture frames go to a texture on a new thread named CaptureThread that shares the
            // EGL context.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);

            videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            // The capturer must be initialized with the source's observer before startCapture, so
            // that frames reach videoSource.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            // Requests width 436, height 484 at 14 frames per second; restartLocalVideoStream uses
            // the same values.
            videoCapturer.startCapture(436, 484, 14);

            localVideoTrack = factory.createVideoTrack(videoID, videoSource);
            localVideoTrack.setEnabled(true);
            localMediaStream.addTrack(localVideoTrack);

            observer.onLocalStreamAdded(this, localMediaStream);
            // Peers built before the camera started hold the stream without video. Removing and
            // re-adding it makes each of them take the stream with its new video track.
            for (FTWebRTCPeer peer : peers) {
                peer.pc.removeStream(localMediaStream);
                peer.pc.addStream(localMediaStream);
            }
        }
    }

    /**
     * Checks the flags under the lock but stops capture on the executor, so isLocalStreamStopped
     * turns true only when that task runs. A second call made before then queues another stop.
     */
    synchronized void stopLocalVideoStream(){
        if(isLocalVideoMuted && isLocalStreamStopped) {
            Log.d(TAG, "Not Stopping Local Video");
            return;
        }
        executorService.execute(
                () -> {
                    if (videoCapturer != null) {
                        try {
                            Log.d(TAG, "Stopping Local Video");
                            isLocalStreamStopped = true;
                            videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            // An interrupted stop is only logged, and the flag has already been
                            // set to true.
                            Log.d(TAG, "Unable to stop video Capture: ", e);
                        }
                    }
                });
    }

    /**
     * Restarts capture at the same 436 x 484 and 14 fps as the first start. It is skipped while
     * muted, and the queued task does nothing if no camera was found.
     */
    synchronized void restartLocalVideoStream(){
        if(isLocalVideoMuted) {
            Log.d(TAG, "Not Restarting Local Video");
            return;
        }
        executorService.execute(
                () -> {
                    if (videoCapturer != null) {
                        videoCapturer.startCapture(436, 484, 14);
                        Log.d(TAG, "Restarting Local Video");
                        isLocalStreamStopped = false;
                    }
                });
    }


    /**
     * Returns a capturer for the first front-facing camera that yields one, otherwise the first
     * back-facing one, otherwise null.
     */
    private VideoCapturer createCameraCapturer(Camera2Enumerator enumerator){
        String[] deviceNames = enumerator.getDeviceNames();
        CameraVideoCapturer videoCapturer;
        // Front Facing Video Device
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    Log.d(FTWebRTC.TAG, "Found Front Facing Camera");
                    return videoCapturer;
                }
            }
        }

        // Back Facing Video Device
        for (String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    Log.d(FTWebRTC.TAG, "Found Back Facing Camera");
                    return videoCapturer;
                }
            }
        }
        Log.d(FTWebRTC.TAG, "Did not find any Cameras");
        return null;
    }

    /**
     * Performs the same front-then-back search as the Camera2 overload, using the Camera1 API.
     */
    private VideoCapturer createCameraCapturer(Camera1Enumerator enumerator){
        String[] deviceNames = enumerator.getDeviceNames();
        CameraVideoCapturer videoCapturer;
        // Front Facing Video Device
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    Log.d(FTWebRTC.TAG, "Found Front Facing Camera");
                    return videoCapturer;
                }
            }
        }

        // Back Facing Video Device
        for (String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    Log.d(FTWebRTC.TAG, "Found Back Facing Camera");
                    return videoCapturer;
                }
            }
        }
        Log.d(FTWebRTC.TAG, "Did not find any Cameras");
        return null;
    }


    /**
     * Queued so the peer is built after the factory exists; the callback then runs on the executor
     * thread.
     */
    void createPeer(Map<String, Object> options, PeerCallback callback){
        executorService.execute(
                () -> createPeerInternal(options, callback));
    }

    /**
     * If FTWebRTCPeer.createPeer returns null, the failure is reported through onPeerFailed and
     * nothing is stored.
     */
    private synchronized void createPeerInternal(Map<String, Object> options, PeerCallback callback){
        FTWebRTCPeer peer = FTWebRTCPeer.createPeer(this, options);
        if(peer != null) {
            peers.add(peer);
            callback.onPeerCreated(peer);
        } else {
            callback.onPeerFailed();
        }
    }

    void sendMessage(String className, Object data){
        // Outgoing messages are only handed to the observer; this class does not deliver them
        // itself.
        observer.onSendMessage(className, data);
    }

    void addStream(FTWebRTCPeer peer){
        // Reports a peer's remote stream to the observer.
        observer.onPeerAdded(this, peer, peer.stream);
    }

    List<FTWebRTCPeer> getPeers(){
        // Null filters match every peer, so this returns a copy of the whole list.
        return getPeers(null, null);
    }

    /**
     * A null userID or type skips that filter; for example, (u1, null) returns every peer of user
     * u1 whatever its type. The result is always a new list, so callers may keep it while peers
     * change.
     */
    synchronized List<FTWebRTCPeer> getPeers(String userID, String type){
        List<FTWebRTCPeer> tempList = new ArrayList<>();
        for (FTWebRTCPeer peer : peers) {
            if(userID != null && !peer.id.equals(userID))
                    continue;

            if(type != null && !peer.type.equals(type))
                    continue;

            tempList.add(peer);
        }
        return tempList;
    }

    /**
     * Expects args[0] to be a JSONArray of server objects; anything else adds nothing. An entry
     * with "url" adds that one server without credentials. An entry with "urls" adds one server
     * per array element, and sets username and password only when both "username" and "credential"
     * are present.
     */
    void addServer(Object[] args){
        if (args.length > 0 && args[0] instanceof JSONArray) {
            JSONArray servers = (JSONArray) args[0];

            for (int i = 0; i < servers.length(); i++) {

                // A JSONException abandons only the current entry; later entries are still read.
                try {
                    Object obj = servers.get(i);
                    if(obj instanceof JSONObject) {

                        JSONObject server = (JSONObject) obj;
                        if (server.has("url")) {
                            String url = server.getString("url");
                            Log.d("FT_WebRTC", "Found url: " + url);

                            iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());

                        } else if (server.has("urls")) {

                            String url;
                            String username = null;
                            String credential = null;
                            boolean hasCredential = false;
                            if (server.has("username") && server.has("credential")) {
                                Log.d(FTWebRTC.TAG, "Found username and credentials.");
                                hasCredential = true;
                                username = server.getString("username");
                                credential = server.getString("credential");
                            }

                            // A "urls" value that is not an array adds nothing. For example,
                            // {urls: [stun:a, turn:b], username: u, credential: c} adds two
                            // servers, each with u and c.
                            if (server.get("urls") instanceof JSONArray) {
                                JSONArray urls = (JSONArray) server.get("urls");
                                for (int j = 0; j < urls.length(); j++) {
                                    Log.d(FTWebRTC.TAG, "url: " + i + ": " + urls.getString(j));
                                    url = urls.getString(j);
                                    if (hasCredential) {
                                        iceServers.add(PeerConnection.IceServer.builder(url).setUsername(username).setPassword(credential).createIceServer());
                                    } else {
                                        iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Remove all the peers matching the userID and type parameters
     * The userID and type uniquely identify peers in a room.
     */
    synchronized void removePeers(String userID, String type){
        // A peer is removed only when both its id and its type match. The survivors go into a new
        // list that replaces peers, so the list being iterated is never modified.
        List<FTWebRTCPeer> removedPeers = new ArrayList<>();
        List<FTWebRTCPeer> temp = new ArrayList<>();

        for (FTWebRTCPeer peer : this.peers){
            if (peer.id.equals(userID) && peer.type.equals(type)) {
                removedPeers.add(peer);
            } else {
                temp.add(peer);
            }
        }

        // Swapping list of peers
        this.peers = temp;

        // for calling functions using FTWebRTC instance for local object cleanup
        FTWebRTCPeer[] removedPeerArray = new FTWebRTCPeer[removedPeers.size()];
        removedPeers.toArray(removedPeerArray);

        // The removed peers are not closed here; closing them is left to the observer, for example
        // through cleanUpRemotePeers. This call runs on the caller's thread while the lock is
        // held.
        observer.onPeersRemoved(this, removedPeerArray);
    }

    /**
     * Stop and dispose of all the objects.
     */
    void stop(){
        // Queued so that teardown runs after any setup or peer work already submitted.
        executorService.execute(this::stopInternal);
    }

    /**
     * Handle an iceDisconnect
     */
    void iceDisconnected(FTWebRTCPeer peer ){
        // Removes every peer with the same id and type as the disconnected one and reports them
        // through onPeersRemoved.
        removePeers(peer.id, peer.type);
    }

    /**
     * Each peer passed in must still hold its connection. For each one, the local stream is
     * detached, the connection is closed and disposed, and pc is set to null.
     */
    void cleanUpRemotePeers(FTWebRTCPeer[] peers){
        Log.d(FTWebRTC.TAG, "Cleaning up peers.");
        for (FTWebRTCPeer peer : peers) {

            if(localMediaStream != null)
                peer.pc.removeStream(localMediaStream);
            peer.pc.close();
            peer.pc.dispose();
            peer.pc = null;
        }
    }

    /**
     * Disposes in this order: peers, then local tracks and stream, audio source, capturer (stopped
     * first), video source and texture helper, and finally the factory, after everything made from
     * it.
     */
    private synchronized void stopInternal() {

        Log.d(FTWebRTC.TAG, "Stop Internal");

        iceServers.clear();
        for (FTWebRTCPeer peer : peers) {
            Log.d(FTWebRTC.TAG, "Cleaning up peers.");
            // Detaches each peer from this object before its connection is disposed.
            peer.parent = null;

            if(localMediaStream != null)
                peer.pc.removeStream(localMediaStream);
            peer.pc.close();
            peer.pc.dispose();
            peer.pc = null;
        }
        peers.clear();


        if (localMediaStream != null) {
            Log.d(FTWebRTC.TAG, "Cleaning up Local Media Stream");
            // Tracks are disposed and the lists cleared before the stream itself is disposed, so
            // the stream no longer holds disposed tracks; the local track fields, disposed here,
            // are cleared so they are not disposed twice below.
            for (AudioTrack audioTrack : localMediaStream.audioTracks) {
                audioTrack.dispose();
            }
            localMediaStream.audioTracks.clear();
            localAudioTrack = null;
            for (VideoTrack videoTrack : localMediaStream.videoTracks) {
                videoTrack.dispose();
            }
            localMediaStream.videoTracks.clear();
            localVideoTrack = null;

            localMediaStream.dispose();
            localMediaStreamdisposed = true;
        }

        if (audioSource != null) {
            Log.d(FTWebRTC.TAG, "Cleaning up AudioSource");
            audioSource.dispose();
            audioSource = null;
        }

        if (videoCapturer != null) {
            Log.d(FTWebRTC.TAG, "Cleaning up VideoCapturer");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // Ignored; the capturer is disposed regardless
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        if (videoSource != null) {
            Log.d(FTWebRTC.TAG, "Cleaning up VideoSource");
            videoSource.dispose();
            videoSource = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (camera2Enumerator != null) {
            camera2Enumerator = null;
        }

        // A track is still set here only when localMediaStream was null, because the block above
        // nulls both track fields.
        if(localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }

        if(localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }

        if (factory != null) {
            Log.d(FTWebRTC.TAG, "Cleaning up PeerConnectionFactory");
            factory.dispose();
            factory = null;
        }

        // A later softReset sets this flag again.
        hasBeenSoftReset = false;
    }

    void softReset(){
        executorService.execute(this::softResetBackground);
    }

    /**
     * Drops every peer connection and the ICE servers but keeps the factory, camera and local
     * stream. The observer then receives onReady again on the executor thread.
     */
    private synchronized void softResetBackground(){
        hasBeenSoftReset = true;
        iceServers.clear();
        for (FTWebRTCPeer peer : peers) {
            peer.pc.removeStream(localMediaStream);

            peer.pc.dispose();
        }
        peers.clear();

        iceServers.clear();
        // Calling this again will not recreate local stream
        observer.onReady(this);
    }

    /**
     * Reads the front-facing camera names from the Camera1 API and parses each into key/value
     * pairs. The name is split on commas, each piece is trimmed and split on spaces, and the first
     * token becomes the key and the second the value. For example, "Alpha 1, Beta two" gives
     * Alpha→1 and Beta→two; with several front cameras, later names overwrite equal keys.
     */
    Map<String, String> getCameraInfo(){
        Map<String, String> properties = new HashMap<>();

        Camera1Enumerator camera1Enumerator = new Camera1Enumerator();
        String[] deviceNames = camera1Enumerator.getDeviceNames();
        // Front Facing Video Device
        for (String deviceName : deviceNames) {
            if (camera1Enumerator.isFrontFacing(deviceName)) {
                Log.d(FTWebRTC.TAG, "Camera Info: " + deviceName);
                String[] keyValues = deviceName.split(",");
                for(String kv : keyValues){
                    String[] pair = kv.trim().split(" ");
                    properties.put(pair[0], pair[1]);
                }
            }
        }

        return properties;
    }


    /**
     * Observer for when things happen in FTWebRTC
     */
    interface Observer {

        /**
         * Called when the peer connection factory has been set up,
         * and again after a soft reset.
         */
        void onReady(FTWebRTC webrtc);

        /**
         * Receives the peers that removePeers took out of the list, on the thread that called
         * removePeers.
         */
        void onPeersRemoved(FTWebRTC webrtc, FTWebRTCPeer[] peers);

        /**
         * Called from the executor once the camera video track has been added to the local stream.
         */
        void onLocalStreamAdded(FTWebRTC webrtc, MediaStream stream);
        void onLocalStreamRemoved(FTWebRTC webrtc, MediaStream stream);
        void onPeerAdded(FTWebRTC webrtc, FTWebRTCPeer peer, MediaStream stream);

        void onIceDisconnected(FTWebRTC webrtc);

        void onReconnecting(FTWebRTC webrtc);
        void onReset(FTWebRTC webrtc);
        void onSendMessage(String className, Object data);
    }

    /**
     * Callback for when a FTWebRTCPeer is created.
     */
    interface PeerCallback {
        /**
         * Called on the executor thread while createPeerInternal holds the lock.
         */
        void onPeerCreated(FTWebRTCPeer peer);
        void onPeerFailed();
    }
}
