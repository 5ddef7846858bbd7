package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.Session;

/**
 * Action-button item that offers the visit guide on a future appointment's detail card.
 */
public class VisitGuidePresenter extends ActionButtonViewModel implements FutureDetailItemViewModel{

    private VisitGuideListener listener;

    @Override
    public void setListener(Object listener) {
        // A listener of any other type is ignored and the existing one is kept.
        if (listener instanceof VisitGuideListener) {
            this.listener = (VisitGuideListener) listener;
        }
    }

    @Override
    public void bind(final AppointmentHolder appointment) {
        // When unavailable, bind leaves the item untouched: no loading finish and no text.
        if (!isVisitGuideAvailable(appointment)) {
            return;
        }
        // Loading is finished and the state restored before the texts and button are set.
        finishLoading();

        restoreState();

        setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_visit_guide_detail_title));
        setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_visit_guide_detail_message));
        setInfo(new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_view_visit_guide_button_title),
                R.drawable.wp_icon_appointments_pvg));
    }

    /**
     * Determine if the visit guide item should be shown for a detailed future appointment card.
     *
     * <p>It is not shown for admissions without procedures, upcoming ED visits or external org visits.
     * Otherwise the PATIENTVISITGUIDE flag and the visit guide feature are required, and the appointment
     * or any of its component appointments must have a visit guide.</p>
     * @param appointment The card's appointment
     * @return Whether the visit guide item should be shown for a detailed future appointment card.
     */
    public static boolean isVisitGuideAvailable(AppointmentHolder appointment){
        // An admission is excluded only when it has no procedures; an admission with procedures
        // can still qualify.
        if (appointment.appointment.isAdmission() && appointment.appointment.countProcedures() == 0) {
            return false;
        }
        if (appointment.appointment.isUpcomingED()) {
            return false;
        }

        if (appointment.appointment.isExternalOrg()) {
            return false;
        }

        if (Session.hasCurrentFlag("PATIENTVISITGUIDE") &&
                Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.VISIT_GUIDE)) {
            // The appointment qualifies when any component appointment or the appointment itself
            // has a visit guide.
            return ListUtil.any(appointment.appointment.getComponentAppointments(),
                            new ListUtil.IConditionalPredicate<Appointment>() {
                                @Override
                                public boolean test(Appointment appt) {
                                return appt.hasPvg();
                            }
                    }) || appointment.appointment.hasPvg();
        }
        return false;
    }

    public void onViewVisitGuide() {
        if (listener == null) {
            return;
        }
        listener.onVisitGuideSelected();
    }

    public interface VisitGuideListener {
        void onVisitGuideSelected();
    }
}
