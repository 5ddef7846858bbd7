/*
 * Builds the display data for one appointment row once, in the constructor, from an Appointment.
 * Dates and visit type are stored as they are. Arrival and expected-time text are stored as
 * TextProviders that are only resolved when a getter receives a Context. Provider or location text
 * is chosen by whether the appointment is an admission. Flags control the warning, divider, notes,
 * edit and expanded parts of the row. Clicks are passed to an optional Listener along with the
 * stored appointment.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.utilities.Session;

import java.util.TimeZone;

/**
 * View model for details for an appointment.
 *
 */
public class AppointmentDetailsViewModel implements SectionItem {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private TextProvider arrivalText;
    /**
     * Each text field may stay null, and its getter then returns null instead of calling the
     * provider.
     */
    private TextProvider expectedTimeText;
    private TextProvider visitTypeText;
    private TextProvider providerText;
    private TextProvider locationText;

    /**
     * Built in populateFields from the appointment date and a time zone chosen by visit type.
     */
    private DateViewModel dateRange;

    /**
     * All flags default to false; showWarning and showDivider are only ever set for telemedicine
     * appointments.
     */
    private boolean expanded = false;
    private boolean showDivider = false;
    private boolean showWarning = false;
    private boolean showNotes = false;
    private boolean showEdit = false;

    /**
     * Kept so that click handlers can hand the same appointment back to the listener.
     */
    private Appointment appointment;
    private Listener listener;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                 Constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public AppointmentDetailsViewModel(Appointment appointment, Listener listener) {
        this.appointment = appointment;
        this.listener = listener;
        // The appointment must be non-null, because it is dereferenced here and again below
        // without a check.
        populateFields(appointment);

        // Admissions fall back to the location name when no primary provider exists; other
        // appointments show only the provider, leaving provider text null otherwise.
        if (appointment.isAdmission()) {
            populateProviderOrDepartment(appointment);
        }
        else {
            populateProvider(appointment);
        }

        // Starts expanded exactly when the appointment is from an external organization; callers
        // may change this later through setExpanded.
        setExpanded(appointment.isExternalOrg());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    Actions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void onDetailsClicked() {
        // With no listener, clicks are silently ignored.
        if (listener == null) {
            return;
        }

        // Passes this item as well, so the listener can tell which row was clicked.
        listener.onDetailsClicked(this, appointment);
    }

    public void onActionClicked() {
        if (listener == null) {
            return;
        }

        listener.onActionClicked(appointment);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void populateFields(final Appointment appointment) {
        // Telemedicine appointments are dated in the device's default zone, while all others use
        // the appointment's own zone.
        TimeZone timeZone = appointment.isTelemedicine() ? TimeZone.getDefault() : appointment.getTimeZone();
        setDateRange(new DateViewModel(appointment.getDateTime(), timeZone));
        setVisitTypeText(appointment.getVisitType());

        if (appointment.isTelemedicine()) {
            // The warning and the divider are mutually exclusive. If a video visit can start, the
            // warning is shown and the divider hidden; otherwise the divider is shown and the
            // warning hidden.
            boolean showVideoVisitWarning = AppointmentDisplayUtil.canStartVideoVisit(appointment);
            setShowWarning(showVideoVisitWarning);
            setShowDivider(!showVideoVisitWarning);
        }

        setShowNotes(AppointmentDisplayUtil.isCheckInRelevant(appointment));

        if (AppointmentDisplayUtil.shouldShowArrivalTime(appointment)) {
            // Arrival text is built lazily once a context is available
            setArrivalText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
                }
            }));
        } else {
            // Clearing explicitly makes the arrival text getter return null, so the view can hide the
            // row.
            setArrivalText(null);
        }

        // A time that is still to be decided, or an upcoming emergency visit, has no expected
        // time, so the getter returns null.
        if (appointment.isTimeTbd() || appointment.isUpcomingED()) {
            setExpectedTimeText(null);
        } else {
            // Expected time text is built lazily once a context is available
            setExpectedTimeText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
                }
            }));
        }

        // For example, an UpcomingAdmission or UpcomingLD with zero procedures gives true, while
        // the same type with two procedures, or any other type, gives false.
        boolean isUpcomingAdmissionWithoutProcedures = (appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingAdmission ||
                appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingLD) &&
                appointment.countProcedures() == 0;
        // Any one of the session flag, external organization or the admission rule is enough
        // to show edit.
        setShowEdit(Session.hasCurrentFlag("APPTDETAILS") || appointment.isExternalOrg() || isUpcomingAdmissionWithoutProcedures);
    }

    /**
     * Without a primary provider, provider text stays null; this path never sets location text.
     */
    private void populateProvider(final Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new TextProvider.PlainText(appointment.getPrimaryProvider().getName()));
        }
    }

    /**
     * Provider takes priority; the location name goes into location text, not provider text, so the
     * two never both come from this method.
     */
    private void populateProviderOrDepartment(final Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new TextProvider.PlainText(appointment.getPrimaryProvider().getName()));
        } else if (appointment.getLocation() != null) {
            setLocationText(new TextProvider.PlainText(appointment.getLocation().getName()));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    Getters
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setDateRange(DateViewModel dateRange) {
        this.dateRange = dateRange;
    }

    public DateViewModel getDateRange() {
        return this.dateRange;
    }

    public void setArrivalText(TextProvider arrivalText) {
        this.arrivalText = arrivalText;
    }

    /**
     * Resolves through the provider with the caller's context on each call rather than caching a
     * string here.
     */
    public String getArrivalText(Context context) {
        return this.arrivalText == null ? null : arrivalText.getText(context);
    }

    public void setExpectedTimeText(TextProvider expectedTimeText) {
        this.expectedTimeText = expectedTimeText;
    }

    public String getExpectedTimeText(Context context) {
        return this.expectedTimeText == null ? null : expectedTimeText.getText(context);
    }

    public String getVisitTypeText(Context context) {
        return this.visitTypeText == null ? null : this.visitTypeText.getText(context);
    }

    public void setVisitTypeText(TextProvider text) {
        this.visitTypeText =  text;
    }

    public String getProviderText(Context context) {
        return this.providerText == null ? null : providerText.getText(context);
    }

    public void setProviderText(TextProvider providerText) {
        this.providerText = providerText;
    }

    public String getLocationText(Context context) {
        return this.locationText == null ? null : locationText.getText(context);
    }

    public void setLocationText(TextProvider locationText) {
        this.locationText = locationText;
    }

    public boolean getExpanded() {
        return this.expanded;
    }

    /**
     * These are plain fields, not observables, so a view must re-read them after a change.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean getShowDivider() {
        return this.showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public boolean getShowWarning() {
        return this.showWarning;
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
    }

    public boolean getShowNotes() {
        return this.showNotes;
    }

    public void setShowNotes(boolean showNotes) {
        this.showNotes = showNotes;
    }

    public boolean getShowEdit() {
        return showEdit;
    }

    public void setShowEdit(boolean showEdit) {
        this.showEdit = showEdit;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                   Listener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface Listener {
        /**
         * onDetailsClicked receives the item itself along with the appointment, whereas
         * onActionClicked receives only the appointment.
         */
        void onDetailsClicked(SectionItem section, Appointment appointment);
        void onActionClicked(Appointment appointment);
    }
}
