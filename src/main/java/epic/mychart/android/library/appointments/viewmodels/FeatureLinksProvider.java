package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides the appointment-linked custom feature items.
 */
public class FeatureLinksProvider implements FutureDetailItemViewModel, FeatureLinkItem.FeatureItemListener {

    /**
     * The feature link items to display.
     */
    public final PEChangeObservable<ArrayList<FeatureLinkItem>> featureLinks = new PEChangeObservable<>(new ArrayList<FeatureLinkItem>());
    private FeatureLinksListener listener;

    public FeatureLinksProvider() {
    }

    @Override
    public void setListener(Object listener) {
        if (listener instanceof FeatureLinksListener) {
            this.listener = (FeatureLinksListener) listener;
        }
    }

    @Override
    public void bind(AppointmentHolder a) {
        final Appointment appointment = a.appointment;

        // These are not visible for canceled appointments
        if (!isFeatureLinkAvailable(a)) {
            featureLinks.setValue(new ArrayList<FeatureLinkItem>());
            return;
        }

        // Show linked FDIs
        final HashMap<String, CustomFeature> upcomingLinks = Session.getUpcomingApptLinks();
        if (upcomingLinks == null || upcomingLinks.size() == 0) {
            featureLinks.setValue(new ArrayList<FeatureLinkItem>());
            return;
        }
        List<String> additionalActionIds = appointment.getAdditionalActions();
        if (additionalActionIds.size() == 0) {
            featureLinks.setValue(new ArrayList<FeatureLinkItem>());
            return;
        }

        // Remove the current FDI from the recommended actions to display.
        ArrayList<FeatureLinkItem> items = new ArrayList<>();
        // IDs are compared as strings, so the appointment's numeric FDI ID is converted to match
        // the map keys.
        final String fdiId = Integer.toString(appointment.getFdiId());
        // Only grab items matching the recommended actions specified in this appointment.
        for(String customFdiId : additionalActionIds) {
            final CustomFeature feature = upcomingLinks.get(customFdiId);
            if(feature != null) {
                // Do not recommend the current FDI itself, just in case included.
                if (customFdiId.equals(fdiId)) {
                    continue;
                }
                // This changes the shared feature object taken from the session map, not a copy.
                feature.setType(CustomFeature.FeatureType.CONTEXTUAL_FDI);
                FeatureLinkItem featureLink = new FeatureLinkItem(appointment, feature, this);
                items.add(featureLink);
            }
        }
        featureLinks.setValue(items);
    }

    /**
     * @return True if an appointment-linked FDI can display for the appoinment in the holder.
     */
    public static boolean isFeatureLinkAvailable(AppointmentHolder a) {
        final Appointment appointment = a.appointment;
        if (appointment.isExternalOrg()) {
            return false;
        }
        if (!Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.APPOINTMENT_FDI_LINKS)) {
            return false;
        }
        final HashMap<String, CustomFeature> upcomingLinks = Session.getUpcomingApptLinks();
        if (upcomingLinks == null || upcomingLinks.size() == 0) {
            return false;
        }

        // Look for at least one matching link
        List<String> additionalActionIds = appointment.getAdditionalActions();
        if (additionalActionIds.size() == 0) {
            return false;
        }
        // Remove the current FDI from the recommended actions to display.
        final String fdiId = Integer.toString(appointment.getFdiId());
        for (String customFdiId : additionalActionIds) {
            if (upcomingLinks.get(customFdiId) != null && !fdiId.equals(customFdiId)) {
                // Found at least one usable item
                return true;
            }
        }
        return false;
    }

    /**
     * @return the list of items to represent an appointment for an organization's custom FDI.
     */
    static List<ContextItem> buildSpringboardItems(Appointment appointment) {
        // A missing CSN or appointment date gives no context items at all rather than a partial
        // list.
        if (StringUtils.isNullOrEmpty(appointment.getCsn()) || StringUtils.isNullOrEmpty(appointment.getAppointmentDate())) {
            return null;
        }

        // Both items use the same first argument, "1", and are keyed by "CSN" and "DAT".
        List<ContextItem> items = new ArrayList<>(2);
        items.add(new ContextItem("1", "CSN", appointment.getCsn()));
        items.add(new ContextItem("1", "DAT", appointment.getAppointmentDate()));
        return items;
    }

    @Override
    public void onFeatureReady(CustomFeature feature, List<ContextItem> items) {
        if (listener != null) {
            listener.onFeatureReady(feature, items);
        }
    }

    public interface FeatureLinksListener {
        // Receives the selected feature and its context items.
        void onFeatureReady(CustomFeature feature, List<ContextItem> items);
    }
}
