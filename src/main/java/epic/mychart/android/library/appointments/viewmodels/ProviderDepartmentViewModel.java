/*
 * Turns one appointment into observable values for its provider, department, location, arrival and
 * phone rows, plus the labels of the directions and call buttons. bind delegates to
 * updateFromAppointment, and hasDetails is the gate used both there and by canShowDetails. The
 * department's coordinates are kept in a private field beside the text values. The two click
 * handlers read back what the last update stored and pass it to the DirectionsListener, which must
 * be set first or clicks do nothing. Admissions clear every department, location and arrival
 * value.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;

/**
 * View model holding the provider, location and phone details of an appointment.
 */
public class ProviderDepartmentViewModel implements AppointmentDetailItem {

    /**
     * Each observable starts null, and a null value is how the view learns that a row has nothing
     * to show.
     */
    public final PEChangeObservable<TextProvider> providerName = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> admittingProviderNote = new PEChangeObservable<>(null);

    public final PEChangeObservable<TextProvider> departmentName = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> arrivalLocation = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> locationText = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> arrivalInstructions = new PEChangeObservable<>(null);

    public final PEChangeObservable<TextProvider> phoneText = new PEChangeObservable<>(null);

    public final PEChangeObservable<ProviderImage> providerImage = new PEChangeObservable<>(null);

    public final PEChangeObservable<IconLabel> callButtonIcon = new PEChangeObservable<>(null);
    public final PEChangeObservable<IconLabel> directionsButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> callButtonText = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> directionsButtonText = new PEChangeObservable<>(null);

    /**
     * Stays null until a setListener call supplies one; until then the click handlers do nothing.
     */
    private DirectionsListener listener;
    /**
     * Set by updateFromAppointment from the primary department; onDirectionsClicked requires it to
     * be non-null.
     */
    private LatLng departmentLocation;

    @Override
    public void setListener(Object listener) {
        // Any other object, including null, is ignored and the current listener is kept.
        if(listener instanceof DirectionsListener){
            this.listener =(DirectionsListener) listener;
        }
    }

    public void setListener(DirectionsListener listener) {
        this.listener =listener;
    }

    @Override
    public void bind(AppointmentWrapper item) {
        Appointment appt = item.appointment;
        updateFromAppointment(appt);
    }

    public void updateFromAppointment(Appointment appt){
        Provider provider = appt.getPrimaryProvider();
        Department department = appt.getPrimaryDepartment();

        // When this check fails the method returns before touching any observable, so earlier
        // values remain.
        if(!hasDetails(appt)){
            return;
        }

        // Without a primary provider, the name and admitting note keep their previous values
        // rather than being cleared.
        if (provider != null) {
            String providerNameString = provider.getName();
            providerName.setValue(new TextProvider.PlainText(providerNameString));
            // For example, an admission whose provider has a name gets the admitting-provider
            // note, while a non-admission never does.
            if (appt.isAdmission() && !StringUtils.isNullOrEmpty(providerNameString)) {
                admittingProviderNote.setValue(new TextProvider.ResourceText(R.string.wp_appointment_provider_is_admitting_provider));
            } else {
                admittingProviderNote.setValue(null);
            }
        }

        if (appt.isAdmission()) {
            departmentName.setValue(null);
            departmentLocation = null;

            locationText.setValue(null);
            directionsButton.setValue(null);
            directionsButtonText.setValue(null);

            arrivalLocation.setValue(null);
            arrivalInstructions.setValue(null);
        } else {
            // The department name shows only for visits scheduled in person; any other
            // non-admission gets null.
            if (AppointmentDisplayUtil.isScheduledInPerson(appt)) {
                departmentName.setValue(new TextProvider.PlainText(department.getName()));
            } else {
                departmentName.setValue(null);
            }

            if (department == null) {
                departmentLocation = null;
            } else {
                departmentLocation = department.getLatLng();
            }

            // An empty label hides the location text and both directions values together.
            String fullDepartmentLabel = AppointmentDisplayUtil.getDepartmentOrProviderAddress(appt);
            if (StringUtils.isNullOrEmpty(fullDepartmentLabel)) {
                locationText.setValue(null);
                directionsButton.setValue(null);
                directionsButtonText.setValue(null);
            } else {
                locationText.setValue(new TextProvider.PlainText(fullDepartmentLabel));

                // The directions button depends on the patient's enabled features. The
                // accessibility text picks the visit wording when isUpcomingED is true and the
                // appointment wording otherwise, and embeds the same label.
                if (Session.getCurrentPatientAccess().getEnabledFeatures().contains("DRIVINGDIRECTIONS")) {
                    IconLabel directionsButton = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions);
                    this.directionsButton.setValue(directionsButton);
                    int stringDescr = appt.isUpcomingED() ? R.string.wp_visit_acc_map_button_string : R.string.wp_appointment_acc_map_button_string;
                    directionsButtonText.setValue(new TextProvider.ResourceText(stringDescr, fullDepartmentLabel));
                } else {
                    directionsButton.setValue(null);
                    directionsButtonText.setValue(null);
                }
            }

            // Arrival values are always set for non-admissions, wrapping whatever text the helper
            // returns.
            arrivalLocation.setValue(new TextProvider.PlainText(AppointmentDisplayUtil.getArrivalLocation(appt)));
            arrivalInstructions.setValue(new TextProvider.PlainText(AppointmentDisplayUtil.getArrivalInstructions(appt)));
        }

