// Stand-in for org.webrtc.VideoTrack (io.github.webrtc-sdk:android, Android native code): no
// frames are produced, so the sinks added here are only kept.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A video track, local (PeerConnectionFactory.createVideoTrack) or remote (PeerConnection).
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
    }
}
