// Stand-in for org.webrtc.CameraVideoCapturer (io.github.webrtc-sdk:android, Android native code):
// the capturer the camera enumerators hand out for a device name. The camera is not opened and no
// frames are produced, so starting and stopping capture has nothing to do.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer implements VideoCapturer {

    /**
     * Told about camera errors and events; none happen here.
     */
    public interface CameraEventsHandler {
    }

    CameraVideoCapturer() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                           CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() throws InterruptedException {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
    }
}
