package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to contain the parameters of a single wait list entry
 */
public class WaitListEntry implements IParcelable, Comparable {

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel source) { return new WaitListEntry(source); }

        @Override
        public WaitListEntry[] newArray(int size) { return new WaitListEntry[size]; }
    };

    private String csn;
    private AutoWaitListAppointment currentAppointment;           // Current appointment, if one exists
    private AutoWaitListAppointment linkedAppointment;
    /**
     * The list is final and only ever added to; XML parsing appends offers to it instead of
     * replacing it.
     */
    private final ArrayList<Offer> offers = new ArrayList<>(3);

    /**
     * Default constructor.
     */
    public WaitListEntry() {}

    /**
     * Parcelable constructor.
     *
     * @param source {@link Parcel}
     */
    public WaitListEntry(Parcel source) {
        this.csn = source.readString();
        this.currentAppointment = source.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        this.linkedAppointment = source.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        // Offers come out of the Parcel without their link back to this entry, so the reference is
        // set again for each one.
        source.readTypedList(this.offers, Offer.CREATOR);
        //Set the references properly
        for (Offer offer : this.offers) {
            if (offer != null) {
                offer.setWaitListEntry(this);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                if (tagName.equals("linkedappointment")) {
                    // Elements marked nil leave the appointment null, and isUnlinked() and
                    // getCurrentAppointment() depend on that.
                    if (!XmlUtils.isNilElement(xpp)) {
                        this.linkedAppointment = new AutoWaitListAppointment();
                        // The nested reader consumes everything up to its own end tag, which is
                        // given here in the casing used in the XML.
                        this.linkedAppointment.parseXml(xpp, "LinkedAppointment");
                    }
                }
                else if (tagName.equals("currentappointment")) {
                    if (!XmlUtils.isNilElement(xpp)) {
                        this.currentAppointment = new AutoWaitListAppointment();
                        this.currentAppointment.parseXml(xpp, "CurrentAppointment");
                    }
                }
                else if (tagName.equals("csn")) {
                    this.csn = xpp.nextText();
                }
                else if (tagName.equals("offers")) {
                    List<Offer> newOffers = XmlUtils.readTypedList(xpp, "Offer", "Offers", Offer.class).getObjects();
                    for (Offer offer : newOffers) {
                        // Each offer is pointed back at this entry before it is stored.
                        offer.setWaitListEntry(this);
                        this.offers.add(offer);
                    }
                }
            }

            event = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: csn, then the current appointment, then
        // the linked appointment, then the offers.
        dest.writeString(this.csn);
        dest.writeParcelable(this.currentAppointment, flags);
        dest.writeParcelable(this.linkedAppointment, flags);
        dest.writeTypedList(this.offers);
    }

    /**
     * If the active appointment object exists, that is, the patient has a current appointment, get the object.
     * Otherwise null.
     *
     * @return current appointment object
     */
    public AutoWaitListAppointment getCurrentAppointment() {
        return this.currentAppointment;
    }

    /**
     * If the autoWaitList appointment object exists, that is, the Wait List is linked with an appointment, get the object.
     * Otherwise null.
     *
     * @return Linked appointment object
     */
    public AutoWaitListAppointment getLinkedAppointment() {
        return this.linkedAppointment;
    }

    /**
     * Returns true if not linked
     *
     * @return True if {@link #getLinkedAppointment()} == null
     */
    public boolean isUnlinked() {
        return this.getLinkedAppointment() == null;
    }

    public ArrayList<Offer> getOffers() {
        return this.offers;
    }

    /**
     * Goes over the wait list entry and returns the best offer available which is still in the offer period.
     *
     * @return The Offer object that we think is best.
     */
    public Offer getBestOffer() {
        Offer best = null;
        List<Offer> offers = this.getOffers();
        // The entry's own offer list is sorted in place, so calling this changes the order that
        // getOffers() returns. It returns the first offer in sorted order that passes
        // isOfferComplete, or null if none does.
        Collections.sort(offers);
        for (Offer offer : offers) {
            if (AppointmentDisplayUtil.isOfferComplete(offer)) {
                best = offer;
                break;
            }
        }
        return best;
    }

    public String getCsn() {
        return this.csn;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WaitListEntry)) {
            return false;
        }

        // Two entries are equal only when both have a best offer and it is the same Offer
        // instance. An entry with no best offer is never equal to anything, itself included.
        Offer otherBestOffer = ((WaitListEntry)o).getBestOffer(),
                thisBestOffer = this.getBestOffer();
        if (otherBestOffer != null && thisBestOffer != null) {
            return otherBestOffer == thisBestOffer;
        }

        return false;
    }

    /**
     * Compares this object to the specified object to determine their relative
     * order.
     *
     * @param another The object to compare to this instance.
     * @return an integer less than zero if this instance is less than
     * {@code another}, zero if they are equal, and greater than zero if
     * this instance is greater than {@code another}.
     * @throws ClassCastException if {@code another} cannot be converted into something
     *                            comparable to {@code this} instance.
     */
    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if given anything that is not a WaitListEntry.
        WaitListEntry waitListEntry = (WaitListEntry) another;
        return this.compareByOffer(waitListEntry);
    }

    /**
     * Sort based on the offer rules. An entry without an offer sorts first.
     *
     * @param entry The entry to compare to.
     */
    public int compareByOffer(WaitListEntry entry) {
        Offer entryBestOffer = entry.getBestOffer(),
                thisBestOffer = this.getBestOffer();

        // An entry without a best offer sorts first. When both lack one, they compare as
        // equal.
        if (thisBestOffer == null) {
            return entryBestOffer == null ? 0 : -1;
        }
        else if (entryBestOffer == null) {
            return 1;
        }

        return thisBestOffer.compareToOffer(entryBestOffer);
    }
}
