/*
 * Holds the parts Goal.getDisplayText uses to build a goal's text: a comparison pattern, an item
 * name and up to two target values. parseXml fills them from matching child tags, ignoring case.
 * The Parcel constructor and writeToParcel keep the same field order.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents the data for the Title info item.
 */
public class TitleInfo implements IParcelable {
    //region Fields
    private String pattern;
    /**
     * Fields stay null when their tag is absent; Goal falls back to the type name when item is
     * empty.
     */
    private String item;
    /**
     * In Goal.getDisplayText, target1 fills single lower-bound and equality patterns and the first
     * slot of ranges, and target2 fills lte, lt and the second slot of ranges.
     */
    private String target1;
    private String target2;
    //endregion

    //region Constructors

    /**
     * Default constructor
     */
    public TitleInfo() {
        //Default Constructor
    }

    /**
     * Parcel Constructor
     *
     * @param in Source Parcel Object
     */
    public TitleInfo(Parcel in) {
        // Must follow the write order pattern, item, target1, target2.
        pattern = in.readString();
        item = in.readString();
        target1 = in.readString();
        target2 = in.readString();
    }
    //endregion

    //region Accessors
    public String getPattern() {
        return pattern;
    }

    public String getItem() {
        return item;
    }

    public String getTarget1() {
        return target1;
    }

    public String getTarget2() {
        return target2;
    }
    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pattern);
        dest.writeString(item);
        dest.writeString(target1);
        dest.writeString(target2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        // Reads until the end tag named by endTag. Tags not listed below are skipped, and a
        // repeated tag overwrites the earlier value.
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            switch (TextHelper.toLowerCase(XmlUtils.getLocalName(xpp))) {
                case "pattern":
                    pattern = xpp.nextText();
                    break;
                case "item":
                    item = xpp.nextText();
                    break;
                case "target1":
                    target1 = xpp.nextText();
                    break;
                case "target2":
                    target2 = xpp.nextText();
                    break;
            }
        }
    }

    public static final Creator<TitleInfo> CREATOR = new Creator<TitleInfo>() {
        @Override
        public TitleInfo createFromParcel(Parcel in) {
            return new TitleInfo(in);
        }

        @Override
        public TitleInfo[] newArray(int size) {
            return new TitleInfo[size];
        }
    };

    // endregion

}
