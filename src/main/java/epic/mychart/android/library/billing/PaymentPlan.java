/*
 * Holds a payment plan's amounts, duration, next due date and overdue flag, filled either by
 * parseXml from a web service response or from a Parcel. The parcel starts with a five-entry
 * boolean array: the overdue flag, then one null marker each for the due date, amount due, total
 * due and overdue amount. Only non-null values follow, in that order, and the duration comes last,
 * so the Parcel constructor and writeToParcel must keep the same order. Date parsing is serialized
 * through one static semaphore shared by all instances.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class models the data returned from a Payment Plan
 */
public class PaymentPlan implements IParcelable {
    private boolean overdue;
    private BigDecimal amountDue;
    private BigDecimal totalDue;
    private int duration;
    private Date nextPaymentDueDate;
    private BigDecimal overdueAmount;

    /**
     * Static, so this single permit is shared by every PaymentPlan on every thread.
     */
    private static Semaphore parseLock = new Semaphore(1); // Guard access to the server date parser

    public PaymentPlan(){}

    public PaymentPlan(Parcel in){
        // The length must match the five flags written in writeToParcel.
        boolean[] booleans = new boolean[5];
        in.readBooleanArray(booleans);

        setOverdue(booleans[0]);

        // A true flag means the value was null and nothing was written for it, so nothing is read;
        // e.g. a null due date goes straight on to reading the amount-due string.
        if (booleans[1]) {
            nextPaymentDueDate = null;
        } else {
            nextPaymentDueDate = new Date(in.readLong());
        }

        if (booleans[2]) {
            setAmountDue(null);
        } else {
            // Amounts travel as their toString form, which keeps the scale, so "25.00" comes back
            // as 25.00, not 25.
            setAmountDue(new BigDecimal(in.readString()));
        }

        if (booleans[3]) {
            setTotalDue(null);
        } else {
            setTotalDue(new BigDecimal(in.readString()));
        }

        if (booleans[4]) {
            setOverdueAmount(null);
        } else{
            setOverdueAmount(new BigDecimal(in.readString()));
        }

        setDuration(in.readInt());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Apart from the first entry, the flags are null markers that tell the reader which values
        // to skip.
        boolean[] booleans = { isOverdue(), nextPaymentDueDate == null, amountDue == null,
                               totalDue == null, overdueAmount == null };
        out.writeBooleanArray(booleans);

        if (getNextPaymentDueDate() != null) {
            out.writeLong(getNextPaymentDueDate().getTime());
        }

        if (amountDue != null) {
            out.writeString(amountDue.toString());
        }

        if (totalDue != null) {
            out.writeString(totalDue.toString());
        }

        if (overdueAmount != null) {
            out.writeString(overdueAmount.toString());
        }

        out.writeInt(duration);
    }

    /**
     * Populate the payment plan information from the web service
     *
     * @param parser  The XML parser used to parse the web service response.
     * @param endTag  The ending tag for the XML to parser to stop parsing at.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads on until shouldContinueReading stops at endTag; tag names are lower-cased with
        // Locale.US, so matching ignores case and the device locale.
        Integer eventType;
        String name;
        NumberFormatException ex;
        eventType = parser.next();

        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (name.equals("amountdue")) {
                    try {
                        // A malformed number is caught, so the field keeps its prior value (null
                        // on a new object) and parsing carries on with the next tag.
                        setAmountDue(new BigDecimal(parser.nextText()));
                    }
                    catch(NumberFormatException e) {
                        ex = e;
                    }
                }
                else if (name.equals("totaldue")) {
                    try {
                        setTotalDue(new BigDecimal(parser.nextText()));
                    }
                    catch(NumberFormatException e) {
                        ex = e;
                    }
                }
                else if (name.equals("overdueamount")){
                    try {
                        setOverdueAmount(new BigDecimal(parser.nextText()));
                    }
                    catch (NumberFormatException e){
                        ex = e;
                    }
                }
                else if (name.equals("nextpaymentduedate")) {
                    // Waits for the shared permit without reacting to interrupts, so only one
                    // thread at a time uses the server date parser.
                    parseLock.acquireUninterruptibly();
                    try {
                        setNextPaymentDueDate(DateUtil.parseServer(parser.nextText()));
                    } finally {
                        // The lock is released whether the parse or read returns normally or throws.
                        parseLock.release();
                    }
                }
                else if (name.equals("duration")) {
                    try {
                        // A non-integer duration leaves the field unchanged, which is 0 on a new
                        // plan.
                        setDuration(Integer.parseInt(parser.nextText()));
                    }
                    catch(NumberFormatException e) {
                        ex = e;
                    }
                }
                else if (name.equals("isoverdue")) {
                    // Boolean.valueOf gives true only for "true" in any letter case; anything
                    // else, including empty text, gives false.
                    setOverdue(Boolean.valueOf(parser.nextText()).booleanValue());
                }
            }
            eventType = parser.next();
        }
    }

    public boolean isOverdue() {
        return overdue;
    }
    public void setOverdue(boolean overdue){
        this.overdue = overdue;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }
    /**
     * True only for a positive amount: null, zero or negative all give false, e.g. 0.00 compares
     * equal to ZERO whatever its scale.
     */
    public boolean hasAmountDue() {
        return (getAmountDue() == null) ? false :
                getAmountDue().compareTo(BigDecimal.ZERO) > 0 ? true : false;
    }
    public void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public void setTotalDue(BigDecimal totalDue) {
        this.totalDue = totalDue;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Date getNextPaymentDueDate() {
        return nextPaymentDueDate;
    }
    public void setNextPaymentDueDate(Date nextPaymentDueDate) {
        this.nextPaymentDueDate = nextPaymentDueDate;
    }

    public void setOverdueAmount(BigDecimal overdueAmount) {
        this.overdueAmount = overdueAmount;
    }

    public static final Parcelable.Creator<PaymentPlan> CREATOR = new Creator<PaymentPlan>(){

        @Override
        public PaymentPlan createFromParcel(Parcel source) {
            return new PaymentPlan(source);
        }

        @Override
        public PaymentPlan[] newArray(int size) {
            return new PaymentPlan[size];
        }

    };
}
