// Stand-in for org.webrtc.CapturerObserver (io.github.webrtc-sdk:android, Android native code):
// the way from a capturer into its VideoSource. No frames are captured here, so it carries none.
package org.webrtc;

public interface CapturerObserver {
}