        if (appt.hasContactPhone()) {
            // The number dialled is the contact phone: the department's, else the provider's.
            final String phoneNumber = appt.getContactPhone();
            phoneText.setValue(new TextProvider.PlainText(phoneNumber));

            // The call button's accessibility text embeds the same number that phoneText shows.
            IconLabel callButton = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call);
            this.callButtonIcon.setValue(callButton);
            callButtonText.setValue(new TextProvider.ResourceText(R.string.wp_appointment_acc_call_button_string, phoneNumber));
        } else {
            phoneText.setValue(null);
            callButtonIcon.setValue(null);
            callButtonText.setValue(null);
        }

        // The provider itself is stored as the image value, so Provider is assignable to
        // ProviderImage. When canLoadImage refuses, the image is cleared.
        if(ProviderImageView.canLoadImage(provider)) {
            providerImage.setValue(provider);
        } else {
            providerImage.setValue(null);
        }
    }

    /**
     * See if an appointment is reasonably showable in the appointment details view
     * @param wrapper the item to test
     * @return true if the appointment should be displayed
     */
    public static boolean canShowDetails(AppointmentWrapper wrapper) {
        Appointment appt = wrapper.appointment;
        return hasDetails(appt);
    }

    /**
     * An admission with any procedures is never shown. Otherwise it needs a non-empty provider
     * name or, outside admissions, a non-empty department name. For example, an admission with 0
     * procedures, no provider name and a named department returns false, because the department is
     * ignored for admissions.
     */
    public static boolean hasDetails(Appointment appt) {
        if (appt.isAdmission()) {
            if (appt.countProcedures() > 0) {
                return false;
            }
        }

        Provider provider = appt.getPrimaryProvider();
        CharSequence providerName = provider == null ? null : provider.getName();
        CharSequence departmentName = null;
        if (!appt.isAdmission()) {
            Department department = appt.getPrimaryDepartment();
            departmentName = department == null ? null : department.getName();
        }
        return !StringUtils.isNullOrEmpty(providerName) || !StringUtils.isNullOrEmpty(departmentName);
    }

    /**
     * Call this when the "Directions" button is clicked.
     */
    public void onDirectionsClicked(Context context) {
        // Reads the label stored by the last update rather than the appointment, so it only works
        // after updateFromAppointment has run.
        TextProvider locationTextProvider = locationText.getValue();
        if(locationTextProvider == null){
            return;
        }
        String locationText = locationTextProvider.getText(context);

        // Both a non-empty label and coordinates are required, so a label with no department
        // coordinates, e.g. when the primary department is null, yields no callback.
        if(StringUtils.isNullOrEmpty(locationText) || departmentLocation == null) {
            return;
        }

        if(listener != null) {
            listener.onDirections(locationText, departmentLocation);
        }
    }

    /**
     * Call this when the "Call" button is clicked.
     */
    public void onCallClicked(Context context) {
        // Uses the number text stored by the last update; with no contact phone it is null and the
        // click does nothing.
        TextProvider phoneTextProvider = phoneText.getValue();
        if(phoneTextProvider == null){
            return;
        }
        String phoneTextString = phoneTextProvider.getText(context);

        if (StringUtils.isNullOrEmpty(phoneTextString)) {
            return;
        }

        if(listener != null) {
            listener.onCall(phoneTextString);
        }
    }

    /**
     * An interface for handling directions and calling
     */
    public interface DirectionsListener {
        /**
         * Receives the location label as shown and the department coordinates stored with it.
         */
        void onDirections(String locationName, LatLng latLng);
        void onCall(String phoneNumber);
    }
}
