/*
 * Holds copay data parsed from XML: amounts as BigDecimal and flags for asking the patient,
 * enabling payment, authorization and paid status. parseXml matches child element names without
 * regard to case. A field keeps its previous value when its text is not a valid number. Parcelling
 * packs three flags and a null marker for amount into one boolean array. The amount text follows
 * only when amount is set, and the Parcel constructor reads in the same order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model object that represents a copay.
 */

public class Copay implements IParcelable {
    /**
     * Stays null until a well-formed Amount element is parsed or a value is set. Parcelling keeps
     * that null through an explicit marker.
     */
    private BigDecimal amount;
    private boolean askPatient;
    private boolean enablePayment;
    private boolean authorized;
    private boolean isPaid;
    private BigDecimal amountPaid;
    private BigDecimal prepayAmount;
    private BigDecimal amountDiscountedRaw;

    public Copay() {
    }

    public Copay(Parcel parcel) {
        // The array layout is askPatient, enablePayment, authorized, then whether amount is null.
        // Its length of 4 must match the array that writeToParcel writes.
        boolean[] enabledFields = new boolean[4];
        parcel.readBooleanArray(enabledFields);
        setAskPatient(enabledFields[0]);
        setEnablePayment(enabledFields[1]);
        setAuthorized(enabledFields[2]);
        // Element 3 is true when amount was null. In that case no string follows in the parcel, so
        // reading one here would go past the written data.
        if (enabledFields[3]) {
            setAmount(null);
        } else {
            setAmount(new BigDecimal(parcel.readString()));
        }
    }

    // region XML Parsing
    @Override
    public void parseXml(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueReading(parser, eventType, endElement); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // Locale.US lowercasing keeps the names in the case labels stable whatever the
                // device locale is.
                String elementName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                switch (elementName) {
                    case "amount":
                        try {
                            // new BigDecimal keeps the exact decimal text. For example, "12.50"
                            // keeps scale 2, while blank or non-numeric text throws and is
                            // skipped.
                            setAmount(new BigDecimal(parser.nextText()));
                        } catch ( NumberFormatException ex ) {
                            // The amount is not properly formatted, so just don't parse it.
                        }
                        break;
                    case "askpatient":
                        // Boolean.valueOf gives true only for "true" in any casing. Any other
                        // text, including empty text, gives false.
                        setAskPatient(Boolean.valueOf(parser.nextText()));
                        break;
                    case "enablepayment":
                        setEnablePayment(Boolean.valueOf(parser.nextText()));
                        break;
                    case "authorized":
                        setAuthorized(Boolean.valueOf(parser.nextText()));
                        break;
                    case "ispaid":
                        setIsPaid(Boolean.valueOf(parser.nextText()));
                        break;
                    case "amountpaid":
                        try {
                            setAmountPaid(new BigDecimal(parser.nextText()));
                        } catch ( NumberFormatException ex ) {
                            // The amount is not properly formatted, so just don't parse it.
                        }
                        break;
                    case "prepayamount":
                        try {
                            setPrepayAmount(new BigDecimal(parser.nextText()));
                        } catch ( NumberFormatException ex ) {
                            // The amount is not properly formatted, so just don't parse it.
                        }
                        break;
                    case "amountdiscountedraw":
                        try {
                            setAmountDiscountedRaw(new BigDecimal(parser.nextText()));
                        } catch ( NumberFormatException ex ) {
                            // The amount is not properly formatted, so just don't parse it.
                        }
                        break;
                }
            }
        }
    }
    // endregion

    //region Parcelable Methods
    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        @Override
        public Copay createFromParcel(Parcel parcel) {
            return new Copay(parcel);
        }

        @Override
        public Copay[] newArray(int i) {
            return new Copay[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        boolean amountIsNull = (amount == null);
        // For example, amount 12.50 with only askPatient set writes {true, false, false, false}
        // and then "12.50". A null amount writes the fourth element as true and no string.
        boolean[] enabledFields = new boolean[]{askPatient, enablePayment, authorized, amountIsNull};
        parcel.writeBooleanArray(enabledFields);
        if (!amountIsNull) {
            parcel.writeString(amount.toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    //endregion

    //region Getters and Setters
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isAskPatient() {
        return askPatient;
    }

    public void setAskPatient(boolean askPatient) {
        this.askPatient = askPatient;
    }

    public boolean isEnablePayment() {
        return enablePayment;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public BigDecimal getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(BigDecimal amountPaid) {
        this.amountPaid = amountPaid;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field. Boolean.valueOf in parseXml
     * never returns null.
     */
    public void setIsPaid(Boolean isPaid) {
        this.isPaid = isPaid;
    }

    public BigDecimal getPrepayAmount() {
        return prepayAmount;
    }

    public void setPrepayAmount(BigDecimal prepayAmount) {
        this.prepayAmount = prepayAmount;
    }

    public BigDecimal getAmountDiscountedRaw() {
        return amountDiscountedRaw;
    }

    public void setAmountDiscountedRaw(BigDecimal amountDiscountedRaw) {
        this.amountDiscountedRaw = amountDiscountedRaw;
    }
    //endregion
}
