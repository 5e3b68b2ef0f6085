/*
 * Drives a document photo through the legacy Camera API: activate opens the back camera's preview,
 * capture takes a JPEG, decodes it and turns it to match the preview, then shows it with accept
 * and retake controls, and accept hands the photo (cropped when asked) to the delegate followed by
 * cameraDone. The camera and the preview surface can become ready in either order, so surfaceReady
 * and the surface callback together attach the preview display to whichever comes last. Failures
 * while opening, previewing, capturing or decoding go through cameraFailed, which releases the
 * camera before telling the delegate. The delegate must be set before the buttons are used or the
 * camera opens, since every path calls it directly.
 */
package com.weltera.ft_sdk;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Takes a document photo with the back camera: preview, capture, confirm (accept or retake),
 * reject or close. Results go to the delegate; checks are cropped to the overlay's area.
 */
public class FT_CameraFragment extends Fragment {
    private static final String TAG = "FT_CameraFragment";

    /**
     * Receives the preview photo, the accepted photo, the reject, the done and the failure calls.
     */
    public FT_CameraDelegate delegate = null;
    /**
     * When true, accept crops the photo to the overlay's area on the preview.
     */
    public boolean shouldCrop = false;

    /**
     * May be set before the view exists; onCreateView then applies it to the check text.
     */
    private boolean isCheck = false;
    /**
     * Set by activate, cleared by deactivate and forceDeactivate, and only reported through
     * isActive.
     */
    private boolean active = false;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera attaches the preview only then.
     */
    private boolean surfaceReady = false;
    private String mainServerURL = "";
    private Camera camera = null;
    /**
     * Clockwise degrees shared by the display orientation, the JPEG rotation parameter and
     * turnToPreview.
     */
    private int photoRotation = 0;
    /**
     * The captured photo awaiting accept; null while the live preview shows.
     */
    private Bitmap photo = null;

    private SurfaceView previewView;
    private ImageView photoImageView;
    private ImageView overlayImageView;
    private ImageView overlayBackImageView;
    private TextView checkTextView;
    private Button captureButton;
    private Button acceptButton;
    private Button retakeButton;
    private Button rejectButton;
    private Button closeButton;

