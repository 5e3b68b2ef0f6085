package com.weltera.ft_sdk;

/**
 * The one process-wide state shared by the SDK and the app.
 *
 * Strings start empty and the settings start false, so callers can call equals or isEmpty on
 * them before anything is set. chatNoteID starts at "0", the value MainActivity resets it to.
 */
public class FTGlobals {

    /**
     * Volatile, so a thread never sees the reference before the object it points to is fully
     * built.
     */
    private static volatile FTGlobals instance = null;

    // Call state, read by the push service to drop pushes during a call or a task
    public boolean inCall = false;
    public boolean isCompletingTask = false;

    public String chatNoteID = "0";
    public String sessionID = "";
    public String sessionIDDecrypted = "";
    public String webserviceSessionID = "";
    public String webserviceSessionIDDecrypted = "";
    public String authenticationKey = "";
    public String mainUrl = "";
    public String companyCode = "";
    public String personId = "";
    public String uploadFileUrl = "";
    public String rating_id = "";

    // Company settings, set by FT_MobileWebService
    public String company_name = "";
    public String agent_display_name_format_selector = "";
    public Boolean task_share = false;
    public Boolean show_wait_time = false;
    public Boolean service_provider_sso_enabled = false;
    public Boolean video_call_recording_enabled = false;
    public Boolean show_agents_on_calls = false;
    public Boolean show_agent_team = false;
    public Boolean download_documents_locally = false;
    public Boolean enable_app_reviews = false;
    public Boolean display_team_view_icons = false;

    /**
     * The constructor is private, so getInstanceDC is the only way to get an instance.
     */
    private FTGlobals() {
    }

    /**
     * Returns the instance, created on first use with double-checked locking.
     */
    public static FTGlobals getInstanceDC() {
        // Once the instance exists, this first check returns it without taking the lock.
        if (instance == null) {
            synchronized (FTGlobals.class) {
                // Checked again under the lock, so two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new FTGlobals();
                }
            }
        }
        return instance;
    }
}
