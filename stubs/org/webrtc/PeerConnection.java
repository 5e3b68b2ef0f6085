// Stand-in for org.webrtc.PeerConnection (io.github.webrtc-sdk:android, Android native code). No
// media flows and nothing goes on the network; it keeps the engine's signalling contract:
// - createOffer/createAnswer give SDP text with an audio and/or video m-line for the local
//   stream's tracks and what is asked to be received (offerToReceiveAudio/Video) or was offered;
// - setLocalDescription/setRemoteDescription move the signalling state and report onSetSuccess;
// - the first setLocalDescription runs ICE gathering NEW -> GATHERING -> COMPLETE, giving one
//   local host candidate for each m-line;
// - the first remote description in which the other side sends audio or video gives onAddStream a
//   remote stream with an AudioTrack and/or VideoTrack for those m-lines;
// - close reports the CLOSED states.
// Observer and SdpObserver callbacks are made synchronously, on the thread that made the call.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final List<String> urls = new ArrayList<>();
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            urls.add(url);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /**
     * One m-line of an SDP: its media kind, mid, direction and "stream track" msid.
     */
    private static class Media {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String msid;
        boolean rejected;

        Media(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        /**
         * Whether the side that wrote this m-line sends media on it.
         */
        boolean sends() {
            return !rejected && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }
    }

    private final Observer observer;
    private final long sessionId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * init is ignored here; the library passes it on to the native channel it creates.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Media> media = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            Media m = localMedia(kind, Integer.toString(media.size()),
                    wants(constraints, kind.equals("audio") ? "offerToReceiveAudio" : "offerToReceiveVideo"));
            if (!m.direction.equals("inactive")) {
                media.add(m);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(media)));
    }

    /**
     * Answers each audio and video m-line of the remote offer, under the offer's mid.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Media> media = new ArrayList<>();
        // Expects setRemoteDescription to have been called first. Without it, remoteDescription is
        // null and this throws a NullPointerException, where the library reports onCreateFailure.
        for (Media offered : parse(remoteDescription.description)) {
            if (offered.kind.equals("audio") || offered.kind.equals("video")) {
                media.add(localMedia(offered.kind, offered.mid, offered.sends()));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(media)));
    }

    /**
     * Any description is accepted, and its type alone picks the new state. onSetFailure is never
     * called, where the library fails a description that does not fit the current signalling
     * state.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setSignalingState(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();

        if (iceGatheringState == IceGatheringState.NEW) {
            List<Media> media = parse(sdp.description);
            iceGatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(iceGatheringState);
            for (int i = 0; i < media.size(); i++) {
                observer.onIceCandidate(new IceCandidate(media.get(i).mid, i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
            }
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(iceGatheringState);
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        setSignalingState(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);

        if (remoteStream == null) {
            MediaStream stream = null;
            for (Media media : parse(sdp.description)) {
                boolean audio = media.kind.equals("audio");
                if (!media.sends() || !(audio || media.kind.equals("video"))) {
                    continue;
                }
                String[] ids = media.msid != null ? media.msid.split(" ") : new String[0];
                if (stream == null) {
                    stream = new MediaStream(ids.length > 0 ? ids[0] : UUID.randomUUID().toString());
                }
                String trackId = ids.length > 1 ? ids[1] : UUID.randomUUID().toString();
                if (audio) {
                    stream.addTrack(new AudioTrack(trackId));
                } else {
                    stream.addTrack(new VideoTrack(trackId));
                }
            }
            if (stream != null) {
                remoteStream = stream;
                observer.onAddStream(stream);
            }
        }
        sdpObserver.onSetSuccess();
    }

    /**
     * The candidate is ignored and true is always returned; the library hands it to the native
     * connection and can return false.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public void close() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        setSignalingState(SignalingState.CLOSED);
        // This is the only ICE connection state ever reported, so observers never see CHECKING or
        // CONNECTED, unlike with the library.
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
    }

    /**
     * Only closes here; the library also frees the native connection, after which the object must
     * not be used.
     */
    public void dispose() {
        close();
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /**
     * A local m-line of the given kind: it sends when the local stream has a track of that kind
     * and receives when asked to.
     */
    private Media localMedia(String kind, String mid, boolean receive) {
        Media m = new Media(kind, mid);
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                m.msid = stream.getId() + " " + tracks.get(0).id();
                break;
            }
        }
        boolean send = m.msid != null;
        m.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        return m;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key) && pair.getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    private String write(List<Media> media) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Media m : media) {
            boolean audio = m.kind.equals("audio");
            sdp.append("m=").append(m.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(m.mid)
                    .append("\r\na=").append(m.direction).append("\r\n");
            if (m.msid != null) {
                sdp.append("a=msid:").append(m.msid).append("\r\n");
            }
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static List<Media> parse(String sdp) {
        List<Media> media = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                Media m = new Media(fields[0], Integer.toString(media.size()));
                m.rejected = fields.length > 1 && fields[1].equals("0");
                media.add(m);
            } else if (!media.isEmpty()) {
                Media m = media.get(media.size() - 1);
                if (line.startsWith("a=mid:")) {
                    m.mid = line.substring(6);
                } else if (line.startsWith("a=msid:")) {
                    m.msid = line.substring(7);
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    m.direction = line.substring(2);
                }
            }
        }
        return media;
    }
}
