// Stand-in for org.webrtc.Camera2Enumerator (io.github.webrtc-sdk:android, Android native code):
// lists the cameras Android's camera service (CameraManager) reports, named by camera id.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Objects;

public class Camera2Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    /**
     * Camera2 is usable when no camera reports the LEGACY hardware level.
     */
    public static boolean isSupported(Context context) {
        // A camera service that cannot be reached gives no ids, so this returns true; WebRTC
        // returns false then.
        for (String id : cameraIds(context)) {
            Integer level = characteristic(context, id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (Objects.equals(level, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)) {
                return false;
            }
        }
        return true;
    }

    public String[] getDeviceNames() {
        return cameraIds(context);
    }

    public boolean isFrontFacing(String deviceName) {
        return Objects.equals(characteristic(context, deviceName, CameraCharacteristics.LENS_FACING),
                CameraCharacteristics.LENS_FACING_FRONT);
    }

    public boolean isBackFacing(String deviceName) {
        return Objects.equals(characteristic(context, deviceName, CameraCharacteristics.LENS_FACING),
                CameraCharacteristics.LENS_FACING_BACK);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer();
    }

    /**
     * The camera service's ids; none when the service cannot be reached.
     */
    static String[] cameraIds(Context context) {
        try {
            return context.getSystemService(CameraManager.class).getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    /**
     * One characteristic of a camera, or null when the service cannot be reached.
     */
    static <T> T characteristic(Context context, String cameraId, CameraCharacteristics.Key<T> key) {
        try {
            return context.getSystemService(CameraManager.class).getCameraCharacteristics(cameraId).get(key);
        } catch (CameraAccessException e) {
            return null;
        }
    }
}
