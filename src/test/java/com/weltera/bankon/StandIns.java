/*
 * JUnit rule that starts BankServer and SignalServer before each test and stores their URLs under
 * MainActivity's server-mode preference keys, so the app under test talks to them. It stops both
 * servers after the test.
 */
package com.weltera.bankon;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import standin.BankServer;
import standin.SignalServer;

/** Starts the server stand-ins and points the app's server-mode setting at them. */
public class StandIns extends ExternalResource {
    public final BankServer bank;
    public final SignalServer signal = new SignalServer();

    public StandIns() {
        this(Collections.emptyMap(), Collections.emptyMap(), new byte[0]);
    }

    /**
     * meetingCodes, callingCodes and pdf go unchanged to BankServer. The no-argument constructor
     * passes empty maps and an empty byte array.
     */
    public StandIns(Map<String, String> meetingCodes, Map<String, String> callingCodes, byte[] pdf) {
        bank = new BankServer(meetingCodes, callingCodes, pdf);
    }

    @Override
    protected void before() throws Throwable {
        bank.start();
        signal.start();
        // commit() writes synchronously, so the URLs are in place before the test builds any
        // activity.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.SERVER_MODE_MAIN_URL, bank.url())
                .putString(MainActivity.SERVER_MODE_LOADBALANCER_URL, signal.url())
                .commit();
    }

    @Override
    protected void after() {
        try {
            signal.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        bank.stop();
    }
}
