// Stand-in for org.webrtc.AudioSource (io.github.webrtc-sdk:android, Android native code): no
// microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
