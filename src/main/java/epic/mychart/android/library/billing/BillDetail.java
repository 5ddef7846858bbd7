package epic.mychart.android.library.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//The full details of a bill, which includes all of the information about the accounts
public class BillDetail extends BillAmount implements IParcelable {

    //Demographic details for the account, e.g. full name, email, address, etc.
    private AccountDemographics accountDemographics;

    //Various statements that have been sent to this account.
    private ParcelableContainer<Statement> statements;

    //Recent payments that have been made towards this bill.
    private ParcelableContainer<RecentPayment> recentPayments;

    //Description: Determines if the Recent Statement button is enabled
    private boolean recentStatementsEnabled;

    //Description: True if a Recent Statement is available but cannot be viewed (e.g. payment card), false if a Recent Statement is available and can be viewed, blank if there is no Recent Statement (e.g. paper)
    private boolean unviewableStatementsAvailable;

    /**
     * Creates a new instance of a BillDetails
     */

    public BillDetail() {
    }

    /**
     * Creates a new instance of BillDetails where all members are primitive objects and Lists have been put into the appropriate parcelables
     *
     * @param parcel Parcel to read data from
     */
    private BillDetail(Parcel parcel) {
        // Holds the single null flag for amount, which writeToParcel writes after the two bundles;
        // the read order must match the write order field by field.
        boolean[] nullValues = new boolean[1];

        // read accountDemographics
        accountDemographics = parcel.readParcelable(AccountDemographics.class.getClassLoader());

        // read paymentPlan
        paymentPlan = parcel.readParcelable(PaymentPlan.class.getClassLoader());

        // read statements
        Bundle statementsBundle = parcel.readBundle();
        setStatements(statementsBundle == null ? null : new ParcelableContainer<Statement>(statementsBundle));

        // read recentPayments
        Bundle recentPaymentsBundle = parcel.readBundle();
        setRecentPayments(recentPaymentsBundle == null ? null : new ParcelableContainer<RecentPayment>(recentPaymentsBundle));

        // read amount
        parcel.readBooleanArray(nullValues);
        // A true flag means no amount string follows in the parcel, so nothing is read for it.
        if (nullValues[0]) {
            setAmount(null);
        } else {
            setAmount(new BigDecimal(parcel.readString()));
        }

        // The writer always emits a string here, empty when overrideAmount is null. An empty
        // string makes BigDecimal throw NumberFormatException, which leaves overrideAmount null
        // again.
        try{
            overrideAmount = new BigDecimal(parcel.readString());
        }
        catch (NumberFormatException e) { /* do nothing */ }
    }

    /**
     * This is the create method defined from the IParcelable interface. Defines what object to create
     * and how from a parcel.
     */
    public static final Parcelable.Creator<BillDetail> CREATOR = new Parcelable.Creator() {
        // Only the fields written by writeToParcel survive the round trip. The two statement
        // booleans are not written, so they come back false.
        public BillDetail createFromParcel(Parcel in) {
            return new BillDetail(in);
        }

        public BillDetail[] newArray(int size) {
            return new BillDetail[size];
        }
    };

