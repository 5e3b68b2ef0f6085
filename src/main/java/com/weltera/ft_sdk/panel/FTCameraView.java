/*
 * Shows the camera capture step of a flow inside a container whose generated id hosts an
 * FT_CameraFragment. Making the view visible stops the main panel's local video stream and
 * registers an availability callback. Once both a back-facing camera and another camera are
 * reported, the callback unregisters itself and activates the fragment on the main thread. The
 * fragment answers through cameraDelegate, which uploads a captured image for the current flow
 * document, reports a rejected image, or returns to the default view. startFlow sets cropping and
 * overlays for the document kind, and setMainPanelView must be called before the view is shown.
 */
package com.weltera.ft_sdk.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.FT_CameraDelegate;
import com.weltera.ft_sdk.FT_CameraFragment;
import com.weltera.ft_sdk.R;

public class FTCameraView extends FrameLayout implements FTMainPanelView.FlowPanelView {
    private static final String TAG = "FT_CameraView";

    /**
     * Set through setMainPanelView. activateCamera and every delegate callback dereference it, so
     * it must be set before the view becomes visible.
     */
    private FTMainPanelView mainPanelView;
    private Activity cvActivity = null;
    private FT_CameraFragment cameraFragment;
    private Handler mainHandler;
    /**
     * Cleared by startFlow and set when a photo is delivered. cameraDone reads it to decide
     * whether the local video stream is restarted.
     */
    private boolean receivedBitmap = false;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;
    private CameraManager cameraManager;
    private ImageView mImageView;
    private ImageView mImageBackView;
    private TextView mTextView;

    private FTCameraView( Context context ) {
        super( context );
    }

    /**
     * Factory that wires a new view to the activity: a main-looper handler, a fresh camera
     * fragment and the system camera service. The fragment is placed into the view's newly
     * generated id with the activity's framework fragment manager. The view must therefore be in
     * that activity's layout when the transaction runs, or the container id is not found.
     */
    public static FTCameraView createView( Context context, Activity activity ) {
        FTCameraView view = new FTCameraView( context );
        view.cvActivity = activity;
        view.mainHandler = new Handler( Looper.getMainLooper() );
        view.cameraFragment = new FT_CameraFragment();
        // cameraDelegate is an instance field initialised during construction, so it is already
        // non-null here.
        view.cameraFragment.delegate = view.cameraDelegate;
        view.cameraManager = (CameraManager) view.cvActivity.getSystemService( Context.CAMERA_SERVICE );
        int resId = View.generateViewId();

        view.setId( resId );
        // commit() only schedules the transaction, so the fragment's views are not attached yet
        // when this method returns.
        view.cvActivity.getFragmentManager().beginTransaction().replace( resId, view.cameraFragment ).commit();

        return view;
    }

    @Override
    public void onAddedView( FragmentActivity fragmentActivity ) {

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Posting defers activateCamera until after this call returns, on the main thread. Hiding the
     * view does nothing beyond the super call.
     */
    @Override
    public void setVisibility( int visibility ) {
        super.setVisibility( visibility );

        mainHandler.post( () -> {
            if ( visibility == View.VISIBLE ) {
                activateCamera();
            }
        });
    }

    // Opens the camera once both a back and a front camera have been reported available
    private final CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
        // These flags persist across callbacks and are cleared only by reset(), after both kinds
        // have been seen.
        boolean foundFrontCamera = false;
        boolean foundBackCamera = false;

        @Override
        public void onCameraAvailable( String cameraId ) {
            super.onCameraAvailable( cameraId );

            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics( cameraId );
                Integer facing = characteristics.get( CameraCharacteristics.LENS_FACING );

                // A camera with no reported facing counts as neither. Any facing other than back,
                // such as front or external, sets foundFrontCamera.
                if ( facing != null ) {
                    if ( facing == CameraCharacteristics.LENS_FACING_BACK ) {
                        foundBackCamera = true;
                    } else {
                        foundFrontCamera = true;
                    }
                }
            } catch( Exception e ) {
                Log.e( TAG, "Failed to Open Camera", e );
            }

            // Example: with one back and one front camera, the open happens on whichever of the
            // two callbacks arrives second. A device with only back cameras never opens.
            if ( foundBackCamera && foundFrontCamera ) {
                // Unregistering first stops later availability events from opening the camera
                // again. reset then prepares the flags for the next activateCamera.
                cameraManager.unregisterAvailabilityCallback( availabilityCallback );
                reset();
                openCamera();
            }
        }

        @Override
        public void onCameraUnavailable( String cameraId ) {
            super.onCameraUnavailable( cameraId );

            Log.d( TAG, "Lost Camera: " + cameraId);
        }

