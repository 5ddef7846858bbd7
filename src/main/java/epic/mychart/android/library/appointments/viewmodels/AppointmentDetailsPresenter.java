/*
 * Builds the display state of one appointment's card or details header from an Appointment, then
 * forwards the user's actions back out. The constructor first runs configureDetails for the header
 * fields that every appointment uses. It then runs configureAppointmentInfo for admissions or
 * configureProviderDetails for everything else. Text is stored as TextProvider objects and only
 * turned into strings when a getter receives a Context, so resource lookup and date formatting
 * happen at display time. Clicks, and the callbacks from a CheckInStatus it creates, are passed to
 * the optional DetailsListener; when the listener is null, each of them does nothing.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Date;
import java.util.TimeZone;

/**
 * Implements CheckInStatus.ActionsListener so that the CheckInStatus built in
 * configureProviderDetails can report its clicks back here.
 */
public class AppointmentDetailsPresenter implements CheckInStatus.ActionsListener, SectionItem {
    private final Appointment appointment;
    private boolean cancelable = false;
    private boolean checkInEnabled = false;
    private boolean externalIconVisible = false;
    private boolean joinEnabled = false;
    private boolean ehrEnabled = false;
    private boolean locationVisible = false;
    private boolean detailsEnabled = false;
    private boolean eVisitIconVisible = false;

    private DateViewModel dateTime;
    private TextProvider primaryText;
    private TextProvider secondaryText;
    private TextProvider tertiaryText;

    private TextProvider visitTypeText;
    /**
     * Holds a CheckInStatus only when the appointment is check-in eligible on the non-admission
     * path; admissions never set it, so it keeps its initial null.
     */
    public final PEChangeObservable<CheckInStatus> detailsObservable = new PEChangeObservable<>(null);
    private ProviderImage providerImage;
    private TextProvider providerName;
    private TextProvider locationText;
    private TextProvider locationName;
    private TextProvider addressText;
    private TextProvider directionsText;
    private TextProvider visitInfoText;
    /**
     * Boxed so that null means no count was recorded; only the admission path sets it, and only
     * for counts above zero.
     */
    private Integer upcomingProcedureCount;

    private IconLabel secondaryButton;
    private IconLabel primaryButton;
    private DetailsListener listener;

    public interface DetailsListener {
        //The user has reported arriving for the appointment
        void onSelfArrivalRequested(Appointment appt);
        //The user has requested to see the details of the appointment
        void onDetailsRequested(Appointment appt);
        //The user has requested to see the organization info for the appointment
        void onOrganizationInfoRequested(Appointment appt);
        //The service should be performed for the given appointment using the action
        void onServiceSelected(Appointment appt, AppointmentService.ContactMethod action);
        //The user has requested to check in for the appointment
        void onCheckInRequested(Appointment appt);
    }

    public AppointmentDetailsPresenter(final Appointment appt, DetailsListener listener) {
        // Must be assigned before the configure calls, because configureProviderDetails reads this
        // field as well as its own parameter.
        appointment = appt;
        this.listener = listener;
        configureDetails(appt);

        // The two branches fill different fields, such as locationName only for admissions and
        // detailsObservable only for non-admissions; configureDetails runs first and neither
        // branch overrides what it sets.
        if (appt.isAdmission()) {
            configureAppointmentInfo(appt);
        } else {
            configureProviderDetails(appt);
        }
    }

