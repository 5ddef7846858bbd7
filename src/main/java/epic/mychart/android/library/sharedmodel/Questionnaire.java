/*
 * Holds one questionnaire entry: its id, name, context, context id, and whether it has been filled
 * and can be reviewed. parseXml fills it from an XML node, matching tag names without regard to
 * case and skipping unknown tags. writeToParcel and the Parcel constructor move the four strings
 * and then a two-flag boolean array in the same order. Any fields not present in the XML stay null
 * or false.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Questionnaire implements IParcelable
{
    private String id;
    private String name;
    private boolean beenFilled;
    private boolean canBeReviewed;
    private String context;
    private String contextId;

    public Questionnaire()
    {
    }

    /**
     * Must read in the order writeToParcel writes: the four strings first, then the flags array.
     */
    public Questionnaire(Parcel in)
    {
        id = in.readString();
        name = in.readString();
        context = in.readString();
        contextId = in.readString();
        // Index 0 is beenFilled and index 1 is canBeReviewed, matching the array written in
        // writeToParcel.
        boolean[] arr = new boolean[2];
        in.readBooleanArray(arr);
        beenFilled = arr[0];
        canBeReviewed = arr[1];
    }

    @Override
    public void parseXml(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        // Advances one event per pass until the closing tag of nodeName. The last occurrence of a
        // repeated tag wins.
        while (XmlUtils.shouldContinueReading(xpp, event, nodeName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase("ID"))
                {
                    this.id = xpp.nextText();
                }
                else if (tagName.equalsIgnoreCase("Name"))
                {
                    this.name = xpp.nextText();
                }
                else if (tagName.equalsIgnoreCase("BeenFilled"))
                {
                    // Boolean.valueOf gives true only for "true" in any case, and false for any
                    // other text.
                    this.beenFilled = Boolean.valueOf(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("CanBeReviewed"))
                {
                    this.canBeReviewed = Boolean.valueOf(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Context"))
                {
                    this.context = xpp.nextText();
                }
                else if (tagName.equalsIgnoreCase("ContextID"))
                {
                    this.contextId = xpp.nextText();
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(context);
        dest.writeString(contextId);
        dest.writeBooleanArray(new boolean[]{beenFilled, canBeReviewed});
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public boolean isBeenFilled()
    {
        return beenFilled;
    }

    /**
     * Android uses this to rebuild a Questionnaire from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>()
    {
        @Override
        public Questionnaire createFromParcel(Parcel in)
        {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size)
        {
            return new Questionnaire[size];
        }
    };
}
