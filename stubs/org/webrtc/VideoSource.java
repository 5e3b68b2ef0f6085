// Stand-in for org.webrtc.VideoSource (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

/**
 * Where a capturer delivers its frames, through getCapturerObserver().
 */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
