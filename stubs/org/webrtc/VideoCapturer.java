// Stand-in for org.webrtc.VideoCapturer (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

import android.content.Context;

/**
 * A source of frames for a VideoSource: initialized once, started and stopped, then disposed.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();

    void dispose();
}