        void reset() {
            foundFrontCamera = false;
            foundBackCamera = false;
        }
    };

    /**
     * Runs on the main thread and does nothing if the fragment does not report itself active.
     * Failures are logged, not thrown.
     */
    private void openCamera() {
        mainHandler.post( () -> {
            try {
                Log.d( TAG, "Open Camera" );

                if ( cameraFragment.isActive() ) {
                    cameraFragment.activate( true );
                }
            } catch( Exception e ) {
                Log.e( TAG, "Camera Open Error: " + e.toString() );
            }
        });
    }

    private void activateCamera() {
        // The video stream is stopped before waiting for cameras. cameraDone restarts it only when
        // no photo was received.
        mainPanelView.stopLocalVideoStream();
        // A null handler delivers the callbacks on the calling thread's looper, here the main
        // thread, since setVisibility posts this call.
        cameraManager.registerAvailabilityCallback( availabilityCallback, null );
    }

    private FT_CameraDelegate cameraDelegate = new FT_CameraDelegate() {
        @Override
        public void receiveRAWPhoto( Bitmap image ) {
            Log.d( TAG, "receiveRAWPhoto" );
            // Set before the upload so that a following cameraDone leaves the video stream
            // stopped.
            receivedBitmap = true;
            mainPanelView.postChunkBitmap(flowDocument,"ft_button_document.jpg", FTMainPanelView.ACTION_TYPE_DOCUMENT, image );
        }

        @Override
        public void receivePreviewPhoto(Bitmap image ) {
            Log.d( TAG, "receivePreviewPhoto" );
        }

        // Returns to the default panel, restarts the video stream only when this flow produced no
        // photo, then deactivates the fragment.
        @Override
        public void cameraDone() {
            Log.d( TAG, "cameraDone" );

            mainPanelView.showDefaultView();

            if (! receivedBitmap ) {
                mainPanelView.restartLocalVideoStream();
            }

            cameraFragment.deactivate();
        }

        @Override
        public void cameraRejectedImage() {
            Log.d( TAG, "cameraRejectedImage" );

            // Reports rejection for the document stored by startFlow.
            mainPanelView.callRejectTermsJS( flowDocument );
        }

        @Override
        public void cameraFailed( FT_CameraFragment fragment ) {
            Log.d( TAG, "cameraFailed" );
        }
    };

    /**
     * Resets per-flow state and applies the document kind. Kind 2 shows the overlay image and kind
     * 3 the back overlay image, both with cropping, check mode and a transparent bar. Any other
     * kind turns off cropping and check mode and hides both overlays and the check text.
     */
    @Override
    public void startFlow( FTSignalJavaScriptHandler.FlowDocument ftFlowDocument ) {
        receivedBitmap = false;
        flowDocument = ftFlowDocument;
        // This view inflates no layout of its own, so these lookups search its descendants, such
        // as the fragment's views, and return null if those are not attached yet.
        mImageView = findViewById( R.id.cameraOverlayImageView );
        mImageBackView = findViewById( R.id.cameraOverlayBackImageView );
        mTextView = findViewById( R.id.cameraCheckTextView );
        RelativeLayout cameraBar = findViewById( R.id.cameraBar );

        if ( ftFlowDocument.documentKindID == 2 ) {
            cameraFragment.shouldCrop = true;
            cameraFragment.setIsCheck( true );
            mImageView.setVisibility( View.VISIBLE );
            mImageBackView.setVisibility( View.INVISIBLE );
            cameraBar.setBackgroundColor(Color.TRANSPARENT);
        } else if ( ftFlowDocument.documentKindID == 3 ) {
            cameraFragment.shouldCrop = true;
            cameraFragment.setIsCheck( true );
            mImageBackView.setVisibility( View.VISIBLE );
            mImageView.setVisibility( View.INVISIBLE );
            cameraBar.setBackgroundColor(Color.TRANSPARENT);
        }else {
            cameraFragment.shouldCrop = false;
            cameraFragment.setIsCheck(false);
            mImageView.setVisibility( View.INVISIBLE );
            mImageBackView.setVisibility( View.INVISIBLE );
            mTextView.setVisibility( View.INVISIBLE );
        }

        if ( cameraFragment != null ) {
            cameraFragment.activate( false );
        }
    }

    /**
     * Unregistering keeps a pending availability wait from opening the camera after the flow ends.
     * An active fragment is then force-deactivated.
     */
    @Override
    public void cleanupFlow() {
        cameraManager.unregisterAvailabilityCallback( availabilityCallback );
        if ( cameraFragment.isActive() ) {
            cameraFragment.forceDeactivate();
        }
    }

    @Override
    public void setMainPanelView( FTMainPanelView panelView ) {
        mainPanelView = panelView;
    }

    /**
     * Passes the server URL through to the camera fragment unchanged.
     */
    public void setBaseURL( String url ) {
        Log.d( TAG, "setBaseURL received the url == " + url );
        cameraFragment.setMainServerURL( url );
    }

}
