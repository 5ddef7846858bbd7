package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the results of a SavePreferencesReview web-service call.
 */
public class SaveNotificationPreferencesResponse implements XmlParsable
{
    //region Member Variables

    // Whether the server stored the new email and phone.
    private boolean success;

    // Whether the server accepted the phone number; an absent element counts as valid.
    private boolean phoneValid = true;

    //endregion

    //region Parsing

    @Override
    public void parseXml(XmlPullParser xpp, String currentTag) throws XmlPullParserException, IOException
    {
        // Reads until the end of currentTag. Tag names are lowercased, so element names match
        // regardless of case.
        int next = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, next, currentTag))
        {
            if (next == XmlPullParser.START_TAG)
            {
                String currentItem = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                if (currentItem.equals("success"))
                {
                    // A missing element leaves success false, so the save counts as failed.
                    success = Boolean.parseBoolean(xpp.nextText().trim());
                }
                else if (currentItem.equals("phonevalid") || currentItem.equals("isphonevalid"))
                {
                    // Any text but "true" (in any case) marks the phone invalid; only an absent
                    // element keeps the default true.
                    phoneValid = Boolean.parseBoolean(xpp.nextText().trim());
                }
            }

            next = xpp.next();
        }
    }

    //endregion

    //region Getters

    public boolean getSuccess()
    {
        return success;
    }

    public boolean getPhoneValid()
    {
        return phoneValid;
    }

    //endregion
}