    public FT_CameraFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ft_camera_fragment, container, false);

        previewView = view.findViewById(R.id.cameraPreviewSurfaceView);
        photoImageView = view.findViewById(R.id.cameraPhotoImageView);
        overlayImageView = view.findViewById(R.id.cameraOverlayImageView);
        overlayBackImageView = view.findViewById(R.id.cameraOverlayBackImageView);
        checkTextView = view.findViewById(R.id.cameraCheckTextView);
        captureButton = view.findViewById(R.id.cameraCaptureButton);
        acceptButton = view.findViewById(R.id.cameraAcceptButton);
        retakeButton = view.findViewById(R.id.cameraRetakeButton);
        rejectButton = view.findViewById(R.id.cameraRejectButton);
        closeButton = view.findViewById(R.id.cameraCloseButton);

        // Registered before the surface can be created, so surfaceCreated is never missed.
        previewView.getHolder().addCallback(surfaceCallback);
        captureButton.setOnClickListener(v -> capture());
        acceptButton.setOnClickListener(v -> accept());
        retakeButton.setOnClickListener(v -> showPreview());
        rejectButton.setOnClickListener(v -> {
            // Rejecting the document also leaves the camera
            delegate.cameraRejectedImage();
            delegate.cameraDone();
        });
        closeButton.setOnClickListener(v -> delegate.cameraDone());

        checkTextView.setVisibility(isCheck ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera so it is not held after the fragment is gone.
        closeCamera();
    }

    public void setIsCheck(boolean check) {
        isCheck = check;
        // The view may not exist yet when a caller sets this.
        if (checkTextView != null) {
            checkTextView.setVisibility(check ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setMainServerURL(String url) {
        mainServerURL = url;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * activate(false) starts a capture flow; activate(true) then opens the back camera's preview.
     */
    public void activate(boolean openCamera) {
        active = true;
        // The camera == null check keeps a repeated activate(true) from opening a second handle
        // while one is held.
        if (!openCamera) {
            showPreview();
        } else if (camera == null) {
            openCamera();
        }
    }

    // Called by the delegate after cameraDone
    public void deactivate() {
        active = false;
        closeCamera();
    }

    // Closes the camera without any callback (the flow was ended from outside)
    public void forceDeactivate() {
        active = false;
        closeCamera();
    }

    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // findCamera also fills info with that camera's sensor orientation, used below.
            int cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            if (cameraId < 0) {
                throw new RuntimeException("No back camera");
            }

            camera = Camera.open(cameraId);
            camera.setErrorCallback((error, c) -> cameraFailed("Camera error " + error));

            // Preview and photo are turned to match how the screen is held
            int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
            // getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270; with a sensor orientation
            // of 90 and the screen upright, (90 - 0 + 360) % 360 = 90, and turned once, (90 - 90 +
            // 360) % 360 = 0; the + 360 keeps the value non-negative before the modulo.
            photoRotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(photoRotation);
            Camera.Parameters parameters = camera.getParameters();
            // Asks the camera to turn the JPEG; a camera that only tags the rotation is handled by
            // turnToPreview.
            parameters.setRotation(photoRotation);
            camera.setParameters(parameters);

            // The preview may start before its surface exists; the surface is given when created
            if (surfaceReady) {
                camera.setPreviewDisplay(previewView.getHolder());
            }
            camera.startPreview();
        } catch (Exception e) {
            // Covers a missing camera too, so cameraFailed releases whatever was opened and tells
            // the delegate.
            cameraFailed("Camera Open Error: " + e);
        }
    }

    // The id of the first camera facing that way (its info filled in), or -1 when there is none
    static int findCamera(int facing, Camera.CameraInfo info) {
        // info is reused, so when -1 is returned it holds the last camera's data.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void closeCamera() {
        // The null check makes repeated closes do nothing; onDestroy, deactivate and every failure
        // path call this.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so a later activate(true) opens again and capture ignores taps meanwhile.
            camera = null;
        }
    }

    private void cameraFailed(String message) {
        Log.e(TAG, message);
        // The camera is released before the delegate hears of the failure, so the delegate may
        // activate again with a fresh open.
        closeCamera();
        delegate.cameraFailed(this);
    }

    // Back to the live preview, with the capture controls
    private void showPreview() {
        // Cleared before the view check, so the state resets even when activate(false) runs before
        // onCreateView.
        photo = null;
        if (photoImageView == null) {
            return;
        }
        photoImageView.setImageBitmap(null);
        photoImageView.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        rejectButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        if (camera != null) {
            // The Camera API stops the preview after takePicture, so it has to be restarted for a
            // retake.
            camera.startPreview();
        }
    }

    private void capture() {
        if (camera == null) {
            return;
        }
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, (data, c) -> {
                // decodeByteArray returns null for data it cannot decode, which is treated like
                // missing data.
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    cameraFailed("Photo could not be decoded");
                    return;
                }
                // The photo is turned before it is shown, so the preview, the delegate and accept
                // all see one orientation.
                showPhoto(turnToPreview(bitmap));
            });
        } catch (RuntimeException e) {
            cameraFailed("Take Picture Error: " + e);
        }
    }

    // Shows the photo for the user to accept or retake
    private void showPhoto(Bitmap bitmap) {
        photo = bitmap;
        photoImageView.setImageBitmap(bitmap);
        photoImageView.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.VISIBLE);
        // The delegate gets the photo as soon as it is shown, before the user accepts it.
        delegate.receivePreviewPhoto(bitmap);
    }

    private void accept() {
        // The accept button only shows after showPhoto, so photo is set here.
        Bitmap bitmap = shouldCrop ? cropToOverlay(photo) : photo;
        delegate.receiveRAWPhoto(bitmap);
        delegate.cameraDone();
    }

    // A camera that only tags the JPEG's rotation leaves it turned against the preview
    private Bitmap turnToPreview(Bitmap bitmap) {
        // With a portrait preview of 1080x1920, photoRotation 90 and a 4000x3000 landscape JPEG,
        // the orientations differ and the photo is turned 90 degrees to 3000x4000; a camera that
        // already turned the pixels gives a portrait photo, which is returned as is.
        boolean previewPortrait = previewView.getHeight() > previewView.getWidth();
        boolean photoPortrait = bitmap.getHeight() > bitmap.getWidth();
        if (photoRotation == 0 || previewPortrait == photoPortrait) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(photoRotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // The photo fills the preview, so the overlay's place on the preview scales to the photo
    private Bitmap cropToOverlay(Bitmap bitmap) {
        // The back overlay is used while it shows, otherwise the front one.
        ImageView overlay = overlayBackImageView.getVisibility() == View.VISIBLE ? overlayBackImageView : overlayImageView;
        int previewWidth = previewView.getWidth();
        int previewHeight = previewView.getHeight();
        // Sizes are zero before layout; the whole photo is returned then.
        if (previewWidth == 0 || previewHeight == 0 || overlay.getWidth() == 0 || overlay.getHeight() == 0) {
            return bitmap;
        }
        // With a 1080x1920 preview and a 2160x3840 photo both scales are 2, so an overlay at
        // 100,400 to 980,1000 relative to the preview crops the photo from 200,800 to 1960,2000,
        // giving 1760x1200; the edges are clamped to the photo.
        float scaleX = (float) bitmap.getWidth() / previewWidth;
        float scaleY = (float) bitmap.getHeight() / previewHeight;
        int left = Math.max(0, Math.round((overlay.getLeft() - previewView.getLeft()) * scaleX));
        int top = Math.max(0, Math.round((overlay.getTop() - previewView.getTop()) * scaleY));
        int right = Math.min(bitmap.getWidth(), Math.round((overlay.getRight() - previewView.getLeft()) * scaleX));
        int bottom = Math.min(bitmap.getHeight(), Math.round((overlay.getBottom() - previewView.getTop()) * scaleY));
        // An empty or inverted area after clamping also keeps the whole photo.
        if (right <= left || bottom <= top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Marked ready before the camera check, so a camera opened later attaches this surface
            // in openCamera.
            surfaceReady = true;
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    cameraFailed("Preview Error: " + e);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so openCamera does not attach a destroyed surface; the next surfaceCreated
            // attaches the new one.
            surfaceReady = false;
        }
    };
}
