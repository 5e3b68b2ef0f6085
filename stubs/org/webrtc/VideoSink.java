// Stand-in for org.webrtc.VideoSink (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

/**
 * Receives the frames of a VideoTrack it is added to.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
