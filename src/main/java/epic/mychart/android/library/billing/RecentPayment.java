/*
 * Holds one recent payment: amount, date, source, description and reference, filled by parseXml
 * from a web service response or from a Parcel. The parcel carries the three strings first, then a
 * two-entry boolean array marking a null date and a null amount. After that come the date as epoch
 * milliseconds and the amount as a string, each written only when present. Date parsing goes
 * through a static semaphore shared by all instances.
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
 * This class models data returned from a recent payment
 */
public class RecentPayment implements IParcelable {
    private BigDecimal amount;
    private Date date;
    private String source;
    private String description;
    private String reference;
    /**
     * One static lock serializes every RecentPayment's calls to the server date parser; it is
     * released even if the parse throws.
     */
    private static Semaphore parseLock = new Semaphore(1); // Guard access to the server date parser

    public RecentPayment(){}

    public RecentPayment(Parcel in){
        setSource(in.readString());
        setDescription(in.readString());
        setReference(in.readString());

        // Length two matches the array written in writeToParcel.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);

        if (booleans[0]) {
            date = null;
        } else {
            date = new Date(in.readLong());
        }

        if (booleans[1]) {
            amount = null;
        } else {
            // The amount travels as its string form, so the scale is kept, e.g. 10.50 stays 10.50.
            setAmount(new BigDecimal(in.readString()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getSource());
        out.writeString(getDescription());
        out.writeString(getReference());

        // Each flag is true when its value is absent, so the reader skips the matching read.
        boolean[] booleans = {date == null, amount == null};
        out.writeBooleanArray(booleans);

        if (getDate() != null) {
            out.writeLong(getDate().getTime());
        }

        if (getAmount() != null) {
            out.writeString(getAmount().toString());
        }
    }

    /**
     * Populate the recent payment information from the web service
     *
     * @param parser  The XML parser used to parse the web service response.
     * @param endTag  The ending tag for the XML to parser to stop parsing at.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        Integer eventType;
        String name;
        eventType = parser.next();

        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lower-cased with Locale.US, so tags match whatever their case and whatever the
                // device locale.
                name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (name.equals("amount")) {
                    try {
                        // A malformed amount leaves the field as it was, null on a new object.
                        setAmount(new BigDecimal(parser.nextText()));
                    }
                    catch(NumberFormatException e) {
                        // do nothing if the number is not correctly formatted
                    }
                }
                else if (name.equals("date")) {
                    parseLock.acquireUninterruptibly();
                    try {
                        setDate(DateUtil.parseServer(parser.nextText()));
                    } finally {
                        parseLock.release();
                    }
                }
                else if (name.equals("source")) {
                    // Text elements are stored as they are; nextText returns an empty string for
                    // an empty element.
                    setSource(parser.nextText());
                }
                else if (name.equals("description")) {
                    setDescription(parser.nextText());
                }
                else if (name.equals("reference")) {
                    setReference(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public static final Parcelable.Creator<RecentPayment> CREATOR = new Creator<RecentPayment>(){

        @Override
        public RecentPayment createFromParcel(Parcel source) {
            return new RecentPayment(source);
        }

        @Override
        public RecentPayment[] newArray(int size) {
            return new RecentPayment[size];
        }

    };


}
