package com.weltera.ft_sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The "main panel" view that switches between the Chat (signal) view, the Camera page,
 * the PDF viewer and other views added with addMainView() and addTriggerView().
 *
 * The CHAT (signal) view is the default view. When a signal event names a view that is not
 * registered, the panel goes back to the default view.
 */

public class FTMainPanelView extends FrameLayout implements FTSignalJavaScriptHandler.onEvent {
    private static final String TAG = "FT_MainPanelView";
    // Has to be implemented by all views that are added through addMainView / addTriggerView
    public interface FlowPanelView {
        void setMainPanelView(FTMainPanelView mainPanel); // The parent will be set in this
        // Called from the parent (this) when ready to show this view
        void startFlow(FTSignalJavaScriptHandler.FlowDocument document);
        // Called when this view is being hidden
        void cleanupFlow();
        // Pass them the view itself that they supply
        View getView();
        // Called when view is added to the hierarchy
        void onAddedView(FragmentActivity activity);
    }

    private static class ViewHolder {
        final View view;
        final String name;
        final FlowPanelView panelView;
        final boolean isDefault;
        ViewHolder(@NonNull final View view, String name, FlowPanelView panelView) {
            this(view, name, panelView, false);
        }

        ViewHolder(@NonNull final View view, String name, FlowPanelView panelView, boolean isDefault) {
            this.view = view;
            this.name = name;
            this.panelView = panelView;
            this.isDefault = isDefault;
        }
    }
    public static final int ACTION_TYPE_DOCUMENT = 2;
    public static final int ACTION_TYPE_SIGNATURE = 4;

    private String mVideoChatNoteID = "";
    private Handler mainHandler;
    private LocalBroadcastManager mLocalBroadcastManager;

    // This is used to get URL to do the HTTP Post upload document
    private String mUploadServerUri;

    private String currentUrl = "";
    private int currentChunkIndex = 1;
    private byte[] currentChunk = null;
    private String imageName = "";

    private boolean cancelledUpload = false;

    // The Current View being shown
    private ViewHolder mCurrentView;
    private ViewHolder mDefaultView;
    private FTVideoActivity fragmentActivity;
    private final Map<String,ViewHolder> mViewMap = new HashMap<>();

    private WebView signalWebView; // The signal WebView, set in addMainView

    private FTSimpleWebRTC webrtc;

    public void setWebRTCClient(FTSimpleWebRTC webrtc) {
        this.webrtc = webrtc;
    }

    public FTMainPanelView(@NonNull final Context context) {
        super(context);
        init();
    }

