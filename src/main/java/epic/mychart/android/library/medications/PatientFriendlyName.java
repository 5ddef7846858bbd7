/*
 * Holds a display text, caption and caption type, read from XML or from a Parcel. writeToParcel
 * writes caption, captionType and text in that order, and the Parcel constructor reads them back
 * in the same order. Changing one order without the other swaps the fields.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PatientFriendlyName implements IParcelable {
    private String text;
    private String caption;
    private String captionType;

    public PatientFriendlyName() {
    }

    // region Parcelable Methods
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>() {
        public PatientFriendlyName createFromParcel(Parcel in) {
            // Rebuilds the object through the Parcel constructor, which must read fields in the
            // order writeToParcel wrote them.
            return new PatientFriendlyName(in);
        }

        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(caption);
        dest.writeString(captionType);
        dest.writeString(text);
    }

    public PatientFriendlyName(Parcel in) {
        caption = in.readString();
        captionType = in.readString();
        text = in.readString();
    }
    // endregion

    // region XML Parsing
    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        // Advances past the current start tag so the loop starts on the first child event.
        int evtType = xpp.next();
        // Reads child elements until the closing endTag. Unknown tags are skipped, and fields
        // whose tags are absent stay null.
        while (XmlUtils.shouldContinueReading(xpp, evtType, endTag)) {
            if (evtType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                // Lowercasing makes tag matching case-insensitive, so "CaptionType" matches
                // "captiontype".
                switch (TextHelper.toLowerCase(tagName)) {
                    case "text":
                        // nextText reads the element's text and leaves the parser on its end tag.
                        // The next() call at the bottom then moves on.
                        text = xpp.nextText();
                        break;
                    case "caption":
                        caption = xpp.nextText();
                        break;
                    case "captiontype":
                        captionType = xpp.nextText();
                        break;
                }
            }
            evtType = xpp.next();
        }
    }
    // endregion

    // region Properties + Prop Methods
    public String getCaptionType() {
        return captionType;
    }

    public String getText() {
        return text;
    }
    // endregion
}
