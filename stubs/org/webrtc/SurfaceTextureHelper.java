// Stand-in for org.webrtc.SurfaceTextureHelper (io.github.webrtc-sdk:android, Android native code):
// the capture thread and texture a camera capturer draws into; none is made here.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
