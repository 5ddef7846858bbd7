/*
 * Checks XmlUtils' string parsing and escaping: list and single-object parsing into PatientAccess,
 * lookup of one element's text, reading key/value pairs from a plist-style dict, and entity
 * conversion both ways.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.general.PatientAccess;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    @Test
    public void aListAnswerGivesItsObjectsAndItsOtherElementsAsExtras() {
        // Both items are found although one has a namespace prefix and the other is lower-case, so
        // the item name is matched on local name without regard to case.
        DataContainer<PatientAccess> result = XmlUtils.parseListFromString(
                "<s:Response xmlns:s=\"urn:x\"><s:Total>2</s:Total><s:Accesses>"
                        + "<s:PatientAccess><s:AccountID>WPR1</s:AccountID><s:Name>Pat Doe</s:Name></s:PatientAccess>"
                        + "<patientaccess><AccountID>WPR2</AccountID><Name>Kid Doe</Name></patientaccess>"
                        + "</s:Accesses><s:Note>first</s:Note><s:Note>last</s:Note></s:Response>",
                "PatientAccess", PatientAccess.class);

        assertEquals(2, result.getObjects().size());
        assertEquals("WPR1", result.getObjects().get(0).getAccountId());
        assertEquals("Kid Doe", result.getObjects().get(1).getName());
        // Elements outside the items become extras keyed by local name; the repeated Note keeps
        // its last value, and the root Response is not an extra.
        assertEquals("2", result.getExtras().get("Total"));
        assertEquals("last", result.getExtras().get("Note"));
        assertEquals(null, result.getExtras().get("Response"));
        // An empty string yields a container with no objects.
        assertEquals(0, XmlUtils.parseListFromString("", "PatientAccess", PatientAccess.class).getObjects().size());
    }

    @Test
    public void anAnswerWithNoElementGivesAnEmptyObject() throws Exception {
        final PatientAccess[] access = new PatientAccess[1];
        // Parsing runs on a daemon thread joined for at most 20 seconds, so a parser that never
        // returns on whitespace-only input fails the assertion below instead of hanging the run.
        Thread parse = new Thread(() -> access[0] = XmlUtils.parseObject(" \n", "PatientAccess", PatientAccess.class));
        parse.setDaemon(true);
        parse.start();
        parse.join(20000);
        assertEquals("still parsing", false, parse.isAlive());
        // With no element to read, the account id is an empty string, not null.
        assertEquals("", access[0].getAccountId());
    }

    @Test
    public void elementTextsAndDictionariesAreReadFromTheAnswer() {
        String xml = "<Result><Patient><AccountID>WPR5</AccountID></Patient><Status>OK</Status></Result>";
        // Lookup ignores case; a missing element and one holding only child elements both give an
        // empty string.
        assertEquals("WPR5", XmlUtils.getElementText(xml, "accountid"));
        assertEquals("", XmlUtils.getElementText(xml, "Missing"));
        assertEquals("", XmlUtils.getElementText(xml, "Patient"));

        Map<String, String> strings = XmlUtils.readChildMapFromString("dict", "key", "string",
                "<plist><dict><key>greeting</key><string>Hello</string><key>Farewell</key><string>Bye</string></dict>"
                        + "<key>outside</key><string>no</string></plist>", null);
        // Only pairs inside dict are read, so outside is dropped, and keys come back upper-cased.
        assertEquals(2, strings.size());
        assertEquals("Hello", strings.get("GREETING"));
        assertEquals("Bye", strings.get("FAREWELL"));
    }

    @Test
    public void entitiesAreEscapedAndUnescapedOnce() {
        String plain = "Tom & \"Jerry\" <b>'s</b>";
        String escaped = XmlUtils.convertXmlEntities(plain, false);
        assertEquals("Tom &amp; &quot;Jerry&quot; &lt;b&gt;&apos;s&lt;/b&gt;", escaped);
        assertEquals(plain, XmlUtils.convertXmlEntities(escaped, true));
        // Text that itself shows an entity keeps it after one round.
        String shown = "write &quot; or &apos; or &lt;";
        // Escaping turns &quot; into &amp;quot;, and one unescape gives back &quot; rather than a
        // double quote, so decoding is not applied twice.
        assertEquals(shown, XmlUtils.convertXmlEntities(XmlUtils.convertXmlEntities(shown, false), true));
    }
}
