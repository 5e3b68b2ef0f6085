package com.weltera.bankon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltera.ft_sdk.FT_MobileWebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The start: Robolectric plays the device. It taps the launcher icon (MainActivity through
 * create, start and resume), creates the service MainActivity starts, as Android would, and
 * prints what the screen shows. The app's server-mode setting points at the server stand-ins.
 * Run with: mvn test -Dtest=AppLauncher (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static final String CHROME_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The device's WebView is a current Chrome one.
        ShadowWebSettings.setDefaultUserAgent(CHROME_USER_AGENT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        FT_MobileWebService service = Robolectric.buildService(FT_MobileWebService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = activity.findViewById(R.id.mainWebView);
        WebView webCenter = ReflectionHelpers.getField(service, "webCenter");
        System.out.println("Screen: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("Web center: " + shadowOf(webCenter).getLastLoadedUrl());
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        System.out.println("Server was asked: " + standIns.bank.requests().size() + " request(s)");
    }

    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
