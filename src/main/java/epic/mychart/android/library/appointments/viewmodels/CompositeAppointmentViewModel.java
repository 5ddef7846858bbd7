/*
 * Builds the list of child check-in rows for a composite appointment and turns taps on those rows
 * into observable events. bind creates one AppointmentCheckInPresenter per child that can check
 * in, binds it with bindStatus and registers this view model as its listener, so a row tap returns
 * through the CheckInListener methods and fires checkInEvent, completedEvent or inProgressEvent.
 * The section title and a completed-count subtitle are built lazily from a Context, and the
 * finished SectionState is published through state. The static needsSelection tells whether the
 * user has to choose among the children.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel for the Composite Appointment Selection logic.
 */
public class CompositeAppointmentViewModel extends AppointmentSectionViewModel<AppointmentCheckInPresenter> implements AppointmentCheckInPresenter.CheckInListener {

    public final PEEventInfoObservable<Appointment> checkInEvent;
    public final PEEventInfoObservable<Appointment> completedEvent;
    public final PEEventInfoObservable<Appointment> inProgressEvent;

    public CompositeAppointmentViewModel() {
        checkInEvent = new PEEventInfoObservable<>();
        completedEvent = new PEEventInfoObservable<>();
        inProgressEvent = new PEEventInfoObservable<>();
    }
    @Override
    public void bind(final Appointment appointment) {
        // A non-composite appointment publishes nothing and leaves the state unchanged.
        if (!appointment.hasComponentAppointments()) return;

        AppointmentSectionViewModel.SectionState<AppointmentCheckInPresenter> sectionState = new AppointmentSectionViewModel.SectionState<>();
        sectionState.setCollapsed(false);

        int numEligibleAppointments = 0;
        int numCompleted = 0;
        List<AppointmentCheckInPresenter> presenters = new ArrayList<>();
        for (Appointment childAppointment: appointment.getComponentAppointments()) {
            // Children are filtered with isEligible here, while needsSelection uses
            // isCheckInEnabled; the number of rows kept becomes the denominator of the subtitle.
            if (!AppointmentCheckInPresenter.isEligible(childAppointment)) continue;

            numEligibleAppointments++;
            if (childAppointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                numCompleted++;
            }

            // Each presenter reports to this view model, so its tap reaches one of the three
            // events.
            AppointmentCheckInPresenter presenter = new AppointmentCheckInPresenter();
            presenter.setListener(this);
            presenter.bindStatus(childAppointment);

            presenters.add(presenter);
        }

        sectionState.setRows(presenters);
        sectionState.setTitle(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return AppointmentDisplayUtil.getCheckInTitle(context, appointment);
            }
        }));

        // Final copies let the anonymous source capture the counts. Example: four eligible
        // children with two completed format the subtitle with 2 and 4.
        final int finalNumCompleted = numCompleted;
        final int finalNumEligibleAppointments = numEligibleAppointments;
        sectionState.setSubtitle(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                        AppointmentDisplayUtil.getCheckInTitle(context, appointment),
                        Integer.toString(finalNumCompleted),
                        Integer.toString(finalNumEligibleAppointments));
            }
        }));

        state.setValue(sectionState);
    }

    /**
     * True when a started check-in competes with another open one among enabled children. Example:
     * one InProgress and one NotStarted give true, as do two InProgress; two NotStarted or a
     * single InProgress give false, and Completed children are not counted.
     */
    public static boolean needsSelection(Appointment appointment) {
        if (!appointment.hasComponentAppointments()) return false;

        int numNotStarted = 0;
        int numInProgress = 0;
        for (Appointment childAppointment: appointment.getComponentAppointments()) {
            if (!AppointmentDisplayUtil.isCheckInEnabled(childAppointment)) continue;

            switch (childAppointment.getECheckInStatus()) {
                case NotStarted:
                    numNotStarted++;
                    break;
                case InProgress:
                    numInProgress++;
                    break;
            }
        }

        return numInProgress > 1 || (numInProgress > 0 && numNotStarted > 0);
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        checkInEvent.fireEvent(appointment);
    }

    @Override
    public void onComplete(Appointment appointment) {
        completedEvent.fireEvent(appointment);
    }

    @Override
    public void onInProgress(Appointment appointment) {
        inProgressEvent.fireEvent(appointment);
    }

    /**
     * Rows are built from component appointments, so a composite here would be nested inside
     * another; the tap is only logged and no event fires.
     */
    @Override
    public void onCompositeTapped(Appointment appointment) {
        DebugLogger.getInstance().log("tappedEcheckinButtonWithCompositeAppointment should never get called in EcheckinSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
