/*
 * Reads a response element by element, handing an attachmentsettings element to the held
 * AttachmentSettings to parse and keeping the text of a medicaladviceheader element; callers read
 * both through the getters after parseXml returns.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses attachment settings XML response.
 */
public class AttachmentSettingsParser implements XmlParsable
{
    private AttachmentSettings attachmentSettings = new AttachmentSettings();
    /**
     * Stays an empty string, not null, when the response has no medicaladviceheader element.
     */
    private String medicalAdviceHeader = "";

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, event, endTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // The case labels are lowercase, so an element matches only if
                // TextHelper.toLowerCase turns its name into that exact text.
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (tag)
                {
                    case "attachmentsettings":
                        attachmentSettings.parseXml(xpp, "Settings");
                        break;
                    case "medicaladviceheader":
                        // nextText leaves the parser on the closing tag, so the next() call below
                        // moves past the element.
                        medicalAdviceHeader = xpp.nextText();
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }
}
