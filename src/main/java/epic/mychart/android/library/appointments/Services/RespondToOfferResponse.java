/*
 * Holds the reply to a response to an appointment offer: the resulting appointment, whether a
 * redirect is allowed, the offer's new status and the overall status of the request. parseXml
 * walks the root element, hands the nested Appointment element to the appointment's own parser and
 * turns numeric status texts into enum values. writeToParcel and the Parcel constructor move the
 * same four values in a fixed order, writing null enum fields as -1 and a null redirect flag as
 * false.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RespondToOfferResponse implements IParcelable
{
    /**
     * Each constant carries its integer wire value, and Unknown is the fallback for values that
     * match no constant.
     */
    public enum OfferResponseStatus
    {
        Unknown(-1),
        Failure(0),
        Success(1),
        Pending(2);

        private final int value;

        OfferResponseStatus(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * This package-private int overload sits beside the enum's built-in valueOf(String). It
         * scans all four constants, so 2 gives Pending, -1 gives Unknown, and 5 also falls back to
         * Unknown.
         */
        static OfferResponseStatus valueOf(int value)
        {
            for (OfferResponseStatus status : values())
            {
                if (status.getValue() == value)
                    return status;
            }

            return Unknown;
        }
    }

    /**
     * Final and created in the default constructor so parseXml can fill it in place; the parcel
     * constructor takes it from readParcelable instead.
     */
    private final Appointment appointment;
    /**
     * A Boolean, so it stays null until a CanRedirect element is parsed.
     */
    private Boolean canRedirect;
    private Offer.OfferStatus offerStatus;
    private OfferResponseStatus status;

    public Appointment getAppointment() { return appointment; }
    public Offer.OfferStatus getOfferStatus() { return offerStatus; }
    public OfferResponseStatus getStatus() { return status; }

    public RespondToOfferResponse()
    {
        appointment = new Appointment();
    }

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // Starts on the event already current when called, so the parser may be positioned on the
        // root start tag.
        int eventType = (parser.getEventType());

        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    String localName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                    if (localName.equals("appointment"))
                    {
                        // The appointment parses its own element up to the Appointment end tag,
                        // and the loop then advances past it.
                        appointment.parseXml(parser, "Appointment");
                    }
                    else if (localName.equals("canredirect"))
                    {
                        String str = parser.nextText();
                        canRedirect = Boolean.valueOf(str);
                    }
                    else if (localName.equals("offerstatus"))
                    {
                        try
                        {
                            String str = parser.nextText();
                            // Non-numeric text throws NumberFormatException, caught below so the
                            // offer status becomes Error instead of parsing failing.
                            int value = Integer.parseInt(str);
                            offerStatus = Offer.OfferStatus.valueOf(value);
                        }
                        catch (NumberFormatException e)
                        {
                            offerStatus = Offer.OfferStatus.Error;
                        }
                    }
                    else if (localName.equals("status"))
                    {
                        try
                        {
                            String str = parser.nextText();
                            int value = Integer.parseInt(str);
                            // For example, text "1" gives Success, while text "abc" fails parseInt
                            // and falls to Unknown.
                            status = OfferResponseStatus.valueOf(value);
                        }
                        catch (NumberFormatException e)
                        {
                            status = OfferResponseStatus.Unknown;
                        }
                    }
                }
                break;
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(appointment, flags);
        // A null canRedirect is written as false, so after a round trip it reads back as false
        // rather than null.
        out.writeBooleanArray(new boolean[] { canRedirect != null && canRedirect });
        // -1 marks a null offer status, and on reading it goes through Offer.OfferStatus.valueOf
        // like any other value.
        out.writeInt(offerStatus == null ? -1 : offerStatus.getValue());
        // -1 marks a null status and reads back as Unknown, not null.
        out.writeInt(status != null ? status.getValue() : -1);
    }

    public RespondToOfferResponse(Parcel in)
    {
        // Reads must follow the write order exactly: appointment, boolean array, offer status,
        // then status.
        this.appointment = in.readParcelable(Appointment.class.getClassLoader());
        boolean[] vals = new boolean[1];
        in.readBooleanArray(vals);
        this.canRedirect = vals[0];
        this.offerStatus = Offer.OfferStatus.valueOf(in.readInt());
        this.status = OfferResponseStatus.valueOf(in.readInt());
    }

    /**
     * Lets Android rebuild the response, and arrays of it, from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RespondToOfferResponse> CREATOR = new Parcelable.Creator<RespondToOfferResponse>()
    {
        @Override
        public RespondToOfferResponse createFromParcel(Parcel source) { return new RespondToOfferResponse(source); }

        @Override
        public RespondToOfferResponse[] newArray(int size) { return new RespondToOfferResponse[size]; }
    };
}
