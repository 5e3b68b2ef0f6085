// Stand-in for org.webrtc.RtpReceiver (io.github.webrtc-sdk:android, Android native code): named by
// PeerConnection.Observer.onAddTrack only.
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {
    }
}
