package epic.mychart.android.library.clinical;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents the data for a Reading item. It implements Parcelable that allows it
 * to be passed around as a parcel.
 */
public class Reading implements IParcelable {

    //region Fields
    //The actual value of the Reading.
    private String value;

    //If available, this is a parseable number.
    private String numericValue;

    //This is the meaning of the value.
    private String valueTitle;

    //Date/time that the reading occured
    private Date date;

    //If this particuar value was compliant or noncompliant.
    private ComplianceClass complianceClass;
    //endregion

    //region Basic Methods
    public Reading() {
        //Default Constructor
    }

    /**
     * Parcel Constructor
     *
     * @param in Source Parcel Object
     */
    public Reading(Parcel in) {
        // Field order must match writeToParcel: value, numeric value, title, date, compliance
        // class.
        value = in.readString();
        numericValue = in.readString();
        valueTitle = in.readString();
        // A date of -1 in the parcel marks a missing date. Any negative value leaves date null.
        long tmpDate = in.readLong();
        if (tmpDate >= 0) {
            date = new Date(tmpDate);
        }
        // The compliance class travels as its enum constant name, such as NONCOMPLIANT, and
        // valueOf needs that exact name.
        String tmpComplianceClass = in.readString();
        complianceClass = tmpComplianceClass == null ? null : ComplianceClass.valueOf(tmpComplianceClass);
    }
    //endregion

    //region Accessors
    public String getValue() {
        return value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public Date getDate() {
        return date;
    }

    public ComplianceClass getComplianceClass() {
        return complianceClass;
    }

    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(numericValue);
        dest.writeString(valueTitle);
        // A null date is written as -1 so the reader can restore it as null.
        dest.writeLong(date == null ? -1 : date.getTime());
        // The compliance class is written by its constant name to match the valueOf call in the
        // Parcel constructor.
        dest.writeString(complianceClass == null ? null : complianceClass.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (TextHelper.toLowerCase(XmlUtils.getLocalName(xpp))) {
                case "value":
                    value = xpp.nextText();
                    break;
                case "numericvalue":
                    numericValue = xpp.nextText();
                    break;
                case "valuetitle":
                    valueTitle = xpp.nextText();
                    break;
                case "dateiso":
                    // The date comes from the DateIso element, using the server date style.
                    date = DateUtil.parse(xpp.nextText(), DateUtil.DateStyle.SERVER_DATE);
                    break;
                case "complianceclass":
                    // Unrecognized or absent text becomes UNKNOWN rather than an error.
                    complianceClass = ComplianceClass.getEnum(xpp.nextText());
                    break;
            }
        }
    }

    public static final Creator<Reading> CREATOR = new Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

    // endregion

    //region Enums/Nested Classes/Delegates

    public enum ComplianceClass {
        COMPLIANT, NONCOMPLIANT, UNKNOWN;

        /**
         * Matching ignores case, so "Compliant" and "COMPLIANT" both map to COMPLIANT. Null or any
         * other text maps to UNKNOWN.
         */
        public static ComplianceClass getEnum(String type) {
            if (type == null) {
                return UNKNOWN;
            }
            switch (TextHelper.toLowerCase(type)) {
                case "noncompliant":
                    return NONCOMPLIANT;
                case "compliant":
                    return COMPLIANT;
                default:
                    return UNKNOWN;
            }
        }
    }
    //endregion
}
