/*
 * Presents the best active offer of a wait-list entry and the appointment linked to it, and
 * forwards accept or decline to a listener. It serves both as an appointment detail item, created
 * with the no-argument constructor and then given setListener and bind, and as a list item,
 * created with the constructor that takes the entry and listener. Both paths feed updateOffer,
 * which fills two observables only when the best offer is active. The accept, decline and expiry
 * methods read the entry that updateOffer stored.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;

import java.util.Date;

public class WaitListOfferViewModel implements AppointmentDetailItem, SectionItem {
    /**
     * The boolean passed to AutoWaitListOfferItem is false for the offered appointment and true
     * for the linked one.
     */
    public final PEChangeObservable<AutoWaitListOfferItem> offerItem = new PEChangeObservable<>(null);
    public final PEChangeObservable<AutoWaitListOfferItem> autoAppointmentItem = new PEChangeObservable<>(null);

    private WaitListEntry waitListEntry;
    private WaitListOfferListener listener;

    public WaitListOfferViewModel() {

    }

    public WaitListOfferViewModel(WaitListEntry entry, WaitListOfferListener listener) {
        this.listener = listener;
        updateOffer(entry);
    }

    @Override
    public void bind(AppointmentWrapper appointment) {
        WaitListEntry entry = appointment.appointment.getWaitListEntry();
        updateOffer(entry);
    }

    @Override
    public void setListener(Object parent) {
        if (parent instanceof WaitListOfferListener) {
            listener = (WaitListOfferListener) parent;
        }
    }

    public void acceptOffer() {
        // Both actions do nothing until updateOffer has stored an entry with an active offer and a
        // listener exists.
        if (listener == null || waitListEntry == null) {
            return;
        }
        listener.onAcceptOffer(waitListEntry);
    }

    public void declineOffer() {
        if (listener == null || waitListEntry == null) {
            return;
        }
        listener.onDeclineOffer(waitListEntry);
    }

    private void updateOffer(WaitListEntry entry) {
        // With no active offer nothing changes: the stored entry and both observables keep
        // whatever an earlier update set.
        if (!hasActiveOffer(entry)) {
            return;
        }
        waitListEntry = entry;
        Offer bestOffer = entry.getBestOffer();
        // A missing best offer or offered appointment clears offerItem; the linked appointment is
        // handled on its own below.
        if (bestOffer != null) {
            AutoWaitListAppointment offeredAppointment = bestOffer.getOfferedAppointment();
            if (offeredAppointment != null) {
                this.offerItem.setValue(new AutoWaitListOfferItem(offeredAppointment, false));
            } else {
                this.offerItem.setValue(null);
            }
        } else {
            this.offerItem.setValue(null);
        }

        AutoWaitListAppointment autoWaitListAppointment = entry.getLinkedAppointment();
        if (autoWaitListAppointment != null) {
            this.autoAppointmentItem.setValue(new AutoWaitListOfferItem(autoWaitListAppointment, true));
        } else {
            this.autoAppointmentItem.setValue(null);
        }
    }

    private static boolean hasActiveOffer(WaitListEntry entry) {
        if (entry == null) {
            return false;
        }

        Offer bestOffer = entry.getBestOffer();

        if (bestOffer == null) {
            return false;
        }

        // Only the Active status counts; a null entry or null best offer yields false.
        return bestOffer.getStatus() == Offer.OfferStatus.Active;
    }

    /**
     * Lets callers test a wrapped appointment with the same rule that updateOffer applies.
     */
    public static boolean hasActiveOffer(AppointmentWrapper apptParent) {
        WaitListEntry entry = apptParent.appointment.getWaitListEntry();
        return hasActiveOffer(entry);
    }

    /**
     * Returns null until an entry is stored, or when the stored entry has no best offer.
     */
    public CharSequence getExpiryPrompt(Context context){
        if(waitListEntry == null){
            return null;
        }

        Offer bestOffer = waitListEntry.getBestOffer();
        if(bestOffer == null){
            return null;
        }

        // A missing expiration instant is replaced by the current time before the prompt is built.
        Date expirationDate = bestOffer.getExpirationInstant();
        if(expirationDate == null){
            expirationDate = new Date();
        }

        return AppointmentDisplayUtil.getOfferExpiryPrompt(context, expirationDate, true);
    }

    public String getExpiryText(Context context){
        if(waitListEntry == null){
            return null;
        }

        Offer bestOffer = waitListEntry.getBestOffer();
        if(bestOffer == null){
            return null;
        }

        Date expirationDate = bestOffer.getExpirationInstant();
        if(expirationDate == null){
            // Same fallback to the current time as getExpiryPrompt.
            expirationDate = new Date();
        }
        return AppointmentDisplayUtil.getOfferExpiryText(context, expirationDate);

    }

    public interface WaitListOfferListener {
        void onAcceptOffer(WaitListEntry offer);
        void onDeclineOffer(WaitListEntry offer);
    }
}
