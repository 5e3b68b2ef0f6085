package com.weltera.bankon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The start: Robolectric plays the device. It taps the launcher icon (Launch: MainActivity through
 * create, start and resume, then the service MainActivity starts, as Android would) and prints
 * what the screen shows. The app's server-mode setting points at the server stand-ins.
 * Run with: mvn test -Dtest=AppLauncher (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * A fresh StandIns is set up for each test run.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void launch() {
        Launch launch = Launch.start();
        // The URLs last loaded into the page and web-center WebViews show which screen the app
        // reached.
        System.out.println("Screen: " + shadowOf(launch.page).getLastLoadedUrl());
        System.out.println("Web center: " + shadowOf(launch.webCenter).getLastLoadedUrl());
        // getShownDialogs keeps dialogs that were since dismissed, so only those still showing are
        // printed.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        // Counts the requests standIns.bank received during launch.
        System.out.println("Server was asked: " + standIns.bank.requests().size() + " request(s)");
    }

    /**
     * Walks the view tree depth-first, printing each TextView's text followed by a space. Buttons
     * are TextViews, so their labels print too.
     */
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
