// Stand-in for org.webrtc.VideoDecoderFactory (io.github.webrtc-sdk:android, Android native code):
// nothing is decoded here; the type is what PeerConnectionFactory.Builder takes.
package org.webrtc;

public interface VideoDecoderFactory {
}
