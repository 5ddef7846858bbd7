/*
 * Holds one surgical case read from XML and carried between Android components through Parcels.
 * parseXml fills fields by lowercased tag name, handing the Procedures and Questionnaires elements
 * to XmlUtils.readTypedList, and getDate builds the Date from dateIso and surgeryTime the first
 * time it is asked for, then caches it. The Parcel constructor and writeToParcel must keep the
 * same order: csn, patientName, surgeryTime, date text, both instruction strings, procedures,
 * questionnaires. dateIso and timeOfDay are not written to the Parcel, so a restored case has
 * empty strings for both and relies on the date written as text.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SurgicalCase implements IParcelable {

    /**
     * Generic Parcelor
     */
    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>() {
        /**
         * Creates a new instance of the {@link SurgicalCase} from a Parcel.
         * @param source    The parcel to read from
         * @return          A newly created {@link SurgicalCase}
         */
        @Override
        public SurgicalCase createFromParcel(Parcel source) {
            return new SurgicalCase(source);
        }

        /**
         * Creates a new array of {@link SurgicalCase}
         * @param size  The size of the array
         * @return      A newly created array of {@link SurgicalCase} of the specified size
         */
        @Override
        public SurgicalCase[] newArray(int size) {
            return new SurgicalCase[size];
        }
    };

    /**
     * String fields start as empty strings so getters, and the concatenation in getDate, see ""
     * rather than null when the XML has no such tag.
     */
    private String csn = "";
    private String patientName = "";
    /**
     * Null until getDate computes it or the Parcel constructor restores it; once set, getDate
     * returns it without re-parsing.
     */
    private Date date;
    private String dateIso = "";
    private String patientInstructions = "";
    private String plainPatientInstructions = "";
    /**
     * Starts as an empty list so readTypedList in the Parcel constructor has a list to add into;
     * parseXml replaces it with a new list.
     */
    private List<SurgicalProcedure> procedures = new ArrayList<>();
    private List<Questionnaire> questionnaires = new ArrayList<>();
    private String surgeryTime = "";
    private String timeOfDay = "";

    /**
     * The default constructor
     */
    public SurgicalCase() {}

    /**
     * Parcelable constructor
     *
     * @param source {@link Parcel}
     */
    public SurgicalCase(Parcel source) {
        this.csn = source.readString();
        this.patientName = source.readString();
        this.surgeryTime = source.readString();
        // The date style depends on the same surgeryTime test that writeToParcel uses, so the text
        // is parsed with the style it was formatted in.
        if (!StringUtils.isNullOrEmpty(this.surgeryTime)) {
            this.date = DateUtil.parse(source.readString(), DateUtil.DateStyle.SERVER_WITH_TIMEZONE);
        }
        else {
            this.date = DateUtil.parse(source.readString(), DateUtil.DateStyle.SERVER_DATE);
        }
        this.patientInstructions = source.readString();
        this.plainPatientInstructions = source.readString();
        // Reads the procedures into the list already created by the field initialiser.
        source.readTypedList(this.procedures, SurgicalProcedure.CREATOR);
        source.readTypedList(this.questionnaires, Questionnaire.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.csn);
        dest.writeString(this.patientName);
        dest.writeString(this.surgeryTime);
        if (!StringUtils.isNullOrEmpty(this.surgeryTime)) {
            // Calls getDate rather than reading the field, so a case filled only by parseXml still
            // has its date computed before it is written.
            dest.writeString(DateUtil.formatStyled(null, getDate(), DateUtil.DateStyle.SERVER_WITH_TIMEZONE));
        }
        else {
            dest.writeString(DateUtil.formatStyled(null, getDate(), DateUtil.DateStyle.SERVER_DATE));
        }
        dest.writeString(this.patientInstructions);
        dest.writeString(this.plainPatientInstructions);
        dest.writeTypedList(this.procedures);
        dest.writeTypedList(this.questionnaires);
    }

    /**
     * @return unique ID for the surgical case
     */
    public String getCsn() {
        return this.csn;
    }

    /**
     * @return Date of the procedure
     */
    public Date getDate() {
        // For example, with surgeryTime " 07:30 " the string becomes dateIso + "T 07:30 ", the
        // spaces are then removed to give dateIso + "T07:30", and it is parsed with the time-zone
        // style; with an empty surgeryTime, dateIso alone is parsed as a plain date.
        if (this.date == null) {
            String dateStr;
            DateUtil.DateStyle dateStyle;
            if (StringUtils.isNullOrEmpty(this.surgeryTime)) {
                dateStr = this.dateIso;
                dateStyle = DateUtil.DateStyle.SERVER_DATE;
            }
            else {
                dateStr = this.dateIso + "T" + this.surgeryTime;
                dateStyle = DateUtil.DateStyle.SERVER_WITH_TIMEZONE;
            }
            // Removes every space, including any inside dateIso or the time, before parsing.
            dateStr = dateStr.replace(" ", "");
            this.date = DateUtil.parse(dateStr, dateStyle);
        }

        return this.date;
    }

    /**
     * @return {@link String} containing the surgery time
     */
    public String getSurgeryTime() {
        return this.surgeryTime;
    }

    /**
     * @return String containing instructions for the patient including HTML
     */
    public String getPatientInstructions() {
        return this.patientInstructions;
    }

    /**
     * @return String containing instructions for the patient with any HTML stripped out
     */
    public String getPlainPatientInstructions() {
        return this.plainPatientInstructions;
    }

    /**
     * @return Collection of procedures as part of the surgical case
     */
    public List<SurgicalProcedure> getProcedures() {
        return this.procedures;
    }

    /**
     * @return Collection of questionnaires associated with the procedure
     */
    public List<Questionnaire> getQuestionnaires() {
        return this.questionnaires;
    }

    /**
     * @return {@link String} for the time of the schedule appointment
     */
    public String getTimeOfDay() {
        return this.timeOfDay;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                // Tags not listed here are ignored, and the loop moves on to the next event.
                switch (tagName) {
                    case "csn":
                        this.csn = xpp.nextText();
                        break;
                    // The "name" tag holds the patient's name, not a procedure name.
                    case "name":
                        this.patientName = xpp.nextText();
                        break;
                    case "dateiso":
                        this.dateIso = xpp.nextText();
                        break;
                    case "patientinstructions":
                        this.patientInstructions = xpp.nextText();
                        break;
                    case "plainpatientinstructions":
                        this.plainPatientInstructions = xpp.nextText();
                        break;
                    case "procedures":
                        // readTypedList reads the whole Procedures element, collecting each
                        // Procedure child, and its objects replace the existing list.
                        this.procedures = XmlUtils.readTypedList(xpp, "Procedure", "Procedures", SurgicalProcedure.class).getObjects();
                        break;
                    case "questionnaires":
                        this.questionnaires = XmlUtils.readTypedList(xpp, "Questionnaire", "Questionnaires", Questionnaire.class).getObjects();
                        break;
                    case "surgerytime":
                        // Whether this time is empty later decides both how getDate builds the
                        // date and which style writeToParcel uses.
                        this.surgeryTime = xpp.nextText();
                        break;
                    case "timeofday":
                        this.timeOfDay = xpp.nextText();
                        break;
                }
            }

            // After nextText or readTypedList the parser is on an end tag, so this call moves on
            // to the next element.
            event = xpp.next();
        }
    }
}
