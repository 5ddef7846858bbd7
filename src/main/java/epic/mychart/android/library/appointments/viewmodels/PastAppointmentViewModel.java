/*
 * Turns one past appointment into display values for a list row. The constructor computes titles,
 * date, flags and the optional visit-summary and notes buttons once, from the appointment, the
 * current session's feature flags and display rules. Text fields hold TextProviders that the
 * getters resolve with a context. The action methods recheck their permission rules at call time,
 * notify the listener, clear the appointment's arrival-recorded flag and the inProgress
 * observable, and then request the summary, notes or organization info.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Date;

public class PastAppointmentViewModel implements SectionItem {

    private TextProvider title;
    private TextProvider subtitle;
    private TextProvider detailText;
    private TextProvider extraText;
    private DateViewModel dateRange;
    /**
     * The only observable field, so a view can react when an action clears it; it starts false and
     * the constructor sets it from canOpenVisitDetails.
     */
    private final PEChangeObservable<Boolean> inProgress = new PEChangeObservable<>(false);
    private boolean cancelable = false;
    private boolean rescheduleable = false;
    private boolean modifiable = false;

    private Appointment appointment;
    private PastAppointmentListener listener;
    private IconLabel avsButton;
    private IconLabel notesButton;
    private boolean showAvsButton = false;
    private boolean showNotesButton = false;

    public interface PastAppointmentListener {
        void onVisitSummaryRequested(Appointment appointment);
        void onOrganizationInfoRequested(Appointment appointment);
        void onVisitNotesRequested(Appointment appointments);
        void onActionStarted();
    }

    /**
     * The listener may be null; each action method checks it before calling.
     */
    public PastAppointmentViewModel(final Appointment appointment, final PastAppointmentListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        this.setTitle(appointment.getVisitType());
        // Only past admissions get a subtitle; its text is built on each getText call from the
        // discharge date, formatted in the long style in the appointment's effective time zone,
        // and is null when there is no discharge date.
        if(appointment.getAppointmentType() == Appointment.AppointmentType.PastAdmission){
            this.setSubtitle(
                    new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(Context context) {
                            Date date = appointment.getDischargeDate();
                            if(date == null){
                                return null;
                            }else{
                                String dateStr = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.LONG, appointment.getEffectiveTimeZone());
                                return context.getString(R.string.wp_appointment_discharged_date_string, dateStr);
                            }
                        }
                    }));
        }else {
            this.setSubtitle(null);
        }
        // Provider and department names are set only when those objects exist; otherwise
        // getDetailText and getExtraText return null.
        Provider appointmentPrimaryProvider = appointment.getPrimaryProvider();
        if(appointmentPrimaryProvider != null) {
            this.setDetailText(new TextProvider.PlainText(appointmentPrimaryProvider.getName()));
        }
        Department appointmentPrimaryDepartment = appointment.getPrimaryDepartment();
        if(appointmentPrimaryDepartment != null) {
            this.setExtraText(new TextProvider.PlainText(appointmentPrimaryDepartment.getName()));
        }
        // cancelable mirrors whether the appointment belongs to an external organization.
        this.setCancelable(appointment.isExternalOrg());
        Date appointmentDate = appointment.getDateTime();
        if(appointmentDate != null) {
            this.setDateRange(new DateViewModel(appointmentDate, appointment.getEffectiveTimeZone()));
        }
        this.setInProgress(AppointmentDisplayUtil.canOpenVisitDetails(appointment));

        // The same rule gates onViewVisitSummary, which rechecks it at call time.
        this.setRescheduleable(appointment.isExternalOrg() || AppointmentDisplayUtil.isSummaryPermitted(appointment.isAdmission()));

        // Both buttons need the PANEL_APPOINTMENTS feature; the visit summary button also needs
        // the rescheduleable value, and the notes button the modifiable value from
        // canOpenEligibleSummary. For example, with the feature off both show flags are false,
        // neither IconLabel is created, and both button getters return null.
        boolean panelAppointmentsFeature = Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PANEL_APPOINTMENTS);
        setShowAvsButton(panelAppointmentsFeature && getRescheduleable());
        if(getShowAvsButton()) {
            // When isDxrAppointment is true, the summary button takes its alternative caption.
            int avsButtonStringId = appointment.isDxrAppointment() ? R.string.wp_past_appointment_avs_button_text_non_epic : R.string.wp_past_appointment_avs_button_text;
            setAvsButton(new IconLabel(new TextProvider.ResourceText(avsButtonStringId), R.drawable.wp_icon_visitsummary));
        }

        this.setModifiable(AppointmentDisplayUtil.canOpenEligibleSummary(appointment));
        setShowNotesButton(panelAppointmentsFeature && getModifiable());
        if(getShowNotesButton()) {
            setNotesButton(new IconLabel(new TextProvider.ResourceText(R.string.wp_past_appointment_notes_button_text), R.drawable.wp_icon_notes));
        }

    }

    /**
     * The permission test repeats the constructor's rescheduleable rule, so a summary is never
     * requested when that rule fails at tap time.
     */
    public void onViewVisitSummary() {
        boolean hasPermission = this.appointment.isExternalOrg() || AppointmentDisplayUtil.isSummaryPermitted(appointment.isAdmission());
        if(!hasPermission)
            return;

        // The arrival flag is read before it is cleared below, so onActionStarted fires only for
        // an appointment that had an arrival recorded.
        if (appointment.isArrivalRecorded() && listener != null) {
            listener.onActionStarted();
        }
        // Clearing both the flag and inProgress means a repeat tap does not trigger
        // onActionStarted unless the flag is set again.
        appointment.setArrivalRecorded(false);
        setInProgress(false);

        if(this.listener != null) {
            this.listener.onVisitSummaryRequested(this.appointment);
        }
    }

    public void onViewVisitNotes() {
        // Same sequence as onViewVisitSummary, gated instead by canOpenEligibleSummary.
        if (!AppointmentDisplayUtil.canOpenEligibleSummary(appointment)){
            return;
        }
        if (this.appointment.isArrivalRecorded() && this.listener != null) {
            this.listener.onActionStarted();
        }
        this.appointment.setArrivalRecorded(false);
        this.setInProgress(false);

        if (this.listener != null) {
            this.listener.onVisitNotesRequested(this.appointment);
        }

    }

    /**
     * Does nothing unless the appointment belongs to an external organization.
     */
    public void onViewOrganizationInfo() {
        if(!appointment.isExternalOrg())
            return;
        if(this.listener != null) {
            this.listener.onOrganizationInfoRequested(this.appointment);
        }
    }

    /**
     * Each text getter resolves its provider with the given context and returns null when no
     * provider is set.
     */
    public String getTitle(Context context) {
        return title == null ? null : title.getText(context);
    }

    public void setTitle(TextProvider title) {
        this.title = title;
    }

    public String getSubtitle(Context context) {
        return subtitle == null ? null : subtitle.getText(context);
    }

    public void setSubtitle(TextProvider subtitle) {
        this.subtitle = subtitle;
    }

    public String getDetailText(Context context) {
        return detailText == null ? null : detailText.getText(context);
    }

    public void setDetailText(TextProvider detailText) {
        this.detailText = detailText;
    }

    public String getExtraText(Context context) {
        return extraText == null ? null : extraText.getText(context);
    }

    public void setExtraText(TextProvider extraText) {
        this.extraText = extraText;
    }


    public DateViewModel getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateViewModel dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * Returns the observable itself so views can subscribe; setInProgress updates its value.
     */
    public PEChangeObservable<Boolean> getInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress.setValue(inProgress);
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean getRescheduleable() {return rescheduleable;}

    public void setRescheduleable(boolean allowed) {this.rescheduleable = allowed;}

    public boolean getModifiable() {return modifiable;}

    public void setModifiable(boolean allowed) {this.modifiable = allowed;}

    public IconLabel getAvsButton() {
        return avsButton;
    }

    public void setAvsButton(IconLabel avsButton) {
        this.avsButton = avsButton;
    }

    public IconLabel getNotesButton() {
        return notesButton;
    }

    public void setNotesButton(IconLabel notesButton) {
        this.notesButton = notesButton;
    }

    public void setShowAvsButton(boolean showAvsButton){
        this.showAvsButton = showAvsButton;
    }

    public boolean getShowAvsButton(){
        return showAvsButton;
    }

    public void setShowNotesButton(boolean showNotesButton){
        this.showNotesButton = showNotesButton;
    }

    public boolean getShowNotesButton(){
        return showNotesButton;
    }

}
