// Stand-in for org.webrtc.SoftwareVideoDecoderFactory (io.github.webrtc-sdk:android, Android native
// code): the software decoders.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
