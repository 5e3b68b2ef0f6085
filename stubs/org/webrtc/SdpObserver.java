// Stand-in for org.webrtc.SdpObserver (io.github.webrtc-sdk:android, Android native code): the
// callback of PeerConnection's create and set description calls.
package org.webrtc;

/**
 * Told the outcome of createOffer/createAnswer and of setLocalDescription/setRemoteDescription.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
