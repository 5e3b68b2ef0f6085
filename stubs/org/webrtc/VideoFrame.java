// Stand-in for org.webrtc.VideoFrame (io.github.webrtc-sdk:android, Android native code): there is
// no real media here, so no frame is ever made; the type exists for VideoSink.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
