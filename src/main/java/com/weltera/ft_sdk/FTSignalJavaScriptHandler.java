/*
 * Receives calls from a web page's JavaScript and turns them into shared state and listener
 * callbacks. Setters write session, person, company, key and note values into the FTGlobals
 * instance. Call-control calls pass straight to OnActivityEvent. Task calls parse a JSON string
 * into a FlowDocument and hand it to onEvent.onSignalEvent with a type label: "document", "pdf",
 * "url", "signature", "text" or "default". When a parse fails, the error is logged and no event is
 * sent. WebView runs these methods on its bridge thread, so listeners are called off the UI
 * thread.
 */
package com.weltera.ft_sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FTSignalJavaScriptHandler extends FTBaseJavaScriptHandler
{
    /**
     * Receives call-screen events: queue and wait updates, the rep's name, and the call lifecycle
     * from start to end, drop or reject.
     */
    interface OnActivityEvent {
        void setVideoChatNoteID(String videoChatNoteID);
        void showRepName(String repName);
        void showFlowTasksCompleted(boolean showComplete);
        void callQueuePosition(int position);
        void averageWaitTime(int seconds);

        void startVideo(String externalData);
        void callNotAnswered();
        void endCall(String externalData);
        void dropCall(String externalData);
        void rejectCall();
    }

    /**
     * Receives task and document events for the flow screens, plus the upload URLs and note id.
     */
    public interface onEvent {
        void onSignalEvent(String type, FlowDocument document);
        void setPostImageURL(String uploadServerUrl, String videoChatNoteID);
        void setUploadFileUrl(String url);
        void setVideoChatNoteID(String videoChatNoteID);

    }

    private static final String TAG = "FT_SignalJS";

    /**
     * Forwarding methods use both listeners without a null check, so the constructor must be given
     * non-null instances.
     */
    private final onEvent mSignal;
    private final OnActivityEvent mActivityEvent;

    FTSignalJavaScriptHandler(Context context, OnActivityEvent onActivityEvent, onEvent signal)
    {
        super(context);
        mActivityEvent = onActivityEvent;
        mSignal = signal;
    }

    /**
     * These four availability notifications are accepted and ignored, so page scripts can call
     * them without error and nothing changes.
     */
    @JavascriptInterface
    public void supportAvailable() {
    }

    @JavascriptInterface
    public void supportUnavailable() {
    }

    @JavascriptInterface
    public void videoSupportAvailable() {
    }

    @JavascriptInterface
    public void videoSupportUnavailable() {
    }

    @JavascriptInterface
    public void setPostImageURL(String uploadServerUrl, String videoChatNoteID) {
        mSignal.setPostImageURL(uploadServerUrl, videoChatNoteID);
    }

    @JavascriptInterface
    public void setUploadFileUrl(String url) {
        mSignal.setUploadFileUrl(url);
    }

    @JavascriptInterface
    public void setSessionID(String sessionID) {
        // The one-argument form stores an empty decrypted value, replacing any earlier one.
        setSessionID(sessionID,"");
    }

    @JavascriptInterface
    public void setSessionID(String sessionID, String sessionDecrypted) {
        FTGlobals.getInstanceDC().sessionID = sessionID;
        FTGlobals.getInstanceDC().sessionIDDecrypted = sessionDecrypted;
    }

    @JavascriptInterface
    public String getSessionID() {
        return FTGlobals.getInstanceDC().sessionID;
    }

    @JavascriptInterface
    public void setVideoChatNoteID(String videoChatNoteID) {
        // The global is written before the listeners run, so getSessionID-style getters elsewhere
        // already see the new id. The activity listener is notified before the signal listener.
        FTGlobals.getInstanceDC().chatNoteID = videoChatNoteID;
        mActivityEvent.setVideoChatNoteID(videoChatNoteID);
        mSignal.setVideoChatNoteID(videoChatNoteID);
    }

    @JavascriptInterface
    public void setPersonID(String personID) {
        FTGlobals.getInstanceDC().personId = personID;
    }

    @JavascriptInterface
    public void mobileWebSocketsAvailable() {
        Log.d(TAG,"Web Sockets Available");
    }

    @JavascriptInterface
    public void mobileWebSocketsUnavailable() {
        Log.d(TAG,"Web Sockets Unavailable");
    }

    @JavascriptInterface
    public void setCompanyCode(String companyCode){
        FTGlobals.getInstanceDC().companyCode = companyCode;
    }

    @JavascriptInterface
    public void setAuthenticationKey(String authenticationKey) {
        FTGlobals.getInstanceDC().authenticationKey = authenticationKey;
    }

    @JavascriptInterface
    public void androidEndCall(String externalSystemData) {
        Log.d(TAG,"androidEndCall: "+externalSystemData);
        mActivityEvent.endCall(externalSystemData);
    }

    @JavascriptInterface
    public void callNotAnswered() {
        Log.d(TAG,"callNotAnswered");
        mActivityEvent.callNotAnswered();
    }

    @JavascriptInterface
    public String get_device_name() {
        Log.e(TAG,"get_device_name");
        // Always returns an empty string.
        return "";
    }

    @JavascriptInterface
    public void androidDropCall(String externalSystemData) {
        Log.d(TAG,"dropCall: "+externalSystemData);
        mActivityEvent.dropCall(externalSystemData);
    }

    @JavascriptInterface
    public void rejectCall() {
        Log.d(TAG,"rejectCall");
        mActivityEvent.rejectCall();
    }

    @JavascriptInterface
    public void androidShowRepName(String data) {
        Log.d(TAG,"showRepName: "+data);
        mActivityEvent.showRepName(data);
    }

    @JavascriptInterface
    public void startVideo(String externalSystemData) {

        Log.d(TAG,"startVideo");
        mActivityEvent.startVideo(externalSystemData);
    }

    @JavascriptInterface
    public void androidStartDocument(String jsonData) {
        try
        {
            JSONObject json = new JSONObject(jsonData);

            FlowDocument value = new FlowDocument();
            value.taskID = json.getInt("task_id");
            value.documentKindID = json.getInt("document_kind_id");
            value.documentID = json.getInt("document_id");
            value.documentKind = json.getString("document_kind");

            final String person_flow_name = json.getString("person_flow_name");
            if(!person_flow_name.isEmpty())
            {
                value.flowName = person_flow_name;
            }
            else
            {
                value.flowName = json.getString("flow_name");
            }

            value.taskName = json.getString("task_name");

            mSignal.onSignalEvent("document", value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void androidStartCheckDeposit(String jsonData) {
        androidStartDocument(jsonData);
    }

    /**
     * Required keys are task_id, url, person_flow_name and task_name. task_type_id and
     * document_kind_id are optional and read with getString, so numbers and numeric strings both
     * parse; non-numeric text throws. The broad catch also covers a malformed url, and any failure
     * sends no event.
     */
    private void showPDFURL(String jsonData, boolean showTerms)
    {
        try
        {
            Boolean pdf = false;
            JSONObject json = new JSONObject(jsonData);
            FlowDocument value = new FlowDocument();
            value.taskID = json.getInt("task_id");
            value.url = json.getString("url");
            value.showTerms = showTerms;

            final String person_flow_name = json.getString("person_flow_name");
            if(!person_flow_name.isEmpty())
            {
                value.flowName = person_flow_name;
            }
            else
            {
                value.flowName = json.getString("flow_name");
            }
            value.taskName = json.getString("task_name");
            if(json.has("task_type_id")) {

                value.taskTypeId = Integer.parseInt(json.getString("task_type_id"));

            }

            if(json.has("document_kind_id")) {
                value.documentKindID = Integer.parseInt(json.getString("document_kind_id"));
            }

            // A "filename" query parameter ending in .pdf marks the page as a PDF
            URL url = new URL(value.url);
            // Example: the query id=3&filename=Terms.PDF splits into two pairs, filename matches,
            // and the lowercased value contains ".pdf", giving a "pdf" event. "filename=" yields
            // one piece and an empty value, so it is not a PDF. Only the first filename pair
            // counts, and a URL with no query gives "url".
            String[] params = (url.getQuery() != null) ? url.getQuery().split("&") : new String[0];
            for(String param : params) {
                String name = (param.split("=").length > 0) ? param.split("=")[0] : "";
                if(name.equals("filename")) {
                    String val = (param.split("=").length == 2) ? param.split("=")[1] : "";
                    pdf = val.toLowerCase().contains(".pdf");
                    break;
                }
            }

            if(pdf) {
                mSignal.onSignalEvent("pdf", value);
            }
            else {
                mSignal.onSignalEvent("url", value);
            }

        }
        catch (Exception e)
        {
            // The same message is logged when androidShowPage fails.
            Log.e(TAG, "androidStartTerms Failed", e);
        }
    }

    @JavascriptInterface
    public void androidStartTerms(String jsonData) {
        showPDFURL(jsonData, true);
    }

    @JavascriptInterface
    public void androidShowPage(String jsonData) {
        showPDFURL(jsonData, false);
    }

    @JavascriptInterface
    public void androidStartSignature(String jsonData) {
        try
        {
            JSONObject json = new JSONObject(jsonData);

            FlowDocument value = new FlowDocument();
            value.taskID = json.getInt("task_id");
            value.documentKindID = json.getInt("document_kind_id");
            value.documentID = json.getInt("document_id");
            final String person_flow_name = json.getString("person_flow_name");
            if(!person_flow_name.isEmpty())
            {
                value.flowName = person_flow_name;
            }
            else
            {
                value.flowName = json.getString("flow_name");
            }

            value.taskName = json.getString("task_name");
            mSignal.onSignalEvent("signature", value);
        }

        catch (Exception e)
        {
            Log.e(TAG, "Start Signature Failed", e);
        }
    }

    @JavascriptInterface
    public void androidClosePage() {
        mSignal.onSignalEvent("default", null);
    }

    @JavascriptInterface
    public void startTextEntry(String jsonData) {
        try
        {
            JSONObject json = new JSONObject(jsonData);

            FlowDocument value = new FlowDocument();
            value.taskID = json.getInt("task_id");
            value.url = json.getString("url");
            value.extraData = new JSONObject();
            value.extraData.put("text_form_inputs", json.getJSONArray("text_form_inputs"));

            final String person_flow_name = json.getString("person_flow_name");
            if(!person_flow_name.isEmpty())
            {
                value.flowName = person_flow_name;
            }
            else
            {
                value.flowName = json.getString("flow_name");
            }

            value.taskName = json.getString("task_name");
            mSignal.onSignalEvent("text", value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Start Signature Failed", e);
        }
    }

    @JavascriptInterface
    public void showFlowTasksCompleted(boolean hasFlows) {
        mActivityEvent.showFlowTasksCompleted(hasFlows);
    }

    @JavascriptInterface
    public void callQueuePosition(int position) {
        mActivityEvent.callQueuePosition(position);
    }

    @JavascriptInterface
    public void averageWaitTime(int seconds)
    {
        mActivityEvent.averageWaitTime(seconds);
    }

    @JavascriptInterface
    public void showDocuSignUrl(String jsonData) {

        try {
            JSONObject json = new JSONObject(jsonData);

            FlowDocument value = new FlowDocument();
            value.taskID = json.getInt("task_id");
            value.url = json.getString("docusign_signing_url");

            mSignal.onSignalEvent("url", value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Start Signature Failed", e);
        }
    }

    /**
     * A mutable carrier filled field by field by the parsers above. Any field a parser does not
     * set keeps its default: 0 for ints, null for url, documentKind and extraData, and "" for the
     * name fields.
     */
    public static class FlowDocument
    {
        public String url;
        public int taskID;
        public int documentKindID;
        public int documentID;
        public String documentKind;
        public boolean showTerms = false;
        /**
         * Static and not final, so a single value is shared by every instance.
         */
        public static int APPLY_TASK_TYPE_ID = 7;
        public int taskTypeId;

        public JSONObject extraData;
        public String flowName = "";
        public String taskName = "";
        public String docuSignEvent = "";

        FlowDocument(int taskID, int docuKindId, int docID, String type)
        {
            this.taskID = taskID;
            this.documentKindID = docuKindId;
            this.documentID = docID;
            this.documentKind = type;
        }

        FlowDocument()
        {

            this.taskID = 0;
        }
    }
}
