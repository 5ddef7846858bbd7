/*
 * Holds one billing statement, filled either from server XML through parseXml or from a Parcel
 * through the Parcel constructor, and written back out by writeToParcel. writeToParcel and the
 * Parcel constructor must handle fields in exactly the same order, since a Parcel carries no field
 * names. Only viewed has a public setter; every other field is set privately while parsing or
 * unparceling. Date parsing goes through a static single-permit semaphore, so at most one thread
 * at a time parses a date here across all instances.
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
 * Data object representing a statement object.
 */
public class Statement implements IParcelable
{
    /**
     * Null when the XML has no balance element or its text is not a number; writeToParcel flags
     * that case.
     */
    private BigDecimal balance;
    private java.util.Date date;
    private boolean viewed;
    private String billNumber;
    private String imagePath;
    private String serviceAreaName;
    private BillSummary.BillingAccountType accountType;
    private String accountId;

    /**
     * Static with one permit, so it is shared by every Statement and lets one date parse run at a
     * time.
     */
    private static Semaphore parseLock = new Semaphore(1);

    /**
     * Empty constructor.
     */
    public Statement()
    {
    }

    /******
     * Following are functions necessary for the IParcelable interface.
     ******/

    public static final Parcelable.Creator<Statement> CREATOR  = new Parcelable.Creator<Statement>()
    {
        @Override
        public Statement createFromParcel(Parcel source)
        {
            return new Statement(source);
        }

        @Override
        public Statement[] newArray(int size)
        {
            return new Statement[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Three flags in a fixed order: the viewed state itself, then whether date is null, then
        // whether balance is null; the constructor reads them back at indexes 0, 1 and 2.
        boolean[] nullFields = { viewed, date == null, balance == null };
        dest.writeBooleanArray(nullFields);

        // Date and balance are written only when present, so the Parcel constructor must check the
        // same flags before reading them or every later field would be read from the wrong place.
        if(date != null)
        {
            dest.writeLong(date.getTime());
        }
        if(balance != null)
        {
            // Written as text so the scale survives; for example 12.50 comes back as 12.50 rather
            // than 12.5.
            dest.writeString(balance.toString());
        }

        dest.writeString(billNumber);
        dest.writeString(imagePath);
        dest.writeString(serviceAreaName);

        if(accountType != null)
        {
            dest.writeInt(accountType.getValue());
        }
        else
        {
            // -1 marks a missing account type; the constructor turns the int into a string and
            // hands it to getEnum.
            dest.writeInt(-1);
        }

        dest.writeString(accountId);
    }

    /**
     * Reconstructs a statement from a parcel.
     *
     * @param in The parcel to reconstruct the class from.
     */
    public Statement(Parcel in)
    {
        // Reads in the order writeToParcel wrote: flags, optional date millis, optional balance
        // string, three strings, account type int, account ID.
        final boolean[] nullFields = new boolean[3];
        in.readBooleanArray(nullFields);

        setViewed(nullFields[0]);

        if(nullFields[1])
        {
            setDate(null);
        }
        else
        {
            setDate(new Date(in.readLong()));
        }

        if(nullFields[2])
        {
            setBalance(null);
        }
        else
        {
            setBalance(new BigDecimal(in.readString()));
        }

        setBillNumber(in.readString());
        setImagePath(in.readString());
        setServiceAreaName(in.readString());

        setAccountType(BillSummary.BillingAccountType.getEnum(Integer.toString(in.readInt())));

        setAccountId(in.readString());
    }

    @Override
    public void parseXml(XmlPullParser parser, String classTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, classTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes matching ignore case, e.g. "BillNumber" hits
                // "billnumber", without the device locale's case rules; unknown tags are skipped.
                String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                switch (name)
                {
                    case "balance":
                        // A non-numeric balance is dropped and balance keeps its previous value,
                        // null on a fresh object.
                        try {
                            setBalance(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            //No need for an error, we can gracefully move on
                        }
                        break;
                    case "date":
                        // The permit is awaited even if the thread is interrupted; the release in
                        // finally returns it if parsing throws, otherwise every later date parse
                        // would block forever.
                        parseLock.acquireUninterruptibly();
                        try {
                            setDate(DateUtil.parseServer(parser.nextText()));
                        } finally {
                            parseLock.release();
                        }
                        break;
                    case "isviewed":
                        // Boolean.valueOf gives true only for "true" in any case; other text such
                        // as "1" or "yes" gives false.
                        setViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "billnumber":
                        setBillNumber(parser.nextText());
                        break;
                    case "imagepath":
                        setImagePath(parser.nextText());
                        break;
                    case "serviceareaname":
                        setServiceAreaName(parser.nextText());
                        break;
                    case "accounttype":
                        setAccountType(BillSummary.BillingAccountType.getEnum(parser.nextText()));
                        break;
                    case "accountid":
                        setAccountId(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /******
     * The following are generic getters and setters.
     ******/

    public BigDecimal getBalance()
    {
        return balance;
    }

    /**
     * @return Whether or not the statement has a positive balance.
     */
    public boolean hasBalance()
    {
        if (getBalance() == null) {
            return false;
        } else {
            // Strictly positive only: 12.50 gives true, while 0.00 and -5 compare at or below zero
            // and give false.
            return getBalance().compareTo(BigDecimal.ZERO) > 0;
        }
    }

    private void setBalance(BigDecimal balance)
    {
        this.balance = balance;
    }

    public Date getDate()
    {
        return date;
    }

    private void setDate(Date date)
    {
        this.date = date;
    }

    public boolean isViewed()
    {
        return viewed;
    }

    public void setViewed(boolean viewed)
    {
        this.viewed = viewed;
    }

    public String getBillNumber()
    {
        return billNumber;
    }

    private void setBillNumber(String billNumber)
    {
        this.billNumber = billNumber;
    }

    private void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    private void setServiceAreaName(String serviceAreaName)
    {
        this.serviceAreaName = serviceAreaName;
    }

    public BillSummary.BillingAccountType getAccountType()
    {
        return accountType;
    }

    private void setAccountType(BillSummary.BillingAccountType accountType)
    {
        this.accountType = accountType;
    }

    private void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getAccountId()
    {
        return accountId;
    }
}
