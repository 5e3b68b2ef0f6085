// Stand-in for org.webrtc.Camera1Enumerator (io.github.webrtc-sdk:android, Android native code):
// lists the cameras Android's camera service (CameraManager) reports, named
// "Camera N, Facing front|back, Orientation O" (FTWebRTC.getCameraInfo splits these names). It has
// no Context of its own and reads the one given to PeerConnectionFactory.initialize.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import java.util.Objects;

public class Camera1Enumerator {
    private final Context context = PeerConnectionFactory.applicationContext;

    public String[] getDeviceNames() {
        String[] ids = Camera2Enumerator.cameraIds(context);
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            boolean front = Objects.equals(
                    Camera2Enumerator.characteristic(context, ids[i], CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            names[i] = "Camera " + ids[i] + ", Facing " + (front ? "front" : "back") + ", Orientation "
                    + Camera2Enumerator.characteristic(context, ids[i], CameraCharacteristics.SENSOR_ORIENTATION);
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains(", Facing front,");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.contains(", Facing back,");
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Name and handler are ignored; WebRTC returns a capturer bound to the named camera.
        return new CameraVideoCapturer();
    }
}
