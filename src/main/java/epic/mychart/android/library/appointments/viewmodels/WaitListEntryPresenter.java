package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;

import java.util.Date;

/**
 * Presents one wait list entry. The offered appointment and the expiry text both come from the
 * entry's best offer.
 */
public class WaitListEntryPresenter implements SectionItem {
    private AutoWaitListOfferItem appointmentModel;
    private final WaitListEntry entry;

    private WaitListEntryListener listener;

    public interface WaitListEntryListener {
        void onAccept(WaitListEntry entry);
        void onDecline(WaitListEntry entry);
    }

    public WaitListEntryPresenter(WaitListEntry entry, epic.mychart.android.library.appointments.viewmodels.WaitListEntryPresenter.WaitListEntryListener listener) {
        this.entry = entry;
        this.listener = listener;
        // The appointment model stays null unless there is a best offer that also carries an
        // offered appointment.
        Offer bestOffer = entry.getBestOffer();
        if (bestOffer != null) {
            AutoWaitListAppointment appointment = bestOffer.getOfferedAppointment();
            if (appointment != null) {
                setAppointmentModel(new AutoWaitListOfferItem(appointment, false));
            }
        }
    }

    public void accept() {
        // Without a listener, accept and decline do nothing.
        if (listener == null) return;
        listener.onAccept(entry);
    }

    public void decline() {
        if (listener == null) return;
        listener.onDecline(entry);
    }

    public CharSequence getDisplayDate(Context context) {
        // Returns null when the entry has no best offer.
        Offer offer = entry.getBestOffer();
        if (offer == null) {
            return null;
        }

        Date expiry = offer.getExpirationInstant();
        // A missing expiration falls back to the current time, so the prompt reads as if the offer
        // expires now.
        return AppointmentDisplayUtil.getOfferExpiryPrompt(context, expiry == null ? new Date() : expiry, false);
    }

    public String getDisplayDateTime(Context context) {
        Offer offer = entry.getBestOffer();
        if (offer == null) {
            return null;
        }

        Date expiry = offer.getExpirationInstant();
        return AppointmentDisplayUtil.getOfferExpiryText(context, expiry == null ? new Date() : expiry);
    }

    public AutoWaitListOfferItem getAppointmentModel() {
        return appointmentModel;
    }

    public void setAppointmentModel(AutoWaitListOfferItem appointmentModel) {
        this.appointmentModel = appointmentModel;
    }
}