    /**
     * Configure details in the header for the appointment.
     * @param appointment Appointment for which we are building the AppointmentDetailsPresenter
     */
    private void configureDetails(final Appointment appointment) {
        final Date date = appointment.getDateTime();
        appointment.getAppointmentType();

        // An appointment without a scheduled time gets no date model and no primary text, although
        // the e-visit check below may still add primary text.
        if (!AppointmentDisplayUtil.hasScheduledTime(appointment)) {
            setDateTime(null);
            setPrimaryText(null);
        } else {
            final TimeZone zone = appointment.getEffectiveTimeZone();
            setDateTime(new DateViewModel(date, zone));

            // Resolved lazily in the appointment's effective time zone: an upcoming ED visit shows
            // an expected-date message with day of week and full month, and any other appointment
            // shows the FULL date style.
            setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    if (appointment.isUpcomingED()) {
                        return context.getString(R.string.wp_ed_visit_expected_date,
                                DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.DAY_IN_WEEK_AND_FULL_MONTH, zone));
                    }
                    return DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, zone);
                }
            }));
        }

        // For e-visits this replaces any date text set above, so the primary line shows the
        // e-visit status while dateTime stays as set.
        if (appointment.isEVisit()) {
            setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return getEVisitStatusText(appointment, context);
                }
            }));
        }

        Provider primaryProvider = appointment.getPrimaryProvider();
        // Without a primary provider, both the provider name and the provider image stay null.
        if (primaryProvider != null) {
            String providerName = primaryProvider.getName();

            // A Provider is passed where a ProviderImage is expected; it is kept only when
            // ProviderImageView reports that it can load an image, otherwise the image is null.
            Provider providerImage = !ProviderImageView.canLoadImage(primaryProvider) ? null : primaryProvider;
            setProviderName(new TextProvider.PlainText(providerName));
            setProviderImage(providerImage);
        }

        // The provider returns null at display time when the arrival time should not be shown, so
        // the getter yields null rather than empty text.
        setTertiaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                if (AppointmentDisplayUtil.shouldShowArrivalTime(appointment)) {
                    return AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
                } else {
                    return null;
                }
            }
        }));

        // Assigned directly because visitInfoText has no setter; the duration descriptor may
        // itself be null.
        visitInfoText = AppointmentDisplayUtil.getDurationDescriptor(appointment);

        setVisitTypeText(appointment.getVisitType());

        // Actionable appointments get the cancel button as the primary button; for other
        // appointments primaryButton stays null.
        if (AppointmentService.isActionable(appointment)) {
            setCancelable(true);
            setPrimaryButton(new IconLabel(
                    new TextProvider.ResourceText(R.string.wp_future_appointments_cancel_appointment_button_title),
                    R.drawable.wp_icon_cancel));
        } else {
            setCancelable(false);
        }

        // This local shadows the field of the same name. For example, a parent with component
        // appointments is enabled if any child still has check-in pending, whatever its own
        // status; a single appointment needs check-in enabled and a status other than Completed.
        boolean checkInEnabled;
        if (appointment.hasComponentAppointments()) {
            checkInEnabled = AppointmentDisplayUtil.anyChildCheckInPending(appointment);
        } else {
            checkInEnabled = AppointmentDisplayUtil.isCheckInEnabled(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
        }

        setCheckInEnabled(checkInEnabled);
        // The secondary button exists only when check-in is enabled. E-visits get the
        // questionnaire icon and all other appointments the online check-in icon.
        if (checkInEnabled) {
            IconLabel iconLabel = new IconLabel();
            iconLabel.setItem(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getCheckInTitle(context, appointment);
                }
            }));
            if (appointment.isEVisit()) {
                iconLabel.setIconResId(R.drawable.wp_icon_questionnaire);
            } else {
                iconLabel.setIconResId(R.drawable.wp_icon_check_in_online);
            }
            setSecondaryButton(iconLabel);
        }


        // For telemedicine, locationVisible and ehrEnabled are always opposites: a visit that can
        // start shows its location, and one that cannot enables EHR instead. Non-telemedicine
        // appointments leave both false.
        if (appointment.isTelemedicine()) {
            boolean canStartVideoVisit = AppointmentDisplayUtil.canStartVideoVisit(appointment);
            setLocationVisible(canStartVideoVisit);
            setEhrEnabled(!canStartVideoVisit);
        }

        setJoinEnabled(AppointmentDisplayUtil.isCheckInRelevant(appointment));

        // This is true only for an upcoming admission or L&D with zero procedures.
        boolean admissionWithoutProcedures = (appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingAdmission
                || appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingLD)
                && appointment.countProcedures() == 0;

        // Any one of the three conditions is enough to enable the details.
        setDetailsEnabled(Session.hasCurrentFlag("APPTDETAILS")
                || appointment.isExternalOrg() || admissionWithoutProcedures);

        // The e-visit icon follows the e-visit flag alone.
        setEVisitIconVisible(appointment.isEVisit());
    }

    private String getEVisitStatusText(Appointment appointment, Context context) {
        // The status depends on the e-visit details and on whether e-check-in is Completed. Three
        // statuses share the under-review text, and any other value falls through to the
        // not-yet-submitted text.
        switch (appointment.getEVisitDetails().getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                return context.getString(R.string.wp_futureappointment_evisit_status_new_message);
            case SUBMITTED:
                return context.getString(R.string.wp_futureappointment_evisit_status_submitted);
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                return context.getString(R.string.wp_futureappointment_evisit_status_under_review);
            default:
                return context.getString(R.string.wp_futureappointment_evisit_status_not_yet_submitted);
        }
    }

    /**
     * Configure primary provider details for presentation.
     * @param appointment Appointment for which we should page the details
     */
    private void configureProviderDetails(final Appointment appointment) {
        // A new CheckInStatus receives this presenter as its listener; the null in the other
        // branch makes observers clear any earlier status.
        if(CheckInStatus.isCheckInEligible(appointment)) {
            CheckInStatus checkin = new CheckInStatus(appointment, this);
            detailsObservable.setValue(checkin);
        } else {
            detailsObservable.setValue(null);
        }

        // Upcoming ED visits get null secondary text; every other appointment gets its expected
        // time, resolved at display time.
        if(!this.appointment.isUpcomingED()) {
            setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
                }
            }));
        } else {
            setSecondaryText(null);
        }

        String locationName = null;
        Department primaryDepartment = appointment.getPrimaryDepartment();
        // Without a primary department, locationText, addressText and directionsText all stay
        // null.
        if (primaryDepartment != null) {
            locationName = primaryDepartment.getName();
            // The location and arrival address are shown only for appointments that are neither
            // on-demand nor e-visits, but directions are set whenever there is a department.
            if (AppointmentDisplayUtil.isNotOnDemandOrEVisit(appointment)) {
                setLocationText(new TextProvider.PlainText(locationName));
                setAddressText(new TextProvider.PlainText(AppointmentDisplayUtil.getArrivalLocation(appointment)));
            }
            final String location = AppointmentDisplayUtil.getDepartmentOrProviderAddress(appointment);
            // A null or empty address gives null directions, so getDirectionsText returns null
            // rather than an empty string.
            if (!StringUtils.isNullOrEmpty(location)) {
                directionsText = new TextProvider.PlainText(location);
            } else {
                directionsText = null;
            }
        }

        setExternalIconVisible(appointment.isExternalOrg());
    }

    /**
     * Configure appointment info for the given appointment.
     * @param appointment Appointment for which we are paging details
     */
    private void configureAppointmentInfo(Appointment appointment) {
        AppointmentLocation appointmentLocation = appointment.getLocation();
        String locationName = appointmentLocation == null ? null : appointmentLocation.getName();
        Department primaryDepartment = appointment.getPrimaryDepartment();
        String locationText = primaryDepartment == null ? null : primaryDepartment.getName();

        // Time TBD is checked at display time, and in that case the secondary line is null.
        setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return appointment.isTimeTbd() ? null : AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
            }
        }));

        // On this path the directions show the check-in location name rather than a street
        // address.
        String checkInLocation = AppointmentDisplayUtil.getCheckInLocationName(appointment);
        if (!StringUtils.isNullOrEmpty(checkInLocation)) {
            directionsText = new TextProvider.PlainText(checkInLocation);
        } else {
            directionsText = null;
        }

        // The location name wins over the department name. For example, an empty location name,
        // department "North" and a non-telemedicine visit give locationText "North"; for a
        // telemedicine visit both fields stay null.
        if (!StringUtils.isNullOrEmpty(locationName)) {
            setLocationName(new TextProvider.PlainText(locationName));
        } else if (!appointment.isTelemedicine() && !StringUtils.isNullOrEmpty(locationText)) {
            setLocationText(new TextProvider.PlainText(locationText));
        }
        // Virtual appointments get no address, nor does an appointment without a department.
        if (!appointment.isVirtual() && primaryDepartment != null) {
            setAddressText(new TextProvider.PlainText(primaryDepartment.getArrivalLocation()));
        }

        int numberOfProcedures = appointment.countProcedures();
        // Zero procedures leave upcomingProcedureCount null, so no procedure text is shown.
        if(numberOfProcedures > 0) {
            setUpcomingProcedureCount(numberOfProcedures);
        }

        setExternalIconVisible(appointment.isExternalOrg());
    }

    /**
     * Gets called when the user selects cancel
     */
    public void onCancel() {
        if (listener == null) {
            return;
        }
        // The contact method is resolved when the user clicks, not at construction, so it reflects
        // the appointment's state at that moment.
        AppointmentService.ContactMethod service = AppointmentService.getAppointmentAction(appointment);
        listener.onServiceSelected(appointment, service);
    }

    /**
     * Gets called when the user selects check-in
     */
    public void onCheckIn() {
        if (listener == null) {
            return;
        }
        // onCheckIn forwards to onCheckInRequested.
        listener.onCheckInRequested(appointment);
    }

    /**
     * Gets called when the user selects the appointment
     */
    public void onViewDetails() {
        if (listener == null) {
            return;
        }
        // onViewDetails forwards to onDetailsRequested.
        listener.onDetailsRequested(appointment);
    }

    /**
     * Gets called when the user clicks the outside-organization icon for an appointment.
     */
    public void onViewOrganizationInfo() {
        if (listener == null) {
            return;
        }
        // onViewOrganizationInfo forwards to onOrganizationInfoRequested.
        listener.onOrganizationInfoRequested(appointment);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public DateViewModel getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateViewModel dateTime) {
        this.dateTime = dateTime;
    }

    public void setPrimaryText(TextProvider primaryText) {
        this.primaryText = primaryText;
    }

    /**
     * This getter and the other text getters return null when no provider was set, and otherwise
     * resolve the text against the given Context.
     */
    public String getPrimaryText(Context context) {
        return primaryText == null ? null : primaryText.getText(context);
    }

    public void setTertiaryText(TextProvider tertiaryText) {
        this.tertiaryText = tertiaryText;
    }

    public String getTertiaryText(Context context) {
        return tertiaryText == null ? null : tertiaryText.getText(context);
    }

    public void setSecondaryText(TextProvider secondaryText) {
        this.secondaryText = secondaryText;
    }

    public String getSecondaryText(Context context) {
        return secondaryText == null ? null : secondaryText.getText(context);
    }

    public String getVisitTypeText(Context context) {
        return visitTypeText == null ? null : visitTypeText.getText(context);
    }

    public void setVisitTypeText(TextProvider visitTypeText) {
        this.visitTypeText = visitTypeText;
    }

    public ProviderImage getProviderImage() {
        return providerImage;
    }

    public void setProviderImage(ProviderImage providerImage) {
        this.providerImage = providerImage;
    }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getText(context);
    }

    public void setProviderName(TextProvider providerName) {
        this.providerName = providerName;
    }

    public String getLocationText(Context context) {
        return locationText == null ? null : locationText.getText(context);
    }

    public void setLocationText(TextProvider locationText) {
        this.locationText = locationText;
    }

    public String getLocationName(Context context) {
        return locationName == null ? null : locationName.getText(context);
    }

    public void setLocationName(TextProvider locationName) {
        this.locationName = locationName;
    }

    public String getAddressText(Context context) {
        return addressText == null ? null : addressText.getText(context);
    }

    public void setAddressText(TextProvider addressText) {
        this.addressText = addressText;
    }

    /**
     * There is no setter; directionsText is assigned only inside the two configure paths.
     */
    public String getDirectionsText(Context context) {
        return directionsText == null ? null : directionsText.getText(context);
    }

    public String getVisitInfoText(Context context) {
        return visitInfoText == null ? null : visitInfoText.getText(context);
    }

    public String getUpcomingProceduresText(Context context) {
        // Only counts above one produce text. A null count or a count of 1 gives null, while 3
        // looks up the plural for 3 and also passes 3 as the format argument.
        if (upcomingProcedureCount != null && upcomingProcedureCount > 1) {
            return context.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures, upcomingProcedureCount, upcomingProcedureCount);
        }
        return null;
    }

    public void setUpcomingProcedureCount(Integer upcomingProcedureCount) {
        this.upcomingProcedureCount = upcomingProcedureCount;
    }

    public void setSecondaryButton(IconLabel secondaryButton) {
        this.secondaryButton = secondaryButton;
    }

    public IconLabel getSecondaryButton() {
        return secondaryButton;
    }

    public IconLabel getPrimaryButton() {
        return primaryButton;
    }

    public void setPrimaryButton(IconLabel primaryButton) {
        this.primaryButton = primaryButton;
    }

    public boolean getCheckInEnabled() {
        return checkInEnabled;
    }

    public void setCheckInEnabled(boolean checkInEnabled) {
        this.checkInEnabled = checkInEnabled;
    }

    public boolean getExternalIconVisible() {
        return externalIconVisible;
    }

    public void setExternalIconVisible(boolean externalIconVisible) {
        this.externalIconVisible = externalIconVisible;
    }

    public boolean getJoinEnabled() {
        return joinEnabled;
    }

    public void setJoinEnabled(boolean enabled) {
        joinEnabled = enabled;
    }

    public boolean getEhrEnabled() {
        return ehrEnabled;
    }

    public void setEhrEnabled(boolean ehrEnabled) {
        this.ehrEnabled = ehrEnabled;
    }

    public boolean getLocationVisible() {
        return locationVisible;
    }

    public void setLocationVisible(boolean locationVisible) {
        this.locationVisible = locationVisible;
    }

    public boolean getDetailsEnabled() {
        return detailsEnabled;
    }

    public void setDetailsEnabled(boolean detailsEnabled) {
        this.detailsEnabled = detailsEnabled;
    }

    public boolean getEVisitIconVisible() {
        return eVisitIconVisible;
    }

    public void setEVisitIconVisible(boolean eVisitIconVisible) {
        this.eVisitIconVisible = eVisitIconVisible;
    }

    public boolean isGeofenceAvailable(Context context) {
        // Both checks run on every call; the appointment must be eligible and geofencing must also
        // be enabled.
        return GeofenceManager.isGeofenceEnabled() && GeofenceManager.isAppointmentEligibleForCheckIn(appointment, context);
    }

    @Override
    public void onCheckInClicked(Appointment appointment) {
        // This is the CheckInStatus callback, and it reports self-arrival for the appointment
        // passed in, not for the stored field.
        if (listener == null) {
            return;
        }
        listener.onSelfArrivalRequested(appointment);
    }

    @Override
    public void onDetailsClicked(Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onCheckInRequested(appointment);
    }
}
