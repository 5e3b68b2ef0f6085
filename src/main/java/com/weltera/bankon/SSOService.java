package com.weltera.bankon;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.ft_sdk.FT_Event;
import com.weltera.ft_sdk.HTTPResponse;
import com.weltera.ft_sdk.Library;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service-provider single sign-on for MainActivity. Holds the WebView with the company's SSO login
 * page, and keeps the SSO session alive on the server while the app runs.
 *
 * The login page reports a login by calling window.Android.ssoLoginSuccess with the same JSON the
 * universal link carries (first_name, last_name, email, authentication_key, terms_version_id).
 */
public class SSOService {
    /**
     * Tag for every log line of this class.
     */
    private static final String TAG = "FT_SSOService";

    // A keep-alive request is sent this often while the app runs.
    private static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;
    // With no keep-alive for this long, e.g. while the app was suspended, the server session has
    // lapsed.
    private static final long SESSION_TIMEOUT = 15 * 60 * 1000;

    public boolean isLoggedIn = false;

    private final MainActivity mainActivity;
    private final String baseURL;
    private final String companyCode;
    private final WebView webView;
    private final Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    private String authenticationKey = "";
    /**
     * Milliseconds of SystemClock.elapsedRealtime, which keeps counting in deep sleep, so time the
     * app spent suspended counts toward SESSION_TIMEOUT.
     */
    private long lastKeepAlive = 0;

    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            // A late run after the session lapsed sends nothing; shouldLogOutOnAppResume ends it.
            if (sessionLapsed()) {
                Log.d(TAG, "SSO session lapsed");
                return;
            }
            // Built when the run fires, so it uses the key held at that moment. The key is
            // URL-encoded because it is put straight into the query.
            final String url = baseURL + "?company_code=" + companyCode.toLowerCase()
                    + "&view_type=jsonp&jsonp=6&jsonnop=1&action=sso&sso_action=keep_alive&authentication_key="
                    + URLEncoder.encode(authenticationKey);
            // The request must run off the main thread. Its result is only logged, so a failed
            // request still leaves the next keep-alive scheduled.
            new Thread(() -> {
                HTTPResponse response = Library.HttpGetRequest(url);
                Log.d(TAG, "SSO keep alive: " + response.code);
            }).start();
            // Taken when the request is sent, not when the server answers.
            lastKeepAlive = SystemClock.elapsedRealtime();
            // Each run schedules the next, so one chain runs until endSession removes it.
            keepAliveHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);
        }
    };

    SSOService(MainActivity mainActivity, String baseURL, String companyCode) {
        this.mainActivity = mainActivity;
        this.baseURL = baseURL;
        this.companyCode = companyCode;

        webView = new WebView(mainActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the redirects to the identity provider and back inside this WebView
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new SSOJavaScriptInterface(), "Android");
        loadLoginURL();
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadLoginURL() {
        webView.loadUrl(baseURL + "?view_type=page&action=mobile_sso_login&company_code="
                + companyCode.toLowerCase() + "&device_type_id=1");
    }

    /**
     * Marks the session logged in and sends keep-alive requests for it while the app runs.
     * @param ssoLoginJson the login result, holding the authentication_key
     */
    public void startSSOSessionKeepAlive(JSONObject ssoLoginJson) {
        authenticationKey = ssoLoginJson.optString("authentication_key");
        isLoggedIn = true;
        // Reset first, so the first run five minutes later does not see a lapse measured from an
        // earlier session.
        lastKeepAlive = SystemClock.elapsedRealtime();
        // Removes any chain left from an earlier login, so that only one chain runs.
        keepAliveHandler.removeCallbacks(keepAlive);
        keepAliveHandler.postDelayed(keepAlive, KEEP_ALIVE_INTERVAL);
    }

    /**
     * Posts the SSO logout event when the session lapsed while the app was away. isLoggedIn stays
     * true until MainActivity's receiver calls logOutOfSSO.
     */
    public void shouldLogOutOnAppResume() {
        // For example, with the last keep-alive at minute 10 and the app resumed at minute 26, the
        // gap is 16 minutes, which exceeds 15, so the logout event is posted.
        if (isLoggedIn && sessionLapsed()) {
            Log.d(TAG, "SSO session lapsed while the app was away");
            FT_Event.postSSOLogout(LocalBroadcastManager.getInstance(mainActivity), true);
        }
    }

    public void logoutOnAppWillClose() {
        endSession();
        // Cookies are cleared without waiting for the result, because the app is closing.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void logOutOfSSO() {
        endSession();
        // The login page is reloaded once the SSO cookies are gone, ready for the next login.
        CookieManager.getInstance().removeAllCookies(removed -> loadLoginURL());
    }

    private void endSession() {
        keepAliveHandler.removeCallbacks(keepAlive);
        isLoggedIn = false;
        // Cleared so a stray keep-alive URL cannot carry the old key.
        authenticationKey = "";
    }

    private boolean sessionLapsed() {
        // Strictly greater, so a gap of exactly 15 minutes still counts as live.
        return SystemClock.elapsedRealtime() - lastKeepAlive > SESSION_TIMEOUT;
    }

    public class SSOJavaScriptInterface {
        @JavascriptInterface
        public void ssoLoginSuccess(String ssoLoginJsonString) {
            // JavascriptInterface methods run on a WebView thread, so saving and view changes are
            // moved to the main thread.
            mainActivity.runOnUiThread(() -> {
                try {
                    JSONObject ssoLoginJson = new JSONObject(ssoLoginJsonString);
                    // A missing first_name, last_name, email or authentication_key throws. In that
                    // case nothing is saved, no keep-alive starts and the main view is not shown.
                    mainActivity.saveSSOPrefs(ssoLoginJson.getString("first_name"),
                            ssoLoginJson.getString("last_name"),
                            ssoLoginJson.getString("email"),
                            ssoLoginJson.getString("authentication_key"),
                            (ssoLoginJson.has("terms_version_id") ? ssoLoginJson.getInt("terms_version_id") : 0));
                    startSSOSessionKeepAlive(ssoLoginJson);
                    mainActivity.showMainWebViewAfterSSOLogin(true);
                } catch (JSONException e) {
                    Log.e(TAG, "ssoLogin JSON Exception: " + e.toString());
                }
            });
        }
    }
}
