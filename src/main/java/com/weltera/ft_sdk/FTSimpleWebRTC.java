/*
 * Connects a socket.io signaling server to an FTWebRTC instance and routes traffic between them.
 * The constructor merges caller options into fixed defaults, builds a person-info object that is
 * attached to every outgoing message, and registers socket listeners. Incoming "message" events
 * are matched to peers by sender id plus client type; offers reuse or create a peer, and all other
 * types go to the existing peers. Readiness depends on four flags (socket connected, STUN
 * received, TURN received, WebRTC ready), and each setter re-checks them. Socket work is queued on
 * webrtc.executorService, so the constructor must finish before connect(), joinRoom() or
 * leaveRoom() are called.
 */
package com.weltera.ft_sdk;

import android.content.Context;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;

public class FTSimpleWebRTC {
    static String TAG = "FT_WebRTCClient";
    /**
     * Adapter that forwards FTWebRTC events to observer, passing this client in place of the
     * FTWebRTC argument. It is built before observer is assigned, but each callback reads the
     * field only when it fires.
     */
    private final FTWebRTC.Observer webRTCObserver;
    /**
     * Receives every forwarded event, plus onReady and onConnectionFailure from this class.
     */
    private Observer observer;
    /**
     * JSON form of the defaults after overrides, so it holds only the keys listed in the
     * constructor.
     */
    private final JSONObject config;
    private Socket connection;
    /**
     * These four flags are combined in checkConnectionState; all must be true for onReady.
     */
    private boolean isConnected = false;
    private boolean hasTurn = false;
    private boolean hasStun = false;
    private boolean hasWebRTC = false;
    /**
     * Added under "info" to each message FTWebRTC sends through onSendMessage.
     */
    private JSONObject personInfo;
    /**
     * Assigned at the end of the constructor; the socket listeners and runOnClientThread all
     * depend on it.
     */
    FTWebRTC webrtc;