    /**
     * Converts a BillDetail into a string representation for parcel transportation.
     *
     * @param out   A parcel to write to.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // write account demographics
        out.writeParcelable(accountDemographics, flags);

        // write payment plan
        out.writeParcelable(paymentPlan, flags);

        // write statements
        out.writeBundle(statements == null ? null : statements.toBundle());

        // write recent payments
        out.writeBundle(recentPayments == null ? null : recentPayments.toBundle());

        // write nullvalues for the rest of the objects and the primitive types
        out.writeBooleanArray(new boolean[]{amount == null});

        if (amount != null) {
            out.writeString(amount.toString());
        }

        // Always written, even when null, so the reader can take this string unconditionally as
        // the last value.
        out.writeString(overrideAmount == null ? "" : overrideAmount.toString());


    }

    /**
     * Describes the kinds of special objects contained in this BillDetail's marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshaled by the Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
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
        // Reads events until XmlUtils says the stop tag is reached. Only start tags are handled,
        // and unknown elements are skipped without error.
        for (int event = parser.next(); XmlUtils.shouldContinueReading(parser, event, stopTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;

            // Tag names are lowercased with Locale.US, so matching ignores case no matter what the
            // device locale is.
            switch (XmlUtils.getLocalName(parser).toLowerCase(Locale.US)) {
                case "accountdemographics":
                    AccountDemographics value = new AccountDemographics();
                    // The nested parser consumes up to its own closing tag, so the outer loop
                    // resumes after that element.
                    value.parseXml(parser, "AccountDemographics");
                    setAccountDemographics(value);
                    break;

                case "paymentplan":
                    PaymentPlan plan = new PaymentPlan();
                    plan.parseXml(parser, "PaymentPlan");
                    setPaymentPlan(plan);
                    break;

                case "statements":
                    setStatements(XmlUtils.readObjectList(parser, "Statement", "Statements", Statement.class));
                    break;

                case "recentpayments":
                    setRecentPayments(XmlUtils.readObjectList(parser, "RecentPayment", "RecentPayments", RecentPayment.class));
                    break;

                // An unparseable balance leaves the previous amount in place rather than clearing
                // it.
                case "outstandingbalance":
                    try {
                        setAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e2) {
                        //Bad Data: Do not fill value
                    }
                    break;

                case "recentstatementsenabled":
                    // Boolean.valueOf gives true only for "true" in any case. Any other text,
                    // including empty text, gives false.
                    setRecentStatementsEnabled(Boolean.valueOf(parser.nextText()));
                    break;

                case "unviewablestatementsavailable":
                    setUnviewableStatementsAvailable(Boolean.valueOf(parser.nextText()));
                    break;

                case "amountdue":
                    // An unparseable amount due leaves overrideAmount unchanged.
                    try{
                        setOverrideAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e) {
                        // Bad data: Do not fill value
                    }
                    break;
            }
        }
    }

    //<editor-fold desc="Getters and Setters">

    /**
     * Description: Various statements that have been sent to this account.
     */
    public ParcelableContainer<Statement> getStatements() {
        return statements;
    }

    /**
     * Sets the value of statements field by parsing the statements from the XmlPullParser
     *
     * @param statements Statements parsed from the the XmlPullParser
     */
    public void setStatements(ParcelableContainer<Statement> statements) {
        this.statements = statements;
    }

    /**
     * Demographic details for the account, e.g. full name, email, address, etc.
     */
    private void setAccountDemographics(AccountDemographics accountDemographics) {
        this.accountDemographics = accountDemographics;
    }

    /**
     * Recent payments that have been made towards this bill.
     */
    public ParcelableContainer<RecentPayment> getRecentPayments() {
        return recentPayments;
    }

    /**
     * Sets the value of recentPayment field by parsing the statements from the XmlPullParser
     *
     * @param recentPayments RecentPayment parsed from the the XmlPullParser
     */
    private void setRecentPayments(ParcelableContainer<RecentPayment> recentPayments) {
        this.recentPayments = recentPayments;
    }

    /**
     * Description: Determines if the Recent Statement button is enabled
     */
    public boolean getRecentStatementsEnabled() {
        return recentStatementsEnabled;
    }

    private void setRecentStatementsEnabled(boolean recentStatementsEnabled) {
        this.recentStatementsEnabled = recentStatementsEnabled;
    }

    /**
     * Description: True if a Recent Statement is available but cannot be viewed (e.g. payment card), false if a Recent Statement is available and can be viewed, blank if there is no Recent Statement (e.g. paper)
     */
    public boolean getUnviewableStatementsAvailable() {
        return unviewableStatementsAvailable;
    }

    private void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable) {
        this.unviewableStatementsAvailable = unviewableStatementsAvailable;
    }
    //</editor-fold>

}
