// Stand-in for org.webrtc.AudioTrack (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

/**
 * An audio track, local (PeerConnectionFactory.createAudioTrack) or remote (PeerConnection).
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