    public FTMainPanelView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FTMainPanelView(@NonNull final Context context, @Nullable final AttributeSet attrs,
                           final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public FTMainPanelView(@NonNull final Context context, @Nullable final AttributeSet attrs,
                       final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ft_main_panel_view, this);
        mainHandler = new Handler(Looper.getMainLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    // Set this before using the view
    public void setFragmentActivity(FTVideoActivity activity) { fragmentActivity = activity; }

    @Override
    public void setVideoChatNoteID(String videoChatNoteID) {
        this.mVideoChatNoteID = videoChatNoteID;
    }

    @Override
    public void onSignalEvent(String event, FTSignalJavaScriptHandler.FlowDocument document) {
        Log.d(TAG, "Got Event: " + event);

        // The event names the view to show; unregistered events show the default view
        showView(event, document);
    }

    @Override
    public void setPostImageURL(String uploadServerUrl, String videoChatNoteID) {
        this.mUploadServerUri = uploadServerUrl;
        this.mVideoChatNoteID = videoChatNoteID;
    }

    @Override
    public void setUploadFileUrl(String uploadFileUrl) {
        FTGlobals.getInstanceDC().uploadFileUrl = uploadFileUrl;
    }

    public void addMainView(final FlowPanelView view) {
        view.setMainPanelView(this);
        View viewObject = view.getView();
        // The Webview is the signal view and also the default view
        signalWebView = (WebView) viewObject;
        ViewHolder viewHolder = new ViewHolder(viewObject, "chat", view, true);
        // The chat view is stored under "default", so showDefaultView finds it in the map and then
        // calls startFlow(null) on it.
        mViewMap.put("default", viewHolder);
        addView(viewObject, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mCurrentView = viewHolder;
        mDefaultView = viewHolder; // Set this as Default view
        view.onAddedView(fragmentActivity);
    }

    // Adds a hidden view that is shown when a signal event names its type
    public void addTriggerView(final FlowPanelView view, String type) {
        view.setMainPanelView(this);
        View viewObject = view.getView();
        ViewHolder viewHolder = new ViewHolder(viewObject, type, view);
        // A second view with the same type replaces the map entry, but the earlier view stays in
        // the layout, hidden.
        mViewMap.put(type, viewHolder);
        addView(viewObject, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        viewObject.setVisibility(View.GONE);
        view.onAddedView(fragmentActivity);
    }

    public void removeAllTriggerViews() {
        // This also removes the main view from the layout, while mCurrentView and mDefaultView
        // still point to it.
        mViewMap.clear();
        removeAllViews();
    }

    public void cleanUpWebView() {
        if (signalWebView != null)
            signalWebView.destroy();
    }

    private void showView(String viewTag, FTSignalJavaScriptHandler.FlowDocument document) {
        Log.d(TAG, "showView: " + viewTag);
        // All view switching runs on the main thread, because showView can be reached from signal
        // events off the UI thread.
        mainHandler.post(() -> {
            // This will tell the current viewing activity that
            // a new view opened and the state of the top button (close/PDF etc)
            Intent intent = new Intent("updateViewState");

            // Only the pdf and camera views report state "pdf" to the listening activity. Every
            // other tag, including unregistered ones, reports "close".
            String state = viewTag.equals("pdf") || viewTag.equals("camera")  ? "pdf" : "close";
            intent.putExtra("state", state);

            // Close any active keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
            }

            // If there was an associated document with this image, then send it back
            // so we can upload with proper parameters
            if (document != null) {
                intent.putExtra("flowName", document.flowName);
                intent.putExtra("taskName", document.taskName);
            }

            mLocalBroadcastManager.sendBroadcast(intent);

            ViewHolder newView = mViewMap.get(viewTag);
            // mCurrentView must already be set by addMainView, or this throws. The outgoing view
            // is hidden and cleaned up before the new one starts.
            mCurrentView.view.setVisibility(View.GONE);
            // Call cleanup on the current view being closed before changing the var
            mCurrentView.panelView.cleanupFlow();

            // If the view tag isn't registered in viewMap, go back to the default view
            if (newView != null) {
                newView.view.setVisibility(View.VISIBLE);
                mCurrentView = newView;
                mCurrentView.panelView.startFlow(document); // Trigger the flow after we've set it up
            }
            else {
                // The fallback view is shown without startFlow, so the default view never gets the
                // event's document.
                mCurrentView = mDefaultView;
                mCurrentView.view.setVisibility(View.VISIBLE);
            }
        });
    }

    private String generateChunkUploadImageUrl(FTSignalJavaScriptHandler.FlowDocument document, String fileNameToUse, int action_type_id, int totalChunks, int totalBytes, int index) {
        String note_id;
        // Offline sessions use the offline note id. Otherwise the id comes from the signal
        // handler.
        if (fragmentActivity.info.offline == 1) {
            note_id = fragmentActivity.info.offline_note_id;
        } else {
            note_id = mVideoChatNoteID;
        }

        // Query parameters for upload image
        return mUploadServerUri + "&img=" + fileNameToUse
                + "&note_id=" + note_id
                + "&file_label=" + fileNameToUse
                + "&ft_document_title=" + URLEncoder.encode(document.documentKind != null ? document.documentKind :"")
                + "&ft_document_id=" + document.documentID
                + "&document_kind_id=" + document.documentKindID
                + "&preview_notify=1"
                + "&save_action_type_id=" + action_type_id
                + "&task_id=" + document.taskID
                + "&file_name=" + fileNameToUse
                + "&total_chunks=" + totalChunks
                + "&file_size=" + totalBytes
                + "&index=" + index
                + "&document_type_id=" + ACTION_TYPE_DOCUMENT;
    }

    public void showDefaultView() {
        showView("default", null);
    }

    public void callAcceptTermsJS(FTSignalJavaScriptHandler.FlowDocument document) {
        // The save prompt appears only for document kind 8 and only when local downloads are
        // enabled. In every path the terms JS runs only after the user answers.
        boolean shouldSave = document.documentKindID == 8 && FTGlobals.getInstanceDC().download_documents_locally;
        String note_id;
        if (fragmentActivity.info.offline == 1) {
            note_id = fragmentActivity.info.offline_note_id;
        } else {
            note_id = mVideoChatNoteID;
        }
        // note_id is inserted unquoted, so it must be a JS literal such as a number. Only the
        // event text is quoted and escaped.
        String termsJS = "ft.current_task_id=" + document.taskID + ";ft.accept_reject_terms(" + note_id + ", true, '" + escapeJsString(document.docuSignEvent) + "');";
        if (shouldSave) {
            Dialog saveDocDialog;
            saveDocDialog = new AlertDialog.Builder(fragmentActivity)
                    .setMessage(R.string.save_document_prompt)
                    .setPositiveButton("Yes", (dialog, which) -> {
                        Log.d(TAG, "Saving Document.");
                        String flowName = document.flowName.equals("") ? "Saved Document" : document.flowName;
                        Dialog documentSavedDialog = new AlertDialog.Builder(fragmentActivity)
                                .setMessage(R.string.document_saved_notice)
                                .setPositiveButton("OK", (dialog1, which1) -> {
                                    Log.d(TAG, "Saved Document.");
                                    Library.javascriptCallRAW(signalWebView, null, termsJS);
                                }).create();
                        documentSavedDialog.setCanceledOnTouchOutside(false);
                        // The download runs off the main thread; the notice shows only when the
                        // document was saved.
                        new Thread(() -> {
                            boolean saved = savePdf(document.url, flowName);
                            mainHandler.post(() -> {
                                if (saved) {
                                    documentSavedDialog.show();
                                } else {
                                    Library.javascriptCallRAW(signalWebView, null, termsJS);
                                }
                            });
                        }).start();
                    }).setNegativeButton("No", (dialog, which) -> {
                        Log.d(TAG, "Not Saving Document");
                        Library.javascriptCallRAW(signalWebView, null, termsJS);
                    }).create();
            saveDocDialog.setCanceledOnTouchOutside(false);
            saveDocDialog.show();
        } else {
            Log.d(TAG, "callAcceptTermsJS");
            Library.javascriptCallRAW(signalWebView, null, termsJS);
        }
    }

    private boolean savePdf(String url, String flowName) {

        Date currDate = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Produces a name such as "Saved Document2024-01-05 13:45:10.pdf". The colons and space
        // become part of the private file name.
        String nameToUse = flowName + formatter.format(currDate) + ".pdf";
        // A failed download leaves no empty file among the saved documents
        byte[] pdfBytes = Library.HttpGetByteArray(url);
        if (pdfBytes == null) {
            return false;
        }
        try (FileOutputStream out = getContext().openFileOutput(nameToUse, Context.MODE_PRIVATE)) {
            out.write(pdfBytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void callRejectTermsJS(FTSignalJavaScriptHandler.FlowDocument document) {
        Log.d(TAG, "callRejectTermsJS");
        String note_id;
        if (fragmentActivity.info.offline == 1) {
            note_id = fragmentActivity.info.offline_note_id;
        } else {
            note_id = mVideoChatNoteID;
        }
        String termsJS = "ft.current_task_id=" + document.taskID + ";ft.accept_reject_terms(" + note_id + ", false);";
        Library.javascriptCallRAW(signalWebView, null, termsJS);
    }

    public void completeDocuSignTaskJS(String event) {
        Log.d(TAG, "completeTaskJS");
        String note_id;
        if (fragmentActivity.info.offline == 1) {
            note_id = fragmentActivity.info.offline_note_id;
        } else {
            note_id = mVideoChatNoteID;
        }
        String termsJS = "ft.complete_docusign_signing_task(" + note_id + ", '" + escapeJsString(event) + "');";
        Library.javascriptCallRAW(signalWebView, null, termsJS);
    }

    // Escapes a value so it stays inside a single-quoted JS string
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled. A null input returns null, which the caller then embeds as the text 'null'.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    public void callCompleteTextEntryTask(FTSignalJavaScriptHandler.FlowDocument document, String textEntered) {
        Log.d(TAG, "callCompleteTextEntryTask");
        String note_id;
        if (fragmentActivity.info.offline == 1) {
            note_id = fragmentActivity.info.offline_note_id;
        } else {
            note_id = mVideoChatNoteID;
        }
        // Escape the entered text so it stays inside the quoted JS string
        String escapedText = textEntered == null ? null : textEntered.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String termsJS = "ft.current_task_id=" + document.taskID + ";ft.complete_text_entry_task(" + note_id + ", '" + escapedText + "');";
        Library.javascriptCallRAW(signalWebView, null, termsJS);
    }

    private static final int CHUNK_SIZE = 8192;
    private AlertDialog loadingBarDialog = null;
    // Posts the image in chunks to the Server, the last chunk is posted separately so the server can assemble the image
    public void postChunkBitmap(FTSignalJavaScriptHandler.FlowDocument document, String fileName, int actionTypeId, Bitmap bm) {

        // showProgressBar returns early when a dialog already exists, so the progress bar and
        // cancel button belong to whichever dialog is currently showing.
        showProgressBar();
        // A new upload clears the cancel and chunk of an earlier one and numbers its chunks from 1
        cancelledUpload = false;
        currentChunkIndex = 1;
        currentUrl = "";
        currentChunk = null;
        imageName = fileName;
        ProgressBar progressBar = loadingBarDialog.findViewById(R.id.ft_progress_bar);
        Button cancelButton = loadingBarDialog.findViewById(R.id.ft_cancel_progress_bar_button);

        Thread thread = new Thread(() -> {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Signatures are compressed as PNG, everything else as JPEG
            if ((actionTypeId == ACTION_TYPE_SIGNATURE)
                    ? bm.compress(Bitmap.CompressFormat.PNG, 85, out)
                    : bm.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                Log.d(TAG, "Bitmap Compressed");
            } else {
                Log.d(TAG, "Bitmap Not Compressed");
            }

            // Get rid of memory  for bitmap in RAM
            if (!bm.isRecycled())
                bm.recycle();

            byte[] bitmapBytes = out.toByteArray();

            Log.d(TAG, "Total Number of Bytes: " + bitmapBytes.length );

            int end = -1;
            int bytesSent = 0;

            // Find the total number of chunks
            int arrayLength = bitmapBytes.length;
            // Rounds up so a partial tail still counts as a chunk, e.g. 20000 bytes gives
            // ceil(20000/8192) = 3 chunks.
            int totalChunks = (int)Math.ceil((double)bitmapBytes.length / (double)CHUNK_SIZE);

            // Progress is counted in chunks, not bytes, so the bar ends at totalChunks when the
            // last chunk index is set.
            progressBar.setMax(totalChunks);
            Log.d(TAG, "Total Number of Chunks: " + totalChunks);

            // Stop at >= (arrayLength - CHUNK_SIZE) b/c the last chunk is posted
            // with postLastChunk outside of this loop
            boolean stopEarly = true;
            // Loops only while more than one full chunk remains, so the final 1 to 8192 bytes are
            // always left for postLastChunk. For 20000 bytes this sends 0-8192 and 8192-16384,
            // then exits with bytesSent = 16384.
            while (bytesSent < arrayLength - CHUNK_SIZE && !cancelledUpload) {

                Log.d(TAG, "Sending a chunk! " + currentChunkIndex);
                // currentChunkIndex starts at 1 at each upload and is reset to 1 after the last
                // chunk, a failed chunk or a cancel.
                progressBar.setProgress(currentChunkIndex);
                end = bytesSent + CHUNK_SIZE;

                byte[] chunkBytes = Arrays.copyOfRange(bitmapBytes, bytesSent, end);

                // currentChunk and currentUrl are kept in fields so the cancel handler can repost
                // the chunk in flight to the cancel endpoint.
                currentChunk = chunkBytes;
                currentUrl = generateChunkUploadImageUrl(document, fileName, actionTypeId, totalChunks, arrayLength, currentChunkIndex);

                HTTPResponse postResponse = postChunk(currentUrl, chunkBytes, fileName);

                if (postResponse.code != 200) {
                    stopEarly = false;
                    Log.d(TAG, "Chunk " + currentChunkIndex + " Failed");
                    currentChunkIndex = 1;
                    break;
                }

                Log.d(TAG, "Chunk " + currentChunkIndex + " Sent Successfully!");
                bytesSent = end;

                // Increment the chunkIndex
                currentChunkIndex++;
            }

            // A failed chunk or a cancel skips the last chunk, so the server never receives the
            // final post that completes the file.
            if (cancelledUpload || !stopEarly) {
                return;
            }
            // The last chunk holds the remaining bytes

            end = bitmapBytes.length % CHUNK_SIZE == 0 ? bitmapBytes.length : bitmapBytes.length % CHUNK_SIZE + bytesSent;

            Log.d(TAG, "Sending Last chunk! " + currentChunkIndex);
            byte[] chunkBytes = Arrays.copyOfRange(bitmapBytes, bytesSent, end);

            currentChunk = chunkBytes;
            currentUrl = generateChunkUploadImageUrl(document, fileName, actionTypeId, totalChunks, arrayLength, currentChunkIndex);

            progressBar.setProgress(currentChunkIndex);

            postLastChunk(currentUrl, chunkBytes, fileName);

        });


        cancelButton.setOnClickListener(view -> {
            Log.d(TAG, "Cancelling Upload.");
            cancelledUpload = true;
            // Run this on another thread.
            new Thread(() -> {
                // The cancel URL is made from the URL of the chunk in flight. If cancel is pressed
                // before any chunk was built, currentUrl is still empty and currentChunk is null.
                String cancelUrl = currentUrl.replace("upload_document_chunk", "cancel_upload_document_chunk");
                Log.d(TAG, "cancelUrl = " + cancelUrl);

                HTTPResponse cancelResponse = Library.HTTPPostChunk(cancelUrl, currentChunk, imageName, null);
                currentChunkIndex = 1;
                imageName = "";
                Log.d(TAG, "response: " + cancelResponse.code + " " + cancelResponse.content);
                if (cancelResponse.code == 200) {
                    mainHandler.post(() -> {
                        Library.showToast(getContext(), getContext().getString(R.string.upload_cancelled));
                        Library.javascriptCallRAW(signalWebView, null, "ft.current_task_id=0;");
                    });
                } else {
                    Log.d(TAG, "Issue Cancelling Upload");
                }
            }).start();
            restartLocalVideoStream();
            cancelProgressBar();

        });
        thread.start();
    }

    private HTTPResponse postChunk(String url, byte[] chunkBytes, String fileName) {
        return Library.HTTPPostChunk(url, chunkBytes, fileName, new Library.HTTPCallback() {

            @Override
            public void onFailure(HTTPResponse response) {
                Log.e(TAG, "Uploaded Picture - Failed");
                Log.d(TAG, "Response Code: " + response.code);
                Log.d(TAG, "Response Content: " + response.content);
                new Handler(Looper.getMainLooper()).post(() -> {
                    Library.showToast(getContext(), getContext().getString(R.string.failed_to_upload));
                });
                cancelProgressBar();
                restartLocalVideoStream();
            }


            @Override
            public void onSuccess(HTTPResponse response) {
            }

        });
    }

    // Post the last chunk and tell other end that's it and from there it will assemble the last
    private void postLastChunk(String url, byte[] chunkBytes, String fileName) {
        Library.HTTPPostChunk(url, chunkBytes, fileName, new Library.HTTPCallback() {

            @Override
            public void onSuccess(HTTPResponse response) {
                Log.d(TAG, "Last chunk " + currentChunkIndex + "Sent Successfully!");
                currentChunkIndex = 1;
                cancelProgressBar();
                restartLocalVideoStream();
                new Handler(Looper.getMainLooper()).post(() -> Library.javascriptCallRAW(signalWebView, null, "ft.current_task_id=0;"));
            }

            @Override
            public void onFailure(HTTPResponse response) {
                Log.e(TAG, "Uploaded Picture - Failed");
                Log.d(TAG, "Response: " + response);
                currentChunkIndex = 1;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Library.showToast(getContext(), getContext().getString(R.string.failed_to_upload));
                    Library.javascriptCallRAW(signalWebView, null, "ft.current_task_id=0;");
                });
                cancelProgressBar();
                restartLocalVideoStream();
            }
        });
    }

    public void takePicture(FTSignalJavaScriptHandler.FlowDocument document) {
        showView("camera", document);
    }

    public void stopLocalVideoStream(){
        // A null webrtc client makes both stream calls do nothing.
        if (webrtc != null) {
            webrtc.webrtc.stopLocalVideoStream();
            fragmentActivity.mLocalView.clearImage();
        }
    }

    public void restartLocalVideoStream(){
        if (webrtc != null) {
            webrtc.webrtc.restartLocalVideoStream();
        }
    }

    public void disableOfflineViewMode(){
        Library.javascriptCallRAW(signalWebView, null,"disableOfflineViewMode();");
    }
    public void mobileAcceptVideoChat(String personFlowId, String offline) {
        Library.javascriptCallRAW(signalWebView, null, "mobileAcceptVideoChat(" + personFlowId + "," + offline + ");");
    }

    /**
     * Synchronized together with cancelProgressBar, so at most one dialog exists at a time and it
     * is dismissed once.
     */
    public synchronized void showProgressBar() {
        if (loadingBarDialog != null) {
            return;
        }
        Log.d(TAG, "Show No Internet Prompt");
        AlertDialog.Builder loadingBarBuilder =  new AlertDialog.Builder(fragmentActivity);
        View loadingBarPopup = fragmentActivity.getLayoutInflater().inflate(R.layout.ft_loading_bar, null);
        loadingBarBuilder.setView(loadingBarPopup);
        loadingBarPopup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        loadingBarDialog = loadingBarBuilder.create();
        loadingBarDialog.setCanceledOnTouchOutside(false);
        loadingBarDialog.show();
    }

    public synchronized void cancelProgressBar() {
        if (loadingBarDialog != null) {
            loadingBarDialog.cancel();
            loadingBarDialog = null;
        }
    }
}
