package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the results of a SetNewPassword or ResetPassword web-service call; both answer with a
 * SetPasswordResponse.
 */
public class PasswordResetResponse implements XmlParsable
{
    //region Member Variables

    // Whether the server changed the password.
    private boolean success;

    // The reason the server gives when it refuses the new password, if any.
    private String errorMessage;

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
                    // parseBoolean gives true only for "true" in any case; any other text gives
                    // false, and a missing element leaves success false.
                    success = Boolean.parseBoolean(xpp.nextText().trim());
                }
                else if (currentItem.equals("errormessage") || currentItem.equals("message"))
                {
                    // Both element names fill the same field; if both appear, the later one wins.
                    errorMessage = xpp.nextText().trim();
                }
            }

            next = xpp.next();
        }
    }

    //endregion

    //region Getters

    public boolean isSuccess()
    {
        return success;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    //endregion
}
