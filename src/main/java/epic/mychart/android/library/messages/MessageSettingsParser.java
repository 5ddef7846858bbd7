/*
 * Reads a message settings response, passing its settings element to a nested
 * MessageComposeSettingsParser and keeping the medicaladviceheader text, so one call fills
 * attachment settings, recipients and subjects through that nested parser.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses message settings XML response.
 */
public class MessageSettingsParser implements XmlParsable
{
    /**
     * Created once and filled in place; getSettings returns this same parser.
     */
    private MessageComposeSettingsParser settings = new MessageComposeSettingsParser();
    /**
     * Empty string, not null, when the element is absent.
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
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (tag)
                {
                    case "settings":
                        // The nested parser reads the settings element's children until the end
                        // tag Settings, then control returns to this loop.
                        settings.parseXml(xpp, "Settings");
                        break;
                    case "medicaladviceheader":
                        medicalAdviceHeader = xpp.nextText();
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public MessageComposeSettingsParser getSettings() {
        return settings;
    }

    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }
}
