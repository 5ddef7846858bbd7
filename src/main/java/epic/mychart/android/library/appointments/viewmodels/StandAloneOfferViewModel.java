/*
 * Wraps one wait-list entry as a list item for its best offer. The constructor builds the display
 * item from the offered appointment. accept and decline hand the entry back to the listener. The
 * prompt and accessibility texts are rebuilt from the best offer's expiry on each call.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;

import java.util.Date;

public class StandAloneOfferViewModel implements SectionItem {
    private AutoWaitListOfferItem offerItem;
    private final WaitListEntry entry;

    /**
     * May be null, in which case accept and decline do nothing.
     */
    private WaitListEntryListener listener;

    public interface WaitListEntryListener {
        void onAcceptOffer(WaitListEntry entry);
        void onDeclineOffer(WaitListEntry entry);
    }

    public StandAloneOfferViewModel(WaitListEntry entry, WaitListEntryListener listener) {
        this.entry = entry;
        this.listener = listener;
        // The offer item stays null unless there is a best offer that also carries an
        // offered appointment.
        Offer bestOffer = entry.getBestOffer();
        if (bestOffer != null) {
            AutoWaitListAppointment appointment = bestOffer.getOfferedAppointment();
            if (appointment != null) {
                setOfferItem(new AutoWaitListOfferItem(appointment, false));
            }
        }
    }

    public void accept() {
        if (listener == null) return;
        listener.onAcceptOffer(entry);
    }

    public void decline() {
        if (listener == null) return;
        listener.onDeclineOffer(entry);
    }

    public CharSequence getPromptText(Context context) {
        Offer offer = entry.getBestOffer();
        if (offer == null) {
            return null;
        }

        Date expiry = offer.getExpirationInstant();
        // A missing expiry is replaced by the current time, so the prompt is still built. With no
        // best offer at all the method returns null, and callers must handle that.
        return AppointmentDisplayUtil.getOfferExpiryPrompt(context, expiry == null ? new Date() : expiry, false);
    }

    public String getAccessibilityText(Context context) {
        Offer offer = entry.getBestOffer();
        if (offer == null) {
            return null;
        }

        Date expiry = offer.getExpirationInstant();
        // Uses the same null and expiry fallbacks as getPromptText, so both texts describe the
        // same offer and time.
        return AppointmentDisplayUtil.getOfferExpiryText(context, expiry == null ? new Date() : expiry);
    }

    public AutoWaitListOfferItem getOfferItem() {
        return offerItem;
    }

    /**
     * Public, so callers can replace or clear the item built in the constructor; getOfferItem then
     * returns the new value.
     */
    public void setOfferItem(AutoWaitListOfferItem offerItem) {
        this.offerItem = offerItem;
    }
}
