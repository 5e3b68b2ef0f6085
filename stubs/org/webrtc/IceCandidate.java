// Stand-in for org.webrtc.IceCandidate (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

/**
 * One ICE candidate: the mid and index of the m-line it belongs to, and its candidate line.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
