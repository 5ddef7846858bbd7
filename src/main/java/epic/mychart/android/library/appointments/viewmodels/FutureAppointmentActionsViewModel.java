/*
 * Builds observable location text and calendar, directions and call buttons for an admission
 * appointment that has a location, and routes taps to a listener. Callers check canShow, hand over
 * a parent through setListener, then call bind. Bind fills the observables from the appointment,
 * its organization and department, and the feature list of the current patient session. The tap
 * handlers read back what bind stored: the appointment, latLng, and the address and phone
 * observables. They do nothing until bind has run on a showable appointment and a listener is set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

/**
 * View model for the location, calendar, directions and call actions of a future appointment.
 */
public class FutureAppointmentActionsViewModel implements AppointmentDetailItem {
    /**
     * Set only when setListener receives a FutureAppointmentActionsListener; otherwise it keeps
     * its previous value, and every tap handler returns early while it is null.
     */
    private FutureAppointmentActionsListener listener;
    /**
     * Set by bind only after canShow passes; addToCalendar returns early while it is null.
     */
    private Appointment appointment;

    public final PEChangeObservable<TextProvider> locationName = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> locationDetail = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> locationAddress = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> locationExtra = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> phoneNumber = new PEChangeObservable<>(null);
    /**
     * Primary department coordinates captured by bind; null when there is no primary department,
     * and then openDirections reaches no listener.
     */
    private LatLng latLng;

    public final PEChangeObservable<IconLabel> directionsButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<IconLabel> calendarButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<IconLabel> callButton = new PEChangeObservable<>(null);

    public final PEChangeObservable<TextProvider> directionsLabel = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> callLabel = new PEChangeObservable<>(null);

    public interface FutureAppointmentActionsListener {
        void onAddToCalendar(Appointment appointment);
        void onDirections(String address, LatLng latlng);
        void onCall(String phoneNumber);
    }

    @Override
    public void setListener(Object parent) {
        if (parent instanceof FutureAppointmentActionsListener) {
            listener = (FutureAppointmentActionsListener) parent;
        }
    }

    /**
     * Readies the view model for future consumption.
     * @param apptParent the wrapped appointment.
     */
    @Override
    public void bind(AppointmentWrapper apptParent) {
        final Appointment appointment = apptParent.appointment;
        AppointmentLocation location = appointment.getLocation();

        // When canShow fails, every observable keeps its previous value, which is null on a new
        // instance, so the row has nothing to display.
        if (!canShow(apptParent) || location == null) {
            return;
        }

        this.appointment = appointment;
        String locationName = location.getName();
        // Falls back to the organization name when the location has no name; the result may still
        // be null and is wrapped as plain text anyway.
        if (StringUtils.isNullOrEmpty(locationName)) {
            OrganizationInfo orgInfo = appointment.getOrgInfo();
            locationName = orgInfo == null ? null : orgInfo.getOrganizationName();
        }

        this.locationName.setValue(new TextProvider.PlainText(locationName));
        // The check-in location name is the displayed address and is also the address later handed
        // to onDirections.
        String checkInLocationName = AppointmentDisplayUtil.getCheckInLocationName(appointment);
        locationAddress.setValue(new TextProvider.PlainText(checkInLocationName));
        locationDetail.setValue(new TextProvider.PlainText(AppointmentDisplayUtil.getArrivalLocation(appointment)));
        locationExtra.setValue(new TextProvider.PlainText(AppointmentDisplayUtil.getArrivalInstructions(appointment)));

        IconLabel addToCalendarLabel = new IconLabel(new TextProvider.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal);
        calendarButton.setValue(addToCalendarLabel);

        appointment.getPrimaryProvider();
        Department department = appointment.getPrimaryDepartment();
        latLng = department == null ? null : department.getLatLng();
        // Directions are offered only when there is an address and the current patient access
        // lists the DRIVINGDIRECTIONS feature; otherwise button and label are cleared so a rebind
        // can hide them.
        if (!StringUtils.isNullOrEmpty(checkInLocationName)
                && Session.getCurrentPatientAccess().getEnabledFeatures().contains("DRIVINGDIRECTIONS")) {
            IconLabel directionsIconLabel = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions);
            directionsButton.setValue(directionsIconLabel);
            directionsLabel.setValue(new TextProvider.ResourceText(R.string.wp_appointment_acc_map_button_string, checkInLocationName));
        } else {
            directionsButton.setValue(null);
            directionsLabel.setValue(null);
        }

        String displayPhone = appointment.getContactPhone();
        // Telemedicine appointments and appointments without a contact phone get no call button;
        // the phone text, button and label are set or cleared together.
        if (!appointment.isTelemedicine()
                && !StringUtils.isNullOrEmpty(displayPhone)) {
            phoneNumber.setValue(new TextProvider.PlainText(displayPhone));
            IconLabel icon = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call);
            callButton.setValue(icon);
            callLabel.setValue(new TextProvider.ResourceText(R.string.wp_appointment_acc_call_button_string, displayPhone));
        } else {
            phoneNumber.setValue(null);
            callButton.setValue(null);
            callLabel.setValue(null);
        }
    }

    public void addToCalendar() {
        if (appointment == null || listener == null) {
            return;
        }

        listener.onAddToCalendar(appointment);
    }
    /**
     * Resolves the address text with the given context, then forwards it with latLng; for example,
     * a non-empty address with no department coordinates reaches no listener.
     */
    public void openDirections(Context context) {
        TextProvider addressText = locationAddress.getValue();
        if (addressText == null) {
            return;
        }


        String address = addressText.getText(context);
        if (StringUtils.isNullOrEmpty(address) || latLng == null || listener == null) {
            return;
        }

        listener.onDirections(address, latLng);
    }
    /**
     * Resolves the stored phone text and forwards it only when it is non-empty and a listener is
     * set.
     */
    public void onCallClicked(Context context) {
        TextProvider phone = phoneNumber.getValue();
        if (phone == null) {
            return;
        }

        String phoneText = phone.getText(context);
        if (StringUtils.isNullOrEmpty(phoneText) || listener == null) {
            return;
        }

        listener.onCall(phoneText);
    }

    // Helpers
    public static boolean canShow(AppointmentWrapper apptParent) {
        // Admission appointments with a location qualify; bind applies the same test before
        // touching any observable.
        Appointment appointment = apptParent.appointment;
        return appointment.isAdmission() && appointment.getLocation() != null;
    }
}
