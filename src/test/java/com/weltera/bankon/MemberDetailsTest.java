/*
 * Drives the page bridge's savePreferences, getPreferences and clearPreferences on an app started
 * through Launch. It checks the stored fields, the associate_device_to_user_from_mobile request
 * sent to the rule's bank server, and the web-center URL that is reloaded after each change.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankServer;

/** Member details from the page: save (device association, web service restart), read, clear. */
@RunWith(RobolectricTestRunner.class)
public class MemberDetailsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * This path and query are appended to the bank server's URL to give the expected web-center
     * URL. A saved key adds &authentication_key=... to the end.
     */
    private static final String WEB_CENTER = "financial_town/?view_type=page&action=mobile&company_code=pop&device_type_id=1&sdk_version=1.1.52";

    @Test
    public void savedMemberIsAssociatedReadBackAndCleared() throws Exception {
        Launch app = Launch.start();
        // A complete member with a key is saved, and the device is associated using the
        // device_code and push_token that getPreferences also reports. The web center is then
        // reloaded with the key.
        app.bridge.savePreferences("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"authentication_key\":\"k1\",\"terms_version_id\":2}");
        Launch.idle();

        JSONObject prefs = new JSONObject(app.bridge.getPreferences());
        assertEquals("Ann", prefs.getString("first_name"));
        assertEquals("ann@example.com", prefs.getString("email"));
        assertEquals("k1", prefs.getString("authentication_key"));
        assertEquals(2, prefs.getInt("terms_version_id"));
        BankServer.Request associate = standIns.bank.last("associate_device_to_user_from_mobile");
        assertEquals("k1", associate.params.get("authentication_key"));
        assertEquals(prefs.getString("device_code"), associate.params.get("device_code"));
        assertEquals(prefs.getString("push_token"), associate.params.get("push_token"));
        assertEquals(standIns.bank.url() + WEB_CENTER + "&authentication_key=k1", shadowOf(app.webCenter).getLastLoadedUrl());

        // Clearing empties the fields and reloads the web center without a key.
        app.bridge.clearPreferences();
        Launch.idle();
        prefs = new JSONObject(app.bridge.getPreferences());
        assertEquals("", prefs.getString("first_name"));
        assertEquals("", prefs.getString("authentication_key"));
        assertEquals(standIns.bank.url() + WEB_CENTER, shadowOf(app.webCenter).getLastLoadedUrl());
    }

    @Test
    public void incompleteDetailsAreNotSaved() throws Exception {
        Launch app = Launch.start();
        // Three saves are rejected: one with an empty email, one with no terms_version_id, and one
        // that is not JSON. No name is stored and no association is sent.
        app.bridge.savePreferences("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"\",\"authentication_key\":\"k1\",\"terms_version_id\":2}");
        app.bridge.savePreferences("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"authentication_key\":\"k1\"}");
        app.bridge.savePreferences("not json");
        Launch.idle();

        assertEquals("", new JSONObject(app.bridge.getPreferences()).getString("first_name"));
        assertNull(standIns.bank.last("associate_device_to_user_from_mobile"));
    }

    @Test
    public void memberWithoutKeyIsSavedWithoutAssociation() throws Exception {
        Launch app = Launch.start();
        // An empty key with terms_version_id 0 is still saved, but sends no association, and the
        // URL stays without a key.
        app.bridge.savePreferences("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"authentication_key\":\"\",\"terms_version_id\":0}");
        Launch.idle();

        assertEquals("Lee", new JSONObject(app.bridge.getPreferences()).getString("last_name"));
        assertNull(standIns.bank.last("associate_device_to_user_from_mobile"));
        assertEquals(standIns.bank.url() + WEB_CENTER, shadowOf(app.webCenter).getLastLoadedUrl());
    }
}
