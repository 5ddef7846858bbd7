/*
 * Builds the hello-patient action button for a future appointment. Bind fills the primary text,
 * secondary text and an icon label through the inherited setters, choosing wording and icon by
 * whether geofencing is currently enabled. Taps go to onButtonClicked, which forwards to the
 * listener that setListener accepted.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.Session;

public class HelloPatientViewModel extends ActionButtonViewModel implements FutureDetailItemViewModel {
    /**
     * Null until setListener receives a HelloPatientListener; onButtonClicked does nothing while
     * it is null.
     */
    private HelloPatientListener listener;

    public interface HelloPatientListener {
        // Called when the hello patient button is clicked.
        void onHelloPatientAction();
    }

    @Override
    public void setListener(Object parent) {
        if (parent instanceof HelloPatientListener) {
            listener = (HelloPatientListener) parent;
        }
    }

    @Override
    public void bind(AppointmentHolder holder) {
        // Ineligible appointments leave all text and the info label as previously set.
        if (!shouldShowHelloPatient(holder)) {
            return;
        }

        setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_hello_patient_header_title));

        // The content is the only thing that varies here.
        IconLabel enableInfo;
        // The geofence state is read at bind time, so a later change shows only after the next
        // bind.
        if (GeofenceManager.isGeofenceEnabled()) {
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_details_message));
            enableInfo = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_button_title), R.drawable.wp_icon_geo_monitored_active_animated);
        } else {
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_details_message));
            enableInfo = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title), R.drawable.wp_icon_geo_monitored_inactive);
        }

        setInfo(enableInfo);
    }

    public static boolean shouldShowHelloPatient(AppointmentHolder holder) {
        // External-org and surgery appointments never show this item. Otherwise both the
        // appointment and the current account must be eligible.
        if (holder.appointment.isExternalOrg() || holder.appointment.isSurgery()) {
            return false;
        }

        // The account check runs only when the appointment itself is eligible.
        boolean featureFlag = GeofenceManager.isAppointmentEligible(holder.appointment);
        featureFlag = featureFlag && GeofenceManager.isAccountEligible(Session.getCurrentPatientAccess());

        return featureFlag;
    }

    public void onButtonClicked() {
        if (listener != null) {
            listener.onHelloPatientAction();
        }
    }
}
