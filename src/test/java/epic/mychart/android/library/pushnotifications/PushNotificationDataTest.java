/*
 * Checks which item key PushNotificationData, obtained from getInstance, treats as primary, and
 * how it holds its url. It then checks DeepLinkHelper.matchesCurrentServer before and after a
 * server is set on Session.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationDataTest {

    @Test
    public void aNotificationLeadsToItsItemAndOnlyOnItsOwnServer() {
        PushNotificationData data = PushNotificationData.getInstance();
        Map<String, String> values = new HashMap<>();
        values.put("csn", "CSN1");
        values.put("orderid", "ORD1");
        values.put("url", "https://old.example/");
        // The url set here is replaced by the one in the map, as the check after putAll shows.
        data.setUrl("https://kept.example/");
        data.putAll(values);
        // An order comes before an encounter: the key order is the priority.
        assertEquals("orderid", data.getPrimaryKeyName());
        assertEquals("ORD1", data.getPrimaryKeyValue());
        assertEquals("https://old.example/", data.getUrl());
        // An empty url reads back as null.
        data.setUrl("");
        assertNull(data.getUrl());

        // Nothing matches before anyone signs in.
        assertFalse(DeepLinkHelper.matchesCurrentServer("ORG1"));
        WebServer server = XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1-2</OrgID></WebServer></ArrayOfWebServer>",
                "WebServer", WebServer.class).getObjects().get(0);
        Session.setServer(RuntimeEnvironment.getApplication(), server);
        // With ORG1-2 set, both the full id and ORG1 match, while ORG does not. So a bare id
        // matches a server id that adds a dash part, but a plain shorter prefix does not.
        assertTrue(DeepLinkHelper.matchesCurrentServer("ORG1-2"));
        assertTrue(DeepLinkHelper.matchesCurrentServer("ORG1"));
        assertFalse(DeepLinkHelper.matchesCurrentServer("ORG"));
        assertFalse(DeepLinkHelper.matchesCurrentServer("ORG2"));
    }
}
