/*
 * Reads the settings for composing a message: the attachment settings, two recipient lists and a
 * subject list, each filled from its own child element. The parser holds one instance of each, and
 * the getters return those same objects. Callers therefore see the results only after parseXml
 * returns, and any later parse changes what they already hold.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses response for compose message settings.
 */
public class MessageComposeSettingsParser implements XmlParsable
{
    /**
     * These fields are final and filled in place, never replaced, so references taken from the
     * getters stay valid.
     */
    private final AttachmentSettings attachmentSettings = new AttachmentSettings();
    private final ArrayList<MessageRecipient> pools = new ArrayList<>();
    private final ArrayList<MessageRecipient> providers = new ArrayList<>();
    private final ArrayList<Category> subjects = new ArrayList<>();

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Locale.US keeps lowercasing independent of the device language, so the English
                // tag names still match.
                String tag = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                if (tag.equals("attachmentsettings"))
                {
                    attachmentSettings.parseXml(xpp, "attachmentsettings");
                }
                else if (tag.equals("poollist"))
                {
                    // Clearing first makes a repeated poollist element replace the list instead of
                    // adding to it; the same holds for the other two lists.
                    pools.clear();
                    // readTypedList is given the item tag wpmessagerecipient, the closing tag
                    // poollist and the class to build for each item.
                    pools.addAll(XmlUtils.readTypedList(xpp, "wpmessagerecipient", "poollist", MessageRecipient.class).getObjects());
                }
                else if (tag.equals("providerlist"))
                {
                    providers.clear();
                    providers.addAll(XmlUtils.readTypedList(xpp, "wpmessagerecipient", "providerlist", MessageRecipient.class).getObjects());
                }
                else if (tag.equals("subjectlist"))
                {
                    subjects.clear();
                    subjects.addAll(XmlUtils.readTypedList(xpp, "wpobject", "subjectlist", Category.class).getObjects());
                }
            }
            event = xpp.next();
        }
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    public ArrayList<MessageRecipient> getPools() {
        return pools;
    }

    public ArrayList<MessageRecipient> getProviders() {
        return providers;
    }

    public ArrayList<Category> getSubjects() {
        return subjects;
    }
}
