// Stand-in for org.webrtc.RendererCommon (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

public class RendererCommon {

    /**
     * Told about rendered frames; no frame is rendered here, so it is never called.
     */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
