/*
 * Runs one WebRTC peer connection to a remote participant and carries its signaling through the
 * parent FTWebRTC. createPeer turns the peer's params and the parent's config into media
 * constraints, builds the PeerConnection with this object's observer, opens a data channel and,
 * except for screen peers, adds the local stream. start sends an offer, and handleMessage takes
 * incoming offer, answer and candidate messages. Outgoing SDP and candidates leave through
 * sendMessage, wrapped with this peer's id, sid and type. Work on iceCache, channels and stream is
 * posted to the parent's executor. Remote candidates that arrive before local gathering starts
 * wait in iceCache until it does.
 */
package com.weltera.ft_sdk;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class FTWebRTCPeer {
    private static final String TAG = "FT_WebRTCPeer";

    /**
     * Owner that relays every outgoing signaling message and is told of new remote streams and ICE
     * disconnects.
     */
    FTWebRTC parent;
    /**
     * Remote peer's id; it goes out as the "to" field of each signaling message and prefixes log
     * lines.
     */
    String id;
    /**
     * Session id sent with every message; when the params give none, it is the millisecond clock
     * as text.
     */
    String sid;
    /**
     * Peer type, "video" by default; "screen" skips adding the local stream, and the value goes
     * out as client_type.
     */
    String type;
    JSONObject personInfo;
    /**
     * Built from the peerConnectionConstraints in parent.config; used both to create the
     * PeerConnection and for createAnswer.
     */
    MediaConstraints constraints;
    /**
     * Mandatory pairs from the receiveMedia option, used as the createOffer constraints in start.
     */
    MediaConstraints receiveMedia;
    PeerConnection pc;
    /**
     * Last state reported by onIceConnectionChange; null until the first report.
     */
    PeerConnection.IceConnectionState iceConnectionState;
    /**
     * Remote candidates received while local gathering is still NEW; drained once gathering moves
     * on.
     */
    List<IceCandidate> iceCache = new ArrayList<>();
    boolean enableDataChannels;

    /**
     * Executor taken from the parent; the runnables below run here instead of on the observer's
     * callback thread.
     */
    private final ScheduledExecutorService executorService;

    /**
     * Private, so peers are only built by createPeer, which fills in the other fields.
     */
    private FTWebRTCPeer(ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Remote stream, set in onAddStream just before the parent is told.
     */
    MediaStream stream = null;
    /**
     * Locally created channel labelled simplewebrtc; dataChannelObserver reads its state and
     * messages.
     */
    DataChannel dataChannel;
    /**
     * Channels opened by the remote side, keyed by label; a second channel with the same label
     * replaces the first.
     */
    Map<String, DataChannel> channels = new HashMap<>();


    /**
     * Only the gathering, candidate, stream, data channel and ICE connection events do more than
     * log.
     */
    private org.webrtc.PeerConnection.Observer observer = new org.webrtc.PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, id + " onSignalingChange: " + signalingState.toString());
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, id + " onIceConnectionChange: " + iceConnectionState.toString());
            // Stored before notifying, so the parent can read the new state from this peer.
            FTWebRTCPeer.this.iceConnectionState = iceConnectionState;
            // Only DISCONNECTED is reported to the parent; other states such as FAILED or CLOSED
            // are just recorded.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED && parent != null) {
                parent.iceDisconnected(FTWebRTCPeer.this);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, id + " onIceConnectionReceivingChange: " + b);
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, id + " onIceGatheringChange: " + iceGatheringState.toString());
            // Runs on the same executor as processIce, which is reached through handleMessage's
            // runnable, so both change iceCache from there.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    switch (iceGatheringState) {
                        // On COMPLETE the cache is dropped and the remote side is told that no
                        // more local candidates follow.
                        case COMPLETE:
                            iceCache.clear();
                            sendMessage("endOfCandidates", "'");
                            break;
                        // Leaving NEW flushes the candidates processIce cached into the
                        // connection, then empties the cache.
                        case GATHERING:
                            for (IceCandidate candidate : iceCache) {
                                pc.addIceCandidate(candidate);
                            }
                            iceCache.clear();
                        case NEW:
                            break;
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each local candidate is sent at once, not through the executor, with sdpMid,
            // sdpMLineIndex and the candidate line nested under "candidate", the shape processIce
            // reads on the other side; a JSON error drops it silently.
            Log.d(TAG, id + " sending ice candidate");
            try {
                JSONObject payload = new JSONObject();
                JSONObject candidate = new JSONObject();
                candidate.put("sdpMid", iceCandidate.sdpMid);
                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidate.put("candidate", iceCandidate.sdp);
                payload.put("candidate", candidate);
                sendMessage("candidate", payload);
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Log.d(TAG, id + " onIceCandidatesRemoved");
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            // The stream is stored on the executor before parent.addStream, so the parent finds it
            // set on this peer.
            FTWebRTCPeer.this.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, id + " added stream");
                    stream = mediaStream;
                    parent.addStream(FTWebRTCPeer.this);
                }
            });

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, id + " on stream removed");
        }

        @Override
        public void onDataChannel(final DataChannel d) {
            // Remote-opened channels are recorded on the executor; no observer is registered on
            // them here.
            FTWebRTCPeer.this.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, id + " did open data channel " + d.label());
                    channels.put(d.label(), d);
                }
            });
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, id + " onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            Log.d(TAG, id + " onAddTrack");
        }
    };

    /**
     * Observer for the local simplewebrtc channel only, registered in createPeer.
     */
    private DataChannel.Observer dataChannelObserver = new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(long l) {

        }

        @Override
        public void onStateChange() {
            // Reads the local dataChannel field, the one channel this observer is registered on.
            Log.d(TAG, "DataChannel: onStateChange: " + dataChannel.state());
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data;
            // Copies the buffer's remaining bytes and decodes them with the platform default
            // charset.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            String msg = new String(bytes);
            try {
                // Text that is not JSON throws and its stack is logged; JSON with a type field
                // reaches only the default branch and is logged as unknown.
                JSONObject json = new JSONObject(msg);
                if (json.has("type")) {
                    String event = json.getString("type");
                    switch (event) {
                        default:
                            Log.d(TAG, "Got unknown type: " + json.get("type"));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, Arrays.toString(e.getStackTrace()));
            }
        }
    };

    /**
     * Builds a peer from the inbound params plus parent.config; if a JSON lookup fails, for
     * example when id is missing, it prints the stack and returns null.
     */
    static FTWebRTCPeer createPeer(FTWebRTC parent, Map<String, Object> inboundParams) {
        try {
            JSONObject params = new JSONObject(inboundParams);

            String id = params.getString("id");
            // Defaults for absent options: type "video", enableDataChannels true, sid from the
            // clock, personInfo null; for example {id: "p1"} gives a video peer with data channels
            // on.
            String type = params.has("type") ? params.getString("type") : "video";
            boolean enableDataChannels = !params.has("enableDataChannels") || params.getBoolean("enableDataChannels");
            String sid = params.has("sid") ? params.getString("sid") : Long.toString(System.currentTimeMillis());
            JSONObject personInfo = params.has("personInfo") ? params.getJSONObject("personInfo") : null;

            FTWebRTCPeer _peer = new FTWebRTCPeer(parent.executorService);
            _peer.id = id;
            _peer.type = type;
            _peer.enableDataChannels = enableDataChannels;
            _peer.sid = sid;
            _peer.parent = parent;
            _peer.personInfo = personInfo;
            _peer.constraints = new MediaConstraints();

            // Each key under mandatory and under optional becomes one KeyValuePair with its value
            // read as a string, e.g. {"mandatory": {"DtlsSrtpKeyAgreement": "true"}} adds one
            // mandatory pair.
            if (parent.config.has("peerConnectionConstraints")) {
                JSONObject constraints = parent.config.getJSONObject("peerConnectionConstraints");

                if (constraints.has("mandatory")) {
                    JSONObject mandatory = constraints.getJSONObject("mandatory");
                    for (Iterator<String> iterator = mandatory.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        String value = mandatory.getString(key);
                        MediaConstraints.KeyValuePair p = new MediaConstraints.KeyValuePair(key, value);
                        _peer.constraints.mandatory.add(p);
                    }
                }

                if (constraints.has("optional")) {
                    JSONObject optional = constraints.getJSONObject("optional");
                    for (Iterator<String> iterator = optional.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        String value = optional.getString(key);
                        MediaConstraints.KeyValuePair p = new MediaConstraints.KeyValuePair(key, value);

                        _peer.constraints.optional.add(p);
                    }
                }
            }

            _peer.receiveMedia = new MediaConstraints();
            JSONObject receiveParams = null;
            // Per-peer receiveMedia takes precedence over the parent's; either way every pair goes
            // into mandatory, e.g. {OfferToReceiveAudio: "true"} adds that one mandatory pair.
            if (params.has("receiveMedia")) {
                receiveParams = params.getJSONObject("receiveMedia");
            } else if (parent.config.has("receiveMedia")) {
                receiveParams = parent.config.getJSONObject("receiveMedia");
            }
            if (receiveParams != null) {
                for (Iterator<String> iterator = receiveParams.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    String value = receiveParams.getString(key);
                    MediaConstraints.KeyValuePair p = new MediaConstraints.KeyValuePair(key, value);
                    _peer.receiveMedia.mandatory.add(p);
                }
            }

            // The observer is attached here, so its callbacks can start as soon as the connection
            // exists.
            _peer.pc = parent.factory.createPeerConnection(parent.iceServers, _peer.constraints, _peer.observer);

            DataChannel.Init init = new DataChannel.Init();
            // Fixed channel id 1 is set for the locally created channel.
            init.id = 1;
            if (_peer.pc != null) _peer.dataChannel = _peer.pc.createDataChannel("simplewebrtc", init);

            _peer.dataChannel.registerObserver(_peer.dataChannelObserver);

            // Screen peers only receive; every other type sends parent.localMediaStream.
            if (!type.equals("screen")) {
                _peer.pc.addStream(parent.localMediaStream);
            }

            return _peer;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Posts to the executor so signaling runs off the caller's thread, alongside the ICE cache
     * flush in onIceGatheringChange.
     */
    void handleMessage(final JSONObject message) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                handleMessageInternal(message);
            }
        });
    }

    //////////////////////////////
    // Private API
    //////////////////////////////
    private void handleMessageInternal(final JSONObject message) {
        // Dispatches on type and ignores unknown types; a missing type or payload throws
        // JSONException, which is printed and the message dropped.
        try {
            String type = message.getString("type");
            switch (type) {
                // Answering side: set the remote offer, then createAnswer with the connection
                // constraints, then set the answer locally, and only then send it; each step waits
                // on the previous one's success, and failures are only logged, so no answer goes
                // out.
                case "offer":
                    String sdpOffer = message.getJSONObject("payload").getString("sdp");
                    SessionDescription remoteSDP = new SessionDescription(SessionDescription.Type.OFFER, sdpOffer);
                    pc.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            Log.d(TAG, "offer create success");
                        }

                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "offer onSetSuccess remoteSDP");

                            pc.createAnswer( new SdpObserver() {
                                @Override
                                public void onCreateSuccess(final SessionDescription localDescription) {
                                    Log.d(TAG, "Answer onCreateSuccess");

                                    // The answer is sent only after setLocalDescription succeeds,
                                    // using the description captured from createAnswer.
                                    pc.setLocalDescription(new SdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription sessionDescription) {
                                            Log.d(TAG, "setLocal onCreateSuccess");
                                        }

                                        @Override
                                        public void onSetSuccess() {
                                            Log.d(TAG, "setLocal onSetSuccess");
                                            try {
                                                JSONObject payload = new JSONObject();
                                                payload.put("type", "answer");
                                                payload.put("sdp", localDescription.description);
                                                sendMessage("answer", payload);
                                            } catch (JSONException ignored) {
                                            }
                                        }

                                        @Override
                                        public void onCreateFailure(String s) {
                                            Log.e(TAG, "setLocal onCreateFailure: " + s);
                                        }

                                        @Override
                                        public void onSetFailure(String s) {
                                            Log.e(TAG, "setLocal onSetFailure: " + s);
                                        }
                                    }, localDescription);
                                }

                                @Override
                                public void onSetSuccess () {
                                    Log.e(TAG, "Answer onSetSuccess");
                                }

                                @Override
                                public void onCreateFailure (String s){
                                    Log.e(TAG, "Answer onCreateFailure: " + s);
                                }

                                @Override
                                public void onSetFailure (String s){
                                    Log.e(TAG, "Answer onSetFailure: " + s);
                                }

                            }, constraints);
                        }

                        @Override
                        public void onCreateFailure(String s) {
                            Log.e(TAG, "offer create failed" + s);
                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.e(TAG, "offer set remote failed" + s);
                        }
                    }, remoteSDP);


                    break;
                // Reply to the offer sent by start; it only sets the remote description, and
                // failures are logged at debug level.
                case "answer":
                    String sdpAnswer = message.getJSONObject("payload").getString("sdp");
                    SessionDescription remoteAnswerSDP = new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer);
                    pc.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            Log.d(TAG, "answer onCreateSuccess");
                        }

                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "answer onSetSuccess");
                        }

                        @Override
                        public void onCreateFailure(String s) {
                            Log.d(TAG, "answer onCreateFailure" + s);
                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.d(TAG, "answer onSetFailure" + s);
                        }
                    }, remoteAnswerSDP);
                    break;
                // The payload is passed whole because processIce reads the nested "candidate"
                // object itself.
                case "candidate":
                    final JSONObject candidate = message.getJSONObject("payload");
                    processIce(candidate);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void processIce(JSONObject candidateMessage) {
        Log.d(TAG, "Process Ice Candidate");
        // Candidates for a closed connection are dropped.
        if (pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
            return;
        }
        try {
            // Expects {candidate: {candidate, sdpMLineIndex, sdpMid}}, the shape onIceCandidate
            // sends; a missing field prints the exception and the candidate is dropped.
            JSONObject candidate = candidateMessage.getJSONObject("candidate");
            String line = candidate.getString("candidate");
            int sdpMLineIndex = candidate.getInt("sdpMLineIndex");
            String sdpMid = candidate.getString("sdpMid");
            final IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, line);
            // Local gathering state decides the handling: GATHERING and COMPLETE add the candidate
            // now, and NEW caches it for the flush in onIceGatheringChange.
            switch (pc.iceGatheringState()) {
                case GATHERING:
                    pc.addIceCandidate(iceCandidate);
                    break;
                case NEW:
                    iceCache.add(iceCandidate);
                    break;
                case COMPLETE:
                    pc.addIceCandidate(iceCandidate);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the payload as {to, sid, client_type, type, payload} and hands it to the parent under
     * the "message" event; without a parent nothing is sent but the send is still logged, and a
     * JSON error skips both.
     */
    private void sendMessage(String messageType, Object payload) {
        try {
            JSONObject message = new JSONObject();
            message.put("to", id);
            message.put("sid", sid);
            message.put("client_type", type);
            message.put("type", messageType);
            message.put("payload", payload);

            if (parent != null) {
                parent.sendMessage("message", message);
            }
            Log.d(TAG, "sending " + messageType + " message");
        } catch (JSONException ignored) {
        }
    }


    /**
     * Unlike sendMessage, this passes name and message to the parent as given, without this peer's
     * id or sid.
     */
    void send(String name, Object message) {
        parent.sendMessage(name, message);
    }

    /**
     * Calling side: createOffer with receiveMedia, set the offer locally, then send it; the remote
     * answer comes back through handleMessage.
     */
    void start() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Starting peer " + id);
                pc.createOffer(new SdpObserver() {
                    // Create Offer Observer
                    @Override
                    public void onCreateSuccess(final SessionDescription sessionDescription) {
                        Log.d(TAG, "Offer onCreateSuccess");

                        pc.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {
                            }

                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Offer setRemote onSetSuccess");
                                try {
                                    JSONObject payload = new JSONObject();
                                    payload.put("type", "offer");
                                    // Sends the offer captured from createOffer only after it has
                                    // been set locally.
                                    payload.put("sdp", sessionDescription.description);
                                    sendMessage("offer", payload);
                                } catch (JSONException ignored) {
                                }
                            }

                            // Failures to set the offer are not logged, so the offer is simply
                            // never sent.
                            @Override
                            public void onCreateFailure(String s) {
                            }

                            @Override
                            public void onSetFailure(String s) {

                            }
                        }, sessionDescription);
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "Offer onSetSuccess");
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        Log.e(TAG, "Offer onCreateFailure: " + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        Log.e(TAG, "Offer onSetFailure: " + s);
                    }
                }, receiveMedia);
            }
        });

    }

}
