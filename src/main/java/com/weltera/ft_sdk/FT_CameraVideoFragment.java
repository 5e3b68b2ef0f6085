/*
 * Records a video review with the front camera and uploads it: onResume opens the camera and its
 * preview, onPause drops any recording and releases the camera, the record button hands the
 * unlocked camera to a MediaRecorder writing to a cache file, and the stop button finishes the
 * file, stops the preview and uploads it. The upload runs on its own thread with the upload URL
 * and rating id read from FTGlobals, and when it returns the activity gets VIDEO_VIEW_RESULT_CODE
 * and finishes. The camera is unlocked for the recorder and locked again whenever the recorder is
 * released, which releaseRecorder does in a single place.
 */
package com.weltera.ft_sdk;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * Records the user's video review with the front camera and uploads it for the rating the
 * ratings page set; the review activity then finishes.
 */
public class FT_CameraVideoFragment extends Fragment {
    private static final String TAG = "FT_CameraVideoFragment";
    // Kept in the cache folder: the files folder holds the saved documents
    private static final String VIDEO_FILE_NAME = "ft_video_review.mp4";

    /**
     * Null when there is no front camera or opening failed, so the record button does nothing.
     */
    private Camera camera = null;
    private int recordRotation = 0;
    /**
     * Non-null only from a started recording until releaseRecorder.
     */
    private MediaRecorder recorder = null;
    private File videoFile;
    private boolean surfaceReady = false;

    private SurfaceView previewView;
    private TextView statusTextView;
    private Button recordButton;
    private Button stopButton;

    public static FT_CameraVideoFragment newInstance() {
        return new FT_CameraVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ft_camera_video_fragment, container, false);

        previewView = view.findViewById(R.id.videoPreviewSurfaceView);
        statusTextView = view.findViewById(R.id.videoStatusTextView);
        recordButton = view.findViewById(R.id.videoRecordButton);
        stopButton = view.findViewById(R.id.videoStopButton);

        previewView.getHolder().addCallback(surfaceCallback);
        recordButton.setOnClickListener(v -> startRecording());
        stopButton.setOnClickListener(v -> stopRecording());

        // A fixed name, so each review reuses the same cache file.
        videoFile = new File(requireContext().getCacheDir(), VIDEO_FILE_NAME);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened on each resume to match the release in onPause.
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording cut off by leaving the screen is dropped
        if (recorder != null) {
            releaseRecorder();
            // The controls go back to their start, ready for a new recording on return.
            recordButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = FT_CameraFragment.findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
            if (cameraId < 0) {
                Log.e(TAG, "No front camera");
                return;
            }

            camera = Camera.open(cameraId);
            // The front camera's preview is mirrored, so its display turn differs from the recording's
            int degrees = requireActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
            // With a front sensor orientation of 270 and the screen upright, (270 + 0) % 360 =
            // 270, so the display is turned (360 - 270) % 360 = 90 while the recording is hinted
            // 270; the outer % 360 maps 360 to 0 when the sum is a multiple of 360.
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
            recordRotation = (info.orientation + degrees) % 360;

            // The preview may start before its surface exists; the surface is given when created
            if (surfaceReady) {
                camera.setPreviewDisplay(previewView.getHolder());
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Camera Open Error: " + e);
            // Left null so startRecording ignores taps.
            camera = null;
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        try {
            // A file left from an earlier review would not be truncated by the recorder
            videoFile.delete();
            videoFile.createNewFile();

            // MediaRecorder can only use the camera once it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then the output format, then the file and
            // encoders, then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(640, 480);
            recorder.setOrientationHint(recordRotation);
            recorder.setPreviewDisplay(previewView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();

            recordButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "Record Error: " + e);
            // Releases a recorder left half set up and locks the camera back.
            releaseRecorder();
        }
    }

    private void stopRecording() {
        // Hidden first, so a second tap cannot call stop again.
        stopButton.setVisibility(View.GONE);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no video to send
            Log.e(TAG, "Stop Error: " + e);
            releaseRecorder();
            recordButton.setVisibility(View.VISIBLE);
            return;
        }
        // Releasing first also locks the camera back before its preview is stopped.
        releaseRecorder();
        camera.stopPreview();
        uploadVideo();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            // Only after a recorder existed, matching the unlock in startRecording; with no
            // recorder the call does nothing.
            camera.lock();
        }
    }

    // Sends the review off the UI thread, then finishes the review activity with its result
    private void uploadVideo() {
        statusTextView.setVisibility(View.VISIBLE);
        // Taken now, as requireActivity throws once the fragment is detached, which can happen
        // before the upload returns.
        FragmentActivity activity = requireActivity();
        // Read on the UI thread before the upload thread starts.
        String server = FTGlobals.getInstanceDC().uploadFileUrl;
        String ratingId = FTGlobals.getInstanceDC().rating_id;

        new Thread(() -> {
            // HTTPPost blocks, so it runs off the UI thread.
            HTTPResponse response = Library.HTTPPost(server, videoFile, ratingId);
            Log.d(TAG, "Video review upload: " + response.code + " " + response.content);
            // Deleted whatever the response; its code is only logged.
            videoFile.delete();
            activity.runOnUiThread(() -> {
                activity.setResult(FTVideoReviewActivity.VIDEO_VIEW_RESULT_CODE);
                activity.finish();
            });
        }).start();
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Marked ready so a camera opened later attaches this surface itself.
            surfaceReady = true;
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    Log.e(TAG, "Preview Error: " + e);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so openCamera does not attach a destroyed surface.
            surfaceReady = false;
        }
    };
}
