/*
 * Pairs a WebRTC MediaStream with the id of the peer it belongs to.
 */
package com.weltera.ft_sdk;

import org.webrtc.MediaStream;

class FTWebRTCMediaStream {
    MediaStream stream;
    String peerID;

    FTWebRTCMediaStream(MediaStream stream, String peerID) {
        this.stream = stream;
        this.peerID = peerID;
    }
}
