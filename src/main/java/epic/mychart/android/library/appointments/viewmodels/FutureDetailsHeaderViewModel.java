/*
 * Fills the observable fields of the details page header from an appointment when bind is called.
 * The title and organization values are set directly. The date line is a StringText whose source
 * formats the date only when it receives a Context, choosing a style and optional morning or
 * afternoon and time zone wording from the appointment's flags. The header takes no listener, and
 * its display check always passes.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * A view model for the header section of the future-based appointment details page.
 *
 */
public class FutureDetailsHeaderViewModel implements AppointmentDetailItem {
    /**
     * The text and organization observables start as null and pending starts as false, until bind
     * sets them.
     */
    public final PEChangeObservable<TextProvider> titleText = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> dateText = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> organizationText = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> pending = new PEChangeObservable<>(false);
    public final PEChangeObservable<OrganizationInfo> organization = new PEChangeObservable<>(null);

    /**
     * The header has no actions, so any listener passed in is dropped.
     */
    @Override
    public void setListener(Object listener) {
    }

    @Override
    public void bind(AppointmentWrapper wrapper) {
        // bind does not check for null, so the wrapper must carry a non-null appointment.
        final Appointment appointment = wrapper.appointment;
        titleText.setValue(appointment.getVisitType());
        // The source holds the appointment reference and reads its fields each time the text is
        // resolved, not at bind time.
        dateText.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // On-demand appointments and e-visits have no scheduled date, so the date line is
                // null.
                if (appointment.isOnDemand() || appointment.isEVisit()) {
                    return null;
                }

                Date apptDate = appointment.getDateTime();
                if (apptDate == null) return null;

                TimeZone timeZone = appointment.getEffectiveTimeZone();
                // Upcoming emergency visits show only an expected day using the day-of-week and
                // full-month style, and skip the time handling below.
                if (appointment.isUpcomingED()) {
                    return context.getString(R.string.wp_ed_visit_expected_date, DateUtil.formatWithStyle(context, apptDate, DateUtil.DateStyle.DAY_IN_WEEK_AND_FULL_MONTH, timeZone));
                }

                boolean timedAdmission = !appointment.isTimeTbd() && appointment.isAdmission();
                // For example, a timed admission with no surgery time of day gets
                // FULL_DATE_AND_TIME. An admission with a surgery time of day, a TBD time or a
                // non-admission gets FULL.
                DateUtil.DateStyle dateStyle = timedAdmission && !appointment.hasSurgeryTimeOfDay() ? DateUtil.DateStyle.FULL_DATE_AND_TIME : DateUtil.DateStyle.FULL;

                String timeText = DateUtil.formatWithStyle(context, apptDate, dateStyle, timeZone);
                // An appointment without a surgery time of day gets no fuzzy label.
                String timeOfDay = appointment.hasSurgeryTimeOfDay() ? appointment.getSurgeryTimeOfDay().toLowerCase() : "";

                // "am" is tested before "pm", so text containing both gets the AM label, while the
                // empty string leaves timeText unchanged.
                if (DateFormat.is24HourFormat(context)) {
                    if (timeOfDay.contains("am")) {
                        timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_AM, timeText);
                    } else if (timeOfDay.contains("pm")) {
                        timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_PM, timeText);
                    }
                } else {
                    if (timeOfDay.contains("am")) {
                        timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_AM, timeText);
                    } else if (timeOfDay.contains("pm")) {
                        timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_PM, timeText);
                    }
                }

                if (timedAdmission) {
                    // The zone name is appended only for timed admissions whose zone differs from
                    // the device default, and only if a non-empty name is found.
                    if (!TimeZone.getDefault().equals(timeZone)) {
                        String timeZoneName = AppointmentService.getTimeZoneName(timeZone, apptDate);
                        if (!TextHelper.isNullOrEmpty(timeZoneName)) {
                            timeText = context.getString( R.string.wp_futureappointmenttime_timetimezone, timeText, timeZoneName);
                        }
                    }
                }

                return timeText;
            }
        }));
        // Pending mirrors the external-organization flag.
        pending.setValue(appointment.isExternalOrg());
        OrganizationInfo orgInfo = appointment.getOrgInfo();
        if (orgInfo != null) {
            organizationText.setValue(new TextProvider.PlainText(orgInfo.getOrganizationName()));
            organization.setValue(orgInfo);
        } else {
            // Both organization fields are cleared together, so rebinding to an appointment
            // without organization info leaves no stale organization.
            organizationText.setValue(null);
            organization.setValue(null);
        }
    }

    /**
     * Always true, and the wrapper is never read, so this holds even when the appointment is null.
     */
    public static boolean shouldDisplay(AppointmentWrapper wrapper) {
        return true;
    }
}
