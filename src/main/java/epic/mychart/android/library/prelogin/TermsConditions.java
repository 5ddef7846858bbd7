/*
 * Holds an organization's terms and conditions as one string. The string is filled either by
 * parsing the element's text from an XML stream or by restoring it from a Parcel.
 */
package epic.mychart.android.library.prelogin;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The terms/conditions for organizations.
 */
public class TermsConditions implements IParcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads back the single string that
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<TermsConditions> CREATOR = new Parcelable.Creator<TermsConditions>() {
        @Override
        public TermsConditions createFromParcel(Parcel in) {
            return new TermsConditions(in);
        }

        @Override
        public TermsConditions[] newArray(int size) {
            return new TermsConditions[size];
        }
    };

    private String text;

    public TermsConditions() {}

    /**
     * The read order must match writeToParcel, which writes only the text field.
     */
    public TermsConditions(Parcel in) {
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Returns the raw text, which is null until setText, parsing or unparceling supplies a
        // value.
        return getText();
    }

    @Override
    public void parseXml(XmlPullParser xmlParser, String startTag) throws XmlPullParserException, IOException {
        // Moves the parser forward exactly one event and takes that event's text, so the element's
        // text must come right after its start tag. Carriage returns are stripped before the text
        // is stored.
        xmlParser.next();

        setText(TextHelper.removeCarriageReturns(xmlParser.getText()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
