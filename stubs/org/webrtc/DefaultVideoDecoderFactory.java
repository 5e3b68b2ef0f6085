// Stand-in for org.webrtc.DefaultVideoDecoderFactory (io.github.webrtc-sdk:android, Android native
// code): the hardware-backed decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
