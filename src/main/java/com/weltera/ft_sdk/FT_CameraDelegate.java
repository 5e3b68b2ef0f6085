/*
 * Callbacks for camera results: a rejected image, a failure with the failing fragment, completion,
 * and preview or raw bitmaps.
 */
package com.weltera.ft_sdk;

import android.graphics.Bitmap;

public interface FT_CameraDelegate {
    void cameraRejectedImage();
    void cameraFailed(FT_CameraFragment cameraFragment);
    void cameraDone();
    void receivePreviewPhoto(Bitmap returnBitmap);
    void receiveRAWPhoto(Bitmap returnBitmap);
}
