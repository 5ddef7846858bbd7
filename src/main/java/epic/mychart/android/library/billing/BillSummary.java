package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// A summary for a BillAccount that contains the information required to present a summary in the bill list page.
public class BillSummary extends BillAmount implements IParcelable {
    //Indicates whether the account is eligible for payment
    private boolean acceptPayment = false;
    //Indicates whether there is new information on the account
    private boolean hasNewInfo;
    //The type of the account, e.g. pb, sbo, hb
    private BillingAccountType billingAccountType;
    //The most recent account information. This can be used to determine the type of account.
    private Account account;
    //The most recent payment made towards the account.
    private RecentPayment recentPayment;
    //Recent statement information for the associated bill.
    private Statement recentStatement;

    public BillSummary() {
    }

    /**
     * Creates a new instance of a BillsSummary where all members are primitive objects and Lists have been put into the appropriate parcelables
     *
     * @param parcel Parcel to read data from
     */
    public BillSummary(Parcel parcel) {
        // Index 0 is the amount-null flag, index 1 is acceptPayment and index 2 is hasNewInfo.
        // This must match the array built in writeToParcel.
        boolean[] nullValues = new boolean[3];

        // read amount
        parcel.readBooleanArray(nullValues);
        if (nullValues[0]) {
            setAmount(null);
        } else {
            setAmount(new BigDecimal(parcel.readString()));
        }

        // The flag array also carries the two primitive booleans, so no separate reads are needed
        // for them.
        setAcceptPayment(nullValues[1]);

        // read hasNewInfo
        setHasNewInfo(nullValues[2]);

        // read billingAccountType
        try {
            // The writer stores name() or an empty string. valueOf("") throws
            // IllegalArgumentException, which maps to null here.
            billingAccountType = BillingAccountType.valueOf(parcel.readString());
        } catch (IllegalArgumentException e) {
            billingAccountType = null;
        }

        // read account
        account = parcel.readParcelable(Account.class.getClassLoader());

        // read recentPayment
        recentPayment = parcel.readParcelable(RecentPayment.class.getClassLoader());

        // read paymentPlan
        paymentPlan = parcel.readParcelable(PaymentPlan.class.getClassLoader());

        // read recentStatement
        recentStatement = parcel.readParcelable(Statement.class.getClassLoader());
        // An empty string is written for a null overrideAmount. It fails to parse, so the field
        // stays null.
        try{
            overrideAmount = new BigDecimal(parcel.readString());
        }
        catch (NumberFormatException e) { /* do nothing */ }
    }

    /**
     * This is the create method defined from the IParcelable interface. Defines what object to create
     * and how from a parcel.
     */
    public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator() {
        public BillSummary createFromParcel(Parcel in) {
            return new BillSummary(in);
        }

        public BillSummary[] newArray(int size) {
            return new BillSummary[size];
        }
    };

    /**
     * Converts a BillsSummary into a string representation for parcel transportation.
     *
     * @param out   A parcel to write to.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // write nullvalues for the rest of the objects and the primitive types
        out.writeBooleanArray(new boolean[]{amount == null, acceptPayment, hasNewInfo});

        if (amount != null) {
            out.writeString(amount.toString());
        }

        // write billingAccountType
        out.writeString(billingAccountType == null ? "" : billingAccountType.name());

        // write account
        out.writeParcelable(account, flags);

        // write recentPayment
        out.writeParcelable(recentPayment, flags);

        // write paymentPlan
        out.writeParcelable(paymentPlan, flags);

        // write recentStatement
        out.writeParcelable(recentStatement, flags);

        out.writeString(overrideAmount == null ? "" : overrideAmount.toString());
    }

    /**
     * Describes the kinds of special objects contained in this BillsSummary's marshaled representation.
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
        for (int event = parser.next(); XmlUtils.shouldContinueReading(parser, event, stopTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;

            switch (XmlUtils.getLocalName(parser).toLowerCase(Locale.US)) {
                case "outstandingbalance":
                    try {
                        setAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e) {
                        //Bad Data: Do not fill value
                    }
                    break;
                case "hasnewinfo":
                    setHasNewInfo(Boolean.valueOf(parser.nextText()));
                    break;
                case "acceptpayment":
                    setAcceptPayment(Boolean.valueOf(parser.nextText()));
                    break;
                case "billingaccounttype":
                    // Codes other than "0", "1" and "2" give null, so getBillingAccountType may
                    // return null after parsing.
                    setBillingAccountType(BillingAccountType.getEnum(parser.nextText()));
                    break;
                case "recentpayment":
                    RecentPayment value = new RecentPayment();
                    value.parseXml(parser, "RecentPayment");
                    setRecentPayment(value);
                    break;
                case "account":
                    Account accountValue = new Account();
                    accountValue.parseXml(parser, "Account");
                    setAccount(accountValue);
                    break;
                case "paymentplan":
                    PaymentPlan plan = new PaymentPlan();
                    plan.parseXml(parser, "PaymentPlan");

                    // If the payment plan exists.
                    if (plan.getNextPaymentDueDate() != null) {
                        setPaymentPlan(plan);
                    }
                    break;

                case "recentstatement":
                    Statement statement = new Statement();
                    statement.parseXml(parser, "RecentStatement");

                    // If the statement exists.
                    if (statement.getDate() != null) {
                        setRecentStatement(statement);
                    }
                    break;
                case "amountdue":
                    try{
                        setOverrideAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e){
                        break;
                    }
                    break;
            }
        }
    }

    //<editor-fold desc="Getters and Setters">
    //Indicates whether the account is eligible for payment
    public boolean getAcceptPayment() {
        // When native billing is enabled, this reports false regardless of the stored value.
        if (BillingUtil.isNativeBillingEnabled()) {
            return false;
        }
        return acceptPayment;
    }

    public void setAcceptPayment(boolean acceptPayment) {
        this.acceptPayment = acceptPayment;
    }

    //The type of the account, e.g. pb, sbo, hb
    public BillingAccountType getBillingAccountType() {
        return billingAccountType;
    }

    public void setBillingAccountType(BillingAccountType billingAccountType) {
        this.billingAccountType = billingAccountType;
    }

    //The most recent account information. This can be used to determine the type of account.
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setRecentPayment(RecentPayment recentPayment) {
        this.recentPayment = recentPayment;
    }

    public void setHasNewInfo(boolean hasNewInfo) {
        this.hasNewInfo = hasNewInfo;
    }

    //Recent statement information for the associated bill.
    public Statement getRecentStatement() {
        return recentStatement;
    }

    public void setRecentStatement(Statement recentStatement) {
        this.recentStatement = recentStatement;
    }
    //</editor-fold>

    @SuppressWarnings("unused")
    public enum BillingAccountType {
        PB(0),
        HB(1),
        SBO(2);
        int value;

        private BillingAccountType(int value) {
            this.value = value;
        }

        /**
         * Maps the numeric code text to a constant. For example, "2" gives SBO. Anything else
         * gives null, and a null argument would throw from the switch.
         */
        public static BillingAccountType getEnum(String value) {
            switch (value) {
                case "0":
                    return PB;
                case "1":
                    return HB;
                case "2":
                    return SBO;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
