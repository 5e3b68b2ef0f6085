package com.weltera.ft_sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Factory for WebViews used by the SDK.
 */
class FTWebViewUtils {

    private static final String TAG = "FT_WebViewUtils";


    //Helps us create a web view for our purposes
    static WebView createWebView(Context context, FTBaseJavaScriptHandler scriptMessageInterface, boolean enableDebugging) {
        WebView webView = new WebView(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from API 21; older versions have removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d(TAG,"Cookie removed: " + value);
                }
            });
        } else {
            cookieManager.removeAllCookie();
            Log.d(TAG,"Cookies Removed");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Script in the page reaches the handler as window.Android; if none is given, a default
        // FTBaseJavaScriptHandler is used.
        if (scriptMessageInterface != null) {
            webView.addJavascriptInterface(scriptMessageInterface, "Android");
        } else {
            webView.addJavascriptInterface(new FTBaseJavaScriptHandler(context), "Android");
        }

        // This is a process-wide static setting, so the last call wins for every WebView in the
        // app.
        WebView.setWebContentsDebuggingEnabled(enableDebugging);

        webView.setWebViewClient(new WebViewClient());
        // Returning true marks console messages as handled, so they do not reach the default log.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // console messages are swallowed, not logged
                return true;
            }
        });

        return webView;
    }

    // Only the page's own server (scheme, host and port) loads in a WebView beside the bridge that
    // hands out the session and key; links elsewhere open outside the app.
    static void followLink(WebView view, String pageUrl, Uri link) {
        Uri page = Uri.parse(pageUrl);
        if (String.valueOf(link.getScheme()).equalsIgnoreCase(page.getScheme())
                && String.valueOf(link.getAuthority()).equalsIgnoreCase(page.getAuthority())) {
            view.loadUrl(link.toString());
        } else {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link));
        }
    }
}
