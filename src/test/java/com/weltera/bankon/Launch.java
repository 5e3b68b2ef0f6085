/*
 * Reproduces a start from the launcher. It builds MainActivity from the package's launch intent
 * and takes the service intent that MainActivity started to build and start FT_MobileWebService.
 * It then idles the main looper and captures both web views and their "Android" JavaScript bridges
 * for tests to drive. start() first sets a Chrome default user agent and clears FTGlobals' static
 * instance. The bare constructor skips that reset, which MainActivityTest uses for a second start
 * in the same process.
 */
package com.weltera.bankon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.weltera.ft_sdk.FTGlobals;
import com.weltera.ft_sdk.FT_MobileWebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** A launcher tap: MainActivity, then the service it started, as Android would. */
class Launch {
    static final String CHROME_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    final MainActivity activity;
    final ServiceController<FT_MobileWebService> serviceController;
    final FT_MobileWebService service;
    final WebView page;
    final WebView webCenter;
    final MainActivity.WebAppInterface bridge;
    final FT_MobileWebService.WebAppInterface webCenterBridge;

    /** Starts with the device's WebView at a current Chrome and the process state of a fresh start. */
    static Launch start() {
        ShadowWebSettings.setDefaultUserAgent(CHROME_USER_AGENT);
        ReflectionHelpers.setStaticField(FTGlobals.class, "instance", null);
        return new Launch();
    }

    Launch() {
        Context app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The service is built from the exact intent MainActivity started, so that intent's extras
        // reach it. startCommand passes flags 0 and start id 1.
        serviceController = Robolectric.buildService(FT_MobileWebService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        service = serviceController.get();
        // The looper is idled before views are looked up, so work posted during create and start
        // has run.
        idle();
        page = activity.findViewById(R.id.mainWebView);
        // webCenter is a private field of the service, so it is read reflectively.
        webCenter = ReflectionHelpers.getField(service, "webCenter");
        bridge = (MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        webCenterBridge = (FT_MobileWebService.WebAppInterface) shadowOf(webCenter).getJavascriptInterface("Android");
    }

    /** The web-center page finishes loading (the WebView reports full progress, as a device's does). */
    void webCenterLoaded() {
        Object provider = ReflectionHelpers.getField(webCenter, "mProvider");
        // The WebView's provider is swapped for a proxy that answers getProgress with 100 and
        // forwards every other call to the real provider. Code in onPageFinished that checks
        // progress then sees a complete load.
        ReflectionHelpers.setField(webCenter, "mProvider", Proxy.newProxyInstance(
                provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getProgress") ? 100 : method.invoke(provider, args)));
        shadowOf(webCenter).getWebViewClient().onPageFinished(webCenter, shadowOf(webCenter).getLastLoadedUrl());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String pageScript() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }
}