    @SuppressWarnings("HardCodedStringLiteral")
    FTSimpleWebRTC(EglBase.Context eglContext, Context context, Map<String, Object> opts, Observer obs) throws URISyntaxException {
        webRTCObserver = new FTWebRTC.Observer() {
            @Override
            public void onReady(FTWebRTC webRTC) {
                setHasWebRTC(true);
            }


            @Override
            public void onPeerAdded(FTWebRTC webRTC, FTWebRTCPeer peer, MediaStream stream) {
                observer.onPeerAdded(FTSimpleWebRTC.this, peer, stream);
            }


            @Override
            public void onPeersRemoved(FTWebRTC webRTC, FTWebRTCPeer[] peers) {
                observer.onPeersRemoved(FTSimpleWebRTC.this, peers);
            }


            @Override
            public void onReset(FTWebRTC webRTC) {
                observer.onReset(FTSimpleWebRTC.this);
            }


            @Override
            public void onReconnecting(FTWebRTC webRTC) {
                observer.onReconnecting(FTSimpleWebRTC.this);
            }


            @Override
            public void onLocalStreamAdded(FTWebRTC webRTC, MediaStream stream) {
                observer.onLocalStreamAdded(FTSimpleWebRTC.this, stream);
            }


            @Override
            public void onLocalStreamRemoved(FTWebRTC webRTC, MediaStream stream) {
                observer.onLocalStreamRemoved(FTSimpleWebRTC.this, stream);
            }


            // Runs on the client thread. It puts personInfo into the outgoing object, which
            // changes the caller's object. If put throws JSONException, the original args are
            // emitted without info.
            @Override
            public void onSendMessage(String name, Object args) {
                runOnClientThread(() ->
                {
                    try {
                        JSONObject data = (JSONObject) args;
                        data.put("info", personInfo);
                        connection.emit(name, data);
                    } catch (JSONException e) {
                        connection.emit(name, args);
                    }
                });
            }


            @Override
            public void onIceDisconnected(FTWebRTC webRTC) {
                observer.onIceDisconnected(FTSimpleWebRTC.this);
            }
        };

        this.observer = obs;

        // Only keys present here can be set by the caller, so these entries define the accepted
        // options.
        Map<String, Object> defaults = new HashMap<>();

        defaults.put("url", "https://sandbox.simplewebrtc.com:443/");
        defaults.put("enableDataChannels", true);
        defaults.put("email", "");
        defaults.put("last_name", "");
        defaults.put("first_name", "");

        Map<String, String> receiveMedia = new HashMap<>();
        receiveMedia.put("offerToReceiveAudio", "true");
        receiveMedia.put("offerToReceiveVideo", "true");
        defaults.put("receiveMedia", receiveMedia);

        // Unknown option keys are ignored. For example, opts {"url": u, "room": r} replaces url
        // and drops room.
        for (Map.Entry<String, Object> option : opts.entrySet()) {
            if (defaults.containsKey(option.getKey())) {
                defaults.put(option.getKey(), option.getValue());
            }
        }

        // The nested receiveMedia map becomes a JSONObject here, which is what
        // optJSONObject("receiveMedia") reads in joinRoomInternal. Its values are the strings
        // "true", not booleans.
        config = new JSONObject(defaults);

        String ft_personName = "";
        String ft_fisrt_name = "";
        String ft_last_name = "";

        // The name keys always exist from the defaults. With first_name "X" and last_name "",
        // person_name becomes "X " with a trailing space.
        try {
            ft_personName = config.getString("first_name") + " " + config.getString("last_name");
            ft_fisrt_name = config.getString("first_name");
            ft_last_name = config.getString("last_name");
        } catch (JSONException e) {
            // Names stay empty
        }

        Map<String, Object> personMap = new HashMap<>();
        // Person and session fields are read from the global instance once, here. Later changes to
        // them are not seen by this client.
        personMap.put("person_id", FTGlobals.getInstanceDC().personId);
        personMap.put("person_name", ft_personName);
        personMap.put("first_name", ft_fisrt_name);
        personMap.put("last_name", ft_last_name);
        personMap.put("session_id", FTGlobals.getInstanceDC().sessionID);
        personMap.put("session_id_decrypted", FTGlobals.getInstanceDC().sessionIDDecrypted);
        personMap.put("employee_role", 0);
        personMap.put("is_employee", 0);
        personInfo = new JSONObject(personMap);

        // A url that is not a String is replaced by an empty string before the socket is created.
        this.connection = IO.socket(defaults.get("url") instanceof String ? (String)defaults.get("url") : "");
        this.connection.on("connect", (Object... params) ->
        {
            setConnected(true);
        });
        // A connect error clears the connection, STUN and TURN flags but keeps hasWebRTC, so
        // readiness waits for a new connect and new server lists.
        this.connection.on(Socket.EVENT_CONNECT_ERROR, (Object... params) -> {
            Log.e(TAG, "ws error");
            setConnected(false);
            setHasStun(false);
            setHasTurn(false);
            observer.onConnectionFailure(FTSimpleWebRTC.this);
        });
        // All signaling payloads arrive on "message" and go through processMessage.
        this.connection.on("message", (Object... params) -> FTSimpleWebRTC.this.processMessage(params));

        this.connection.on("stunservers", (Object... params) ->
        {
            // The raw event arguments are passed to FTWebRTC as they are. The flag is set only
            // after addServer returns.
            webrtc.addServer(params);
            setHasStun(true);
        });

        this.connection.on("turnservers", (Object... params) ->
        {
            webrtc.addServer(params);
            setHasTurn(true);
        });

        //Remove the peers named in a "remove" message
        this.connection.on("remove", (Object... params) -> {
            Log.d(TAG, "socketio remove message");
            for (Object p : params) {
                if (p instanceof JSONObject) {
                    try {
                        JSONObject data = (JSONObject) p;

                        // A missing "id" throws and skips only that entry; "type" defaults to
                        // "video".
                        final String id = data.getString("id");
                        final String type = data.optString("type", "video");
                        webrtc.removePeers(id, type);
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }
            }
        });

        // Receives the merged defaults map, not the options the caller passed in.
        webrtc = new FTWebRTC(eglContext, context, defaults, webRTCObserver);
    }


    /////////////////////////////////////////////////////////////////////
    // SocketIO Methods
    /////////////////////////////////////////////////////////////////////
    private void setConnected(boolean connected) {
        // Each setter re-runs the readiness check, so onReady fires on every flag update that
        // leaves all four true. This can happen more than once, for example when server lists
        // arrive again.
        this.isConnected = connected;
        this.checkConnectionState();
    }


    private void setHasTurn(boolean hasTurn) {
        this.hasTurn = hasTurn;
        this.checkConnectionState();
    }


    private void setHasStun(boolean hasStun) {
        this.hasStun = hasStun;
        this.checkConnectionState();
    }


    private void setHasWebRTC(boolean hasWebRTC) {
        this.hasWebRTC = hasWebRTC;
        this.checkConnectionState();
    }


    /**
     * Any false flag suppresses onReady silently; nothing reports that the client is not ready.
     */
    private void checkConnectionState() {
        if (this.isConnected && this.hasTurn && this.hasStun && this.hasWebRTC) {
            observer.onReady(FTSimpleWebRTC.this);
        }
    }


    /**
     * Process incoming messages
     *
     * @param args Array of received arguments
     */
    private void processMessage(@SuppressWarnings("RedundantSuppression") Object... args) {
        //Ensure a JSONObject was sent
        if (args.length == 0 || !(args[0] instanceof JSONObject)) {
            // Payloads that are not a JSONObject are logged and dropped.
            Log.w(TAG, "ws empty message");
            return;
        }

        //Response data
        JSONObject message = (JSONObject) args[0];
        String sid;

        try {
            // from, type, client_type and info are all required. If any is missing, getString or
            // getJSONObject throws and the whole message is dropped after the stack trace is
            // printed.
            final String from = message.getString("from");
            final String type = message.getString("type");
            final String clientType = message.getString("client_type");

            JSONObject personInfo = message.getJSONObject("info");

            //Create the ID of the peer
            sid = from + "_" + clientType;

            //Get all the peers by their ID
            final List<FTWebRTCPeer> peers = webrtc.getPeers(from, clientType);

            // Only offers can create a peer. Every other message type goes to the peers already
            // found for this sender.
            if (type.equals("offer")) {
                FTWebRTCPeer peerMatch = null;

                if (peers.size() > 0) {
                    for (FTWebRTCPeer peer : peers) {
                        // If several peers share the sid, the last one in the list wins.
                        if (peer.sid.equals(sid)) {
                            peerMatch = peer;
                        }
                    }
                }

                if (peerMatch == null) {
                    // optString returns an empty string, not null, when the key is absent.
                    String broadcaster = message.optString("broadcaster");

                    Map<String, Object> options = new HashMap<>();

                    options.put("id", from);
                    options.put("sid", sid);
                    options.put("type", clientType);
                    options.put("personInfo", personInfo);
                    // Data channels need the config option and a non-screen client type.
                    options.put("enableDataChannels", (config.optBoolean("enableDataChannels", false) && !clientType.equals("screen")));

                    // A screen offer without a broadcaster is tagged with this socket's id, when
                    // that id is known.
                    if (clientType.equals("screen") && broadcaster.isEmpty() && this.connection.id() != null) {
                        options.put("broadcaster", this.connection.id());
                    }


                    // Peer creation reports back through a callback. The offer is handed to the
                    // new peer only inside onPeerCreated, so a failed creation drops the offer
                    // with a warning.
                    webrtc.createPeer(options,
                            new FTWebRTC.PeerCallback() {
                                @Override
                                public void onPeerCreated(FTWebRTCPeer peer) {
                                    peer.handleMessage(message);
                                }


                                @Override
                                public void onPeerFailed() {
                                    Log.w(TAG, "ws unable to create peer");
                                }
                            }
                    );
                } else {
                    peerMatch.handleMessage(message);
                }
            } else if (peers.size() > 0) {
                for (FTWebRTCPeer peer : peers) {
                    peer.handleMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Connect to the signaling server
     */
    void connect() {
        // Connecting is queued on the same executor as all other socket work, so it runs in order
        // with them.
        webrtc.executorService.execute(() -> connection.connect());
    }


    /**
     * Join a room and create a peer if one isn't already being create or associated
     *
     * @param name     The unique name of the room you wish to join
     * @param password The temporary key used to validate you on the signaling server.
     */
    void joinRoom(String name, String password, Runnable onSuccessJoinRoom) {
        // Queued on the client thread; the emit and its acknowledgement handling happen there.
        runOnClientThread(() -> joinRoomInternal(name, password, onSuccessJoinRoom));
    }


    private void joinRoomInternal(String name, String password, Runnable onSuccessJoinRoom) {
        Log.d(TAG, "Attempt to join room");

        // Report join to server.
        final Object[] joinArgs = new Object[1];
        // With a password the server gets an object {name, key}; without one it gets only the room
        // name string.
        if (password != null) {
            try {
                joinArgs[0] = new JSONObject().put("name", name).put("key", password);
            } catch (JSONException e) {
                if (onSuccessJoinRoom != null) {
                    onSuccessJoinRoom.run();
                }
                return;
            }
        } else {
            joinArgs[0] = name;
        }
        // The acknowledgement handler reads only args[1]. A response with fewer arguments, or one
        // where args[1] is not an object, does nothing.
        connection.emit("join", joinArgs,
                (Object... args) -> {
                    //Process response from SocketIO server when joining room
                    if (args.length > 1 && (args[1] instanceof JSONObject)) {

                        JSONObject val = (JSONObject) args[1];

                        // Create a peer for every client type present in the room
                        Log.d(TAG, "Sending Join Message");
                        try {
                            // The room description maps client ids to objects of type → boolean.
                            // For example, {"abc": {"video": true, "screen": false}} creates one
                            // peer, sid "abc_video".
                            JSONObject clients = val.getJSONObject("clients");

                            Iterator<String> clientKeys = clients.keys();
                            while (clientKeys.hasNext()) {
                                String client = clientKeys.next();
                                JSONObject clientMap = clients.getJSONObject(client);

                                Iterator<String> typeKeys = clientMap.keys();
                                while (typeKeys.hasNext()) {
                                    String type = typeKeys.next();

                                    if (clientMap.optBoolean(type, false)) {

                                        Map<String, Object> options = new HashMap<>();
                                        options.put("id", client);
                                        options.put("sid", client + "_" + type);
                                        options.put("type", type);
                                        options.put("enableDataChannels", (config.optBoolean("enableDataChannels", false) && !type.equals("screen")));

                                        Map<String, String> receiveMedia = new HashMap<>();
                                        JSONObject optReceiveMedia = config.optJSONObject("receiveMedia");

                                        // Screen peers never receive audio or video. Other peers
                                        // do so only when the config value reads as the string
                                        // "true".
                                        if (!type.equals("screen") && optReceiveMedia != null && (optReceiveMedia.optString("offerToReceiveAudio", "false")).equals("true")) {
                                            receiveMedia.put("offerToReceiveAudio", "true");
                                        } else {
                                            receiveMedia.put("offerToReceiveAudio", "false");
                                        }

                                        if (!type.equals("screen") && optReceiveMedia != null && (optReceiveMedia.optString("offerToReceiveVideo", "false")).equals("true")) {
                                            receiveMedia.put("offerToReceiveVideo", "true");
                                        } else {
                                            receiveMedia.put("offerToReceiveVideo", "false");
                                        }
                                        options.put("receiveMedia", receiveMedia);

                                        // Peers found on join call start() at once, while peers
                                        // created from an offer instead handle that offer.
                                        webrtc.createPeer(options, new FTWebRTC.PeerCallback() {
                                            @Override
                                            public void onPeerCreated(FTWebRTCPeer peer) {
                                                peer.start();
                                            }


                                            @Override
                                            public void onPeerFailed() {
                                                Log.d(TAG, "Peer Failed to Create");
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Disconnect all peers and the socketio connection
     */
    void leaveRoom() {
        // The socket shutdown and webrtc.stop() are both queued on the client executor, in this
        // order.
        Log.d(TAG, "leave room");
        this.disconnect();
        runOnClientThread(() -> this.webrtc.stop());
    }


    /**
     * Removes the given remote peers on the client thread
     */
    void cleanUpRemotePeers(FTWebRTCPeer[] peers) {
        // Queued so peer cleanup runs in order with other client-thread work.
        runOnClientThread(() -> webrtc.cleanUpRemotePeers(peers));
    }


    /**
     * Reset the connection state, reconnect to socketio if connected
     * and soft reset WebRTC
     */
    void softReset() {
        Log.d(TAG, "soft reset");
        // Clearing every flag means none of these setter calls can trigger onReady.
        this.setConnected(false);
        this.setHasStun(false);
        this.setHasTurn(false);
        this.setHasWebRTC(false);

        // The socket is reconnected only if it was connected. The disconnect and connect run
        // together on the client thread.
        if (connection.connected()) {
            runOnClientThread(() ->
            {
                connection.disconnect();
                connection.connect();
            });
        }

        // Called directly on the caller's thread, not through the executor, so it may run before
        // the queued reconnect.
        webrtc.softReset();
    }


    /**
     * Returns info about the cameras
     *
     * @return A map containing camera info
     */
    Map<String, String> getCameraInfo() {
        return webrtc.getCameraInfo();
    }

    /**
     * Disconnect from the socketio server
     */
    private void disconnect() {
        Log.d(TAG, "Disconnect the socket i/o connection");
        runOnClientThread(() ->
        {
            // off() removes every listener registered in the constructor, so after this the socket
            // no longer routes events to this client.
            connection.off();
            connection.disconnect();
            connection.close();
        });
    }


    /**
     * Every socket and peer operation here goes through this executor, so work runs in the order
     * it is queued.
     */
    void runOnClientThread(Runnable runnable) {
        webrtc.executorService.execute(runnable);
    }

    /**
     * Callbacks for the app layer; every method receives this client as the source.
     */
    interface Observer {
        void onReady(FTSimpleWebRTC client);

        void onReset(FTSimpleWebRTC client);

        void onReconnecting(FTSimpleWebRTC client);

        void onIceDisconnected(FTSimpleWebRTC client);

        void onPeerAdded(FTSimpleWebRTC client, FTWebRTCPeer peer, MediaStream stream);

        void onPeersRemoved(FTSimpleWebRTC client, FTWebRTCPeer[] peers);

        void onLocalStreamAdded(FTSimpleWebRTC client, MediaStream stream);

        void onLocalStreamRemoved(FTSimpleWebRTC client, MediaStream stream);

        void onConnectionFailure(FTSimpleWebRTC client);
    }
}
