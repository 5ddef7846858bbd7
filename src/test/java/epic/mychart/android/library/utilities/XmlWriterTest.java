/*
 * Writes a small request with XmlWriter, checks the exact element markup, then reads a value back
 * through XmlUtils.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlWriterTest {

    @Test
    public void aRequestIsWrittenInTheServiceNamespaceWithEmptyAndNilValues() throws Exception {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2019_Service);
        writer.startUtf8Document();
        writer.startElement("SendMessage");
        writer.writeElement("Subject", "Tom & <Jerry>");
        writer.writeElement("Body", null);
        writer.writeTextElement("ReplyTo", null, true);
        writer.endElement("SendMessage");
        writer.endDocument();

        String xml = writer.toString();
        // Cut at the first element so the check skips whatever declaration startUtf8Document
        // wrote.
        String body = xml.substring(xml.indexOf("<SendMessage"));
        // The 2019 service version sets the default namespace; a null through writeElement gives
        // an empty element, while writeTextElement with true gives a self-closed element with an
        // XMLSchema-instance nil attribute.
        assertEquals("<SendMessage xmlns=\"urn:Epic-com:MyChartMobile.2019.Services\"><Subject>Tom &amp; &lt;Jerry&gt;</Subject>"
                + "<Body></Body><ReplyTo n0:nil=\"true\" xmlns:n0=\"http://www.w3.org/2001/XMLSchema-instance\" /></SendMessage>", body);
        // getElementText turns the escaped entities back into the original characters.
        assertEquals("Tom & <Jerry>", XmlUtils.getElementText(xml, "Subject"));
    }
}
