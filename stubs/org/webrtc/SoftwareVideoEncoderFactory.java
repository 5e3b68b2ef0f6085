// Stand-in for org.webrtc.SoftwareVideoEncoderFactory (io.github.webrtc-sdk:android, Android native
// code): the software encoders.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
