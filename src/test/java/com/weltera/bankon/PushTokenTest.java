/*
 * Checks what a push-token refresh sends to BankServer. It runs onTokenRefresh on a
 * Robolectric-built FTFirebaseInstanceIdService, waits for the last set_push_token request, and
 * compares that request's path, device_code and push_token with the SDK's GUID and the Firebase
 * token. When no GUID has been read, it expects no request at all.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weltera.ft_sdk.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Rule public final StandIns standIns = new StandIns();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 40 times at 50 ms, about 2 s, because the request reaches BankServer
     * asynchronously. Returns null if none arrived in that time.
     */
    private BankServer.Request refresh() throws InterruptedException {
        Robolectric.buildService(FTFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        for (int i = 0; i < 40 && standIns.bank.last("set_push_token") == null; i++) {
            Thread.sleep(50);
        }
        return standIns.bank.last("set_push_token");
    }

    @Test
    public void refreshSendsTheTokenWithThisInstallsGuid() throws Exception {
        String guid = Library.retrieveGUID(context.getSharedPreferences(MainActivity.SDK_PREFS_NAME, 0));

        BankServer.Request sent = refresh();

        assertNotNull(sent);
        assertTrue(sent.uri, sent.uri.startsWith("/financial_town/index.php?"));
        assertEquals(guid, sent.params.get("device_code"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.params.get("push_token"));
    }

    @Test
    public void nothingSentWithoutGuid() throws Exception {
        assertEquals(null, refresh());
    }
}
