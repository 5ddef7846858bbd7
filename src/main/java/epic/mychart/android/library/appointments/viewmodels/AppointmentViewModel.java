/*
 * Builds the display values for one appointment row, created once for each component of a
 * composite visit. The constructor sets every observable a single time: title, time texts that
 * resolve lazily against a Context, a duration, the early-arrival note flag, provider/department
 * details and a calendar action. The row listens to its ProviderDepartmentViewModel for directions
 * and call events. It forwards those events, along with calendar and note taps, to one
 * AppointmentListener; while no listener is set these events are dropped.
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
import epic.mychart.android.library.shared.picker.IconLabel;

public class AppointmentViewModel implements ProviderDepartmentViewModel.DirectionsListener {
    public final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> subtitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> secondaryText = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> trailingText = new PEChangeObservable<>(null);

    public final PEChangeObservable<ProviderDepartmentViewModel> composite = new PEChangeObservable<>(null);
    /**
     * True exactly when the appointment has a non-empty early arrival reason.
     */
    public final PEChangeObservable<Boolean> hasNote = new PEChangeObservable<>(null);
    /** True if the appointment has details to show in {@link #composite} */
    public final PEChangeObservable<Boolean> hasCompositeVisit = new PEChangeObservable<>(null);
    /** Null means that there's no calendar action */
    public final PEChangeObservable<IconLabel> calendarAction = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> visitPartLabel = new PEChangeObservable<>(null);

    private Appointment appointment;
    private AppointmentListener listener;

    /**
     * index is zero-based and appears one-based in visitPartLabel, so index 0 becomes part "1".
     * The anonymous StringSources capture the appointment, so their text is recomputed from it
     * every time it is read.
     */
    public AppointmentViewModel(final Appointment appointment, final int index) {
        this.appointment = appointment;
        this.title.setValue(appointment.getVisitType());
        subtitle.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // Uses the join-or-arrival text and falls back to the expected time when that text
                // is null or empty.
                String u = AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
                return StringUtils.isNullOrEmpty(u) ? AppointmentDisplayUtil.getExpectedTimeText(context, appointment) : u;
            }
        }));
        visitPartLabel.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // Applies the same fallback as the subtitle, and returns null instead of a bare
                // part number when neither text exists. Example: index 1 with time text "T" gives
                // the part resource formatted with "2", then a space, then "T".
                String timeText = AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
                timeText = StringUtils.isNullOrEmpty(timeText) ? AppointmentDisplayUtil.getExpectedTimeText(context, appointment) : timeText;
                if (StringUtils.isNullOrEmpty(timeText)) {
                    return null;
                }
                return context.getString(R.string.wp_appointment_acc_composite_visit_part, Integer.toString(index + 1)) + " " + timeText;
            }
        }));
        secondaryText.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // Mirrors the subtitle: expected time is shown here only when join-or-arrival text
                // exists and has taken the subtitle, so the expected time never appears twice.
                String u = AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
                return StringUtils.isNullOrEmpty(u) ? null : AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
            }
        }));
        trailingText.setValue(AppointmentDisplayUtil.getDurationDescriptor(appointment));

        hasNote.setValue(!(StringUtils.isNullOrEmpty(appointment.getEarlyArrivalReason())));
        boolean hasDetails = ProviderDepartmentViewModel.hasDetails(appointment);
        hasCompositeVisit.setValue(hasDetails);
        // Without details the flag is false and composite is set to null, which clears any earlier
        // value.
        if(hasDetails) {
            ProviderDepartmentViewModel compositeVisitDetails = new ProviderDepartmentViewModel();
            // This row registers itself, so directions and call events from the details reach
            // onDirections and onCall below.
            compositeVisitDetails.setListener(this);
            compositeVisitDetails.updateFromAppointment(appointment);
            composite.setValue(compositeVisitDetails);
        }
        else {
            composite.setValue(null);
        }

        // On-demand and upcoming ED appointments get no add-to-calendar action.
        if (appointment.isOnDemand() || appointment.isUpcomingED()) {
            calendarAction.setValue(null);
        } else {
            TextProvider textProvider = new TextProvider.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title);
            calendarAction.setValue(new IconLabel(textProvider, R.drawable.wp_icon_add_to_cal));
        }
    }

    public void setListener(AppointmentListener listener) {
        this.listener = listener;
    }

    /**
     * Fires only when a listener is set and both the early arrival reason and the join-or-arrival
     * text are non-empty. The reason is passed as the message and the arrival text as the title.
     */
    public void notifyDetails(Context context) {
        if(listener != null) {
            String reason = appointment.getEarlyArrivalReason();
            String arrivalText = AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
            if(!StringUtils.isNullOrEmpty(reason) && !StringUtils.isNullOrEmpty(arrivalText)) {
                listener.onLinkSelected(reason, arrivalText);
            }
        }
    }

    public void onCalendarClicked() {
        if(listener != null) {
            listener.onAddToCalendar(appointment);
        }
    }

    /**
     * A directions request from the details view reaches the listener under the name
     * onMapSelected.
     */
    @Override
    public void onDirections(String locationName, LatLng location) {
        if(listener != null) {
            listener.onMapSelected(locationName, location);
        }
    }

    @Override
    public void onCall(String phone) {
        if(listener != null) {
            listener.onCall(phone);
        }
    }

    public interface AppointmentListener {
        void onAddToCalendar(Appointment appointment);
        void onCall(String phone);
        void onMapSelected(String locationName, LatLng location);
        void onLinkSelected(String message, String title);
    }
}
