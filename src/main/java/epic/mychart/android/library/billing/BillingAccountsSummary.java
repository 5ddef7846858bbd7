package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The summary for all of the accounts for a patient. This can be used to present an overview of billing details and account information.
 */
public class BillingAccountsSummary implements IParcelable {
    //A summary of all of the billing accounts that a patient has.
    private ParcelableContainer<BillSummary> bills;

    //Indicates whether users have the option to cancel paperless statements through MyChart.
    private boolean allowCancelPaperless;

    //Indicates the users current status on paperless statements. You can check this to determine if the patient should be asked to sign up for paperless statements.
    private SignUpStatus paperlessStatus;

    // A list of the statements that were sent to the patient (may also be represented by unviewable statements).
    private ParcelableContainer<Statement> pastStatements;

    /**
     * This is the create method defined from the IParcelable interface. Defines what object to create
     * and how from a parcel.
     */
    public static final Parcelable.Creator<BillingAccountsSummary> CREATOR = new Parcelable.Creator() {
        public BillingAccountsSummary createFromParcel(Parcel in) {
            return new BillingAccountsSummary(in);
        }

        public BillingAccountsSummary[] newArray(int size) {
            return new BillingAccountsSummary[size];
        }
    };

    //Creates a new instance of BillingAccountsSummary
    public BillingAccountsSummary(){
    }

    /**
     * Converts a BillingAccountsSummary into a string representation for parcel transportation.
     *
     * @param out   A parcel to write to.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // write the non-list objects and null-values
        out.writeBooleanArray(new boolean[]{allowCancelPaperless, bills == null, pastStatements == null});

        // Always written, with an empty string for null, so the reader can take it unconditionally
        // before the optional bundles.
        out.writeString(paperlessStatus == null ? "" : paperlessStatus.name());

        if (bills != null) {
            out.writeBundle(getBills().toBundle());
        }

        if (pastStatements != null) {
            out.writeBundle(getPastStatements().toBundle());
        }
    }

    /**
     * Creates a new instance of BillingSummary where all members are primitive objects and Lists have been put into the appropriate parcelables
     *
     * @param parcel Parcel to read data from
     */
    public BillingAccountsSummary(Parcel parcel) {
        // Index 0 is allowCancelPaperless, index 1 means bills is null and index 2 means
        // pastStatements is null, as written in writeToParcel.
        boolean[] nullValues = new boolean[3];
        //Parse out all of the primitive values and check for null values
        parcel.readBooleanArray(nullValues);

        // parse allowCancelPaperless
        setAllowCancelPaperless(nullValues[0]);

        // parse paperlessStatus
        try {
            // The wire value is name(), but it is read back with getEnum, which is not shown here.
            // How the status round-trips depends on that method.
            this.paperlessStatus = SignUpStatus.getEnum(parcel.readString());
        } catch (IllegalArgumentException e) {
            paperlessStatus = null;
        }

        // parse billsList if it is not null
        if (!nullValues[1]) {
            setBills(new ParcelableContainer<BillSummary>(parcel.readBundle(getClass().getClassLoader())));
        }

        if (!nullValues[2]) {
            setPastStatements(new ParcelableContainer<Statement>(parcel.readBundle(getClass().getClassLoader())));
        }
    }

    /**
     * Reads in the fields from the xml parser.
     * Requires that the parser have just received the start tag.
     *
     * @param parser The parser to read the values from.
     * @param stopTag The stopping point for the parser. Once the parser hits this tag, it will stop reading.
     */
    @Override
    public void parseXml(XmlPullParser parser, String stopTag) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlUtils.shouldContinueReading(parser, event, stopTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;

            switch (XmlUtils.getLocalName(parser).toLowerCase(Locale.US)) {
                case "paperlessstatus":
                    setPaperlessStatus(SignUpStatus.getEnum(parser.nextText()));
                    break;
                case "bills":
                    setBills(XmlUtils.readObjectList(parser, "BillSummary", "Bills", BillSummary.class));
                    break;
                case "allowcancelpaperless":
                    setAllowCancelPaperless(Boolean.valueOf(parser.nextText()));
                    break;
                case "paststatements":
                    setPastStatements(XmlUtils.readObjectList(parser, "Statement", "PastStatements", Statement.class));
                    break;
            }
        }
    }

    /**
     * Describes the kinds of special objects contained in this BillingAccountsSummary's marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshaled by the Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    //<editor-fold desc="Setters and Getters">
    public SignUpStatus getPaperlessStatus() {
        return paperlessStatus;
    }

    public void setPaperlessStatus(SignUpStatus value) {
        paperlessStatus = value;
    }

    public boolean getAllowCancelPaperless() {
        return allowCancelPaperless;
    }

    public void setAllowCancelPaperless(boolean allowCancelPaperless) {
        this.allowCancelPaperless = allowCancelPaperless;
    }

    //A summary of all of the billing accounts that a patient has.
    public ParcelableContainer<BillSummary> getBills() {
        return bills;
    }

    public void setBills(ParcelableContainer<BillSummary> bills) {
        this.bills = bills;
    }

    // A list of the statements that were sent to the patient (may also be represented by unviewable statements).
    public ParcelableContainer<Statement> getPastStatements() {
        return pastStatements;
    }

    public void setPastStatements(ParcelableContainer<Statement> pastStatements) {
        this.pastStatements = pastStatements;
    }
    //</editor-fold>
}
