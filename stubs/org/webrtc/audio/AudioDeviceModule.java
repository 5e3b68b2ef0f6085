// Stand-in for org.webrtc.audio.AudioDeviceModule (io.github.webrtc-sdk:android, Android native
// code): the audio input and output a PeerConnectionFactory is built with.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
