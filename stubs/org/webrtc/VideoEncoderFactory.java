// Stand-in for org.webrtc.VideoEncoderFactory (io.github.webrtc-sdk:android, Android native code):
// nothing is encoded here; the type is what PeerConnectionFactory.Builder takes.
package org.webrtc;

public interface VideoEncoderFactory {
}
