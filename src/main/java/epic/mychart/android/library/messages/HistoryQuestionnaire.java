package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryQuestionnaire implements IParcelable {

    //Parcelable CREATOR.
    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };

    //#region Member variables

    private String context;

    private String contextId;
    private boolean beenFilled;
    private String questionnaireId; //ID for the questionnaire.
    private String name;
    private boolean canBeReviewed;
    //#endregion

    /**
     * Blank questionnaire with a blank ID.
     */
    public HistoryQuestionnaire() {
    }

    //#region IParcelable implementation

    /**
     * Recreating questionnaire from Parcel.
     * Note: the order that the values are pushed into the parcel must match the order in which they are pulled out.
     *
     * @param in In parcel.
     */
    public HistoryQuestionnaire(Parcel in) {
        context = in.readString();
        contextId = in.readString();

        questionnaireId = in.readString();

        // Both flags go in one two-element array; index 0 is beenFilled, index 1 is canBeReviewed.
        boolean[] temp = new boolean[2];
        in.readBooleanArray(temp);
        beenFilled = temp[0];
        canBeReviewed = temp[1];

        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(context);
        dest.writeString(contextId);

        dest.writeString(questionnaireId);

        dest.writeBooleanArray(new boolean[]{beenFilled, canBeReviewed});

        dest.writeString(name);
    }
    //#endregion

    /**
     * Whether or not the user filled out the questionnaire.
     *
     * @return Whether or not the user filled out the questionnaire.
     */
    public boolean isBeenFilled() {
        return beenFilled;
    }

    //#region IXmlParsable
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();

        // Read through the entire xml and parse out the contents
        while (XmlUtils.shouldContinueReading(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(parser);
                // Unlike the other parsers here, tag names are case-sensitive.
                if (localName.equals("ID")) {
                    questionnaireId = parser.nextText();
                } else if (localName.equals("Name")) {
                    name = parser.nextText();
                } else if (localName.equals("BeenFilled")) {
                    // Only "true", ignoring case, is true; any other text, including empty, gives
                    // false.
                    this.beenFilled = Boolean.valueOf(parser.nextText());
                } else if (localName.equals("CanBeReviewed")) {
                    this.canBeReviewed = Boolean.valueOf(parser.nextText());
                } else if (localName.equals("Context")) {
                    context = parser.nextText();
                } else if (localName.equals("ContextID")) {
                    contextId = parser.nextText();
                }
            }
            event = parser.next();
        }
    }

}
