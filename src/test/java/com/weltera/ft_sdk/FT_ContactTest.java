/*
 * Checks FT_ContactView and the contact callback of FT_MobileWebService. contactCallback creates
 * the service and reads its private webCenter WebView by reflection. It then calls the bridge
 * registered as "Android" with a contact action. The decoded list is taken from the service's log
 * lines under the tag FT_MobileWebService.
 */
package com.weltera.ft_sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The contact view, and the web-center page's contact callback decoded by the web service. */
@RunWith(RobolectricTestRunner.class)
public class FT_ContactTest {

    /**
     * ANN is shared by both callback tests. Its status and titles show up transformed in the
     * decoded text.
     */
    private static final String ANN = "{\"name\":\"Ann\",\"person_group_id\":3,\"picture\":\"a.png\","
            + "\"status\":\"Video Chat\",\"titles\":[\"Teller\",\"Lending\"]}";

    private static List<String> contactCallback(String contacts) {
        FT_MobileWebService service = Robolectric.buildService(FT_MobileWebService.class).create().get();
        WebView webCenter = ReflectionHelpers.getField(service, "webCenter");
        ((FT_MobileWebService.WebAppInterface) shadowOf(webCenter).getJavascriptInterface("Android"))
                .callback("{\"action\":\"contact\",\"contacts\":" + contacts + "}");
        List<String> decoded = new ArrayList<>();
        // Only log lines starting with "[" count as decoded output, so other messages under the
        // same tag are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FT_MobileWebService")) {
            if (item.msg.startsWith("[")) {
                decoded.add(item.msg);
            }
        }
        return decoded;
    }

    @Test
    public void contactViewInflatesItsLayout() {
        // ft_contact_view is an empty merge: the view holds nothing of its own
        assertEquals(0, new FT_ContactView(RuntimeEnvironment.getApplication()).getChildCount());
    }

    @Test
    public void contactCallbackDecodesEachContact() {
        // Status "Video Chat" is logged as busy and "On Break" as unavailable. The titles appear
        // only for Ann, whose list is not empty.
        assertEquals(List.of("[{name: \"Ann\",  picture: \"a.png\", status: \"busy\", [Teller, Lending ] }, "
                        + "{name: \"Bo\",  picture: \"\", status: \"unavailable\" }]"),
                contactCallback("[" + ANN + ",{\"name\":\"Bo\",\"person_group_id\":4,\"picture\":\"\","
                        + "\"status\":\"On Break\",\"titles\":[]}]"));
    }

    @Test
    public void malformedContactFailsTheWholeDecode() {
        // Bo's person_group_id is a string, and nothing is logged at all, so even the valid first
        // contact is lost.
        assertEquals(List.of(), contactCallback("[" + ANN + ",{\"name\":\"Bo\",\"person_group_id\":\"x\"}]"));
    }
}
