// Stand-in for org.webrtc.DefaultVideoEncoderFactory (io.github.webrtc-sdk:android, Android native
// code): the hardware-backed encoders.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
