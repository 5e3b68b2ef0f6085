// Stand-in for org.webrtc.MediaStreamTrack (io.github.webrtc-sdk:android, Android native code):
// a track carries no media here, only its id and enabled flag.
package org.webrtc;

/**
 * Base of AudioTrack and VideoTrack.
 */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
