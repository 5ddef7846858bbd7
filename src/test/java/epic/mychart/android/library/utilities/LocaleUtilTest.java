/*
 * Loads a parsed organization's options into LocaleUtil and checks the formatter locale it
 * derives.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.prelogin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilTest {

    @Test
    public void aFormatTagWithoutAHyphenKeepsTheLanguage() {
        // The FORMATTERLOCALE option is en_US, joined by an underscore rather than a hyphen; the
        // language part must still come through as en.
        WebServer server = XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><ArrayOfOptions>"
                + "<key>FORMATTERLOCALE</key><value>en_US</value></ArrayOfOptions></WebServer></ArrayOfWebServer>",
                "WebServer", WebServer.class).getObjects().get(0);
        LocaleUtil.loadFromServer(server, RuntimeEnvironment.getApplication().getResources());

        assertEquals("en", LocaleUtil.getFormatterLocale().getLanguage());
    }
}
