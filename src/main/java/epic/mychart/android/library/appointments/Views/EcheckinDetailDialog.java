/*
 * Shows a row for each check-in-eligible component of a composite appointment and sends the
 * patient's choice to one of two listener callbacks. bindAppointment subscribes to three view
 * model events and to the state, then binds the appointment. The check-in and in-progress events
 * share one handler that starts or continues online check-in. The completed event leads to the
 * post check-in page. Every handler first highlights the chosen component's row, and each state
 * change rebuilds all row views and pairs them with component CSNs by position.
 */
package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentCheckInPresenter;
import epic.mychart.android.library.appointments.viewmodels.AppointmentSectionViewModel;
import epic.mychart.android.library.appointments.viewmodels.CompositeAppointmentViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the patient pick which component of a composite appointment to check in for online, or
 * whose finished check-in to review.
 */
public class EcheckinDetailDialog extends BaseSelectionDialog {
    private final CompositeAppointmentViewModel viewModel = new CompositeAppointmentViewModel();
    private EcheckinListener listener;

    public interface EcheckinListener extends SelectionDialogListener {
        /**
         * Online check-in is started or continued for the appointment.
         */
        void onAppointmentSelected(Appointment appointment);

        /**
         * The appointment's check-in is complete; its post check-in page is shown.
         */
        void onCheckinSelected(Appointment appointment);
    }

    public static EcheckinDetailDialog newInstance(Appointment appointment, EcheckinListener listener) {
        EcheckinDetailDialog dialog = new EcheckinDetailDialog();
        dialog.setAppointment(appointment);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(EcheckinListener listener) {
        this.listener = listener;
        setDialogListener(listener);
    }

    @Override
    protected void bindAppointment(@NonNull final Appointment appointment) {
        // One handler serves both the check-in and in-progress events, so the listener cannot tell
        // starting from continuing; both call onAppointmentSelected.
        IPEEventInfoListener<EcheckinDetailDialog, Appointment> checkInListener = new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinDetailDialog sender, Appointment selected) {
                // A null appointment is ignored; otherwise selectAppointment highlights its row by
                // CSN before the listener is called.
                if (selected == null) {
                    return;
                }
                sender.selectAppointment(selected);
                if (sender.listener != null) {
                    sender.listener.onAppointmentSelected(selected);
                }
            }
        };
        viewModel.checkInEvent.subscribe(this, checkInListener);
        viewModel.inProgressEvent.subscribe(this, checkInListener);
        viewModel.completedEvent.subscribe(this, new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinDetailDialog sender, Appointment selected) {
                if (selected == null) {
                    return;
                }
                sender.selectAppointment(selected);
                if (sender.listener != null) {
                    sender.listener.onCheckinSelected(selected);
                }
            }
        });
        viewModel.state.subscribe(this, new IPEChangeEventListener<EcheckinDetailDialog, AppointmentSectionViewModel.SectionState<AppointmentCheckInPresenter>>() {
            @Override
            public void onChange(EcheckinDetailDialog sender, AppointmentSectionViewModel.SectionState<AppointmentCheckInPresenter> oldValue,
                                 AppointmentSectionViewModel.SectionState<AppointmentCheckInPresenter> newValue) {
                // The rows follow the eligible components, in the order the view model adds them.
                List<String> componentCsns = new ArrayList<>();
                // Only eligible components add a CSN, which keeps the list in step with the rows:
                // with components A (eligible), B (not) and C (eligible) the list is [A, C], so
                // row 0 maps to A and row 1 to C.
                for (Appointment component : appointment.getComponentAppointments()) {
                    if (AppointmentCheckInPresenter.isEligible(component)) {
                        componentCsns.add(component.getCsn());
                    }
                }
                List<EcheckinDetailView> rowViews = new ArrayList<>();
                // A null state yields no rows and a null title and subtitle, and showSection still
                // clears the row container.
                List<AppointmentCheckInPresenter> rows = newValue == null ? new ArrayList<AppointmentCheckInPresenter>() : newValue.getRows();
                for (AppointmentCheckInPresenter row : rows) {
                    EcheckinDetailView rowView = new EcheckinDetailView(sender.getContext());
                    rowView.setViewModel(row);
                    rowViews.add(rowView);
                }
                // The whole CSN list is passed; showSection reads only as many entries as there
                // are rows, and any row past the list's end gets a null CSN.
                sender.showSection(newValue, rowViews, componentCsns);
            }
        });
        // The subscriptions come first, so a state or event the view model publishes while binding
        // already has a handler.
        viewModel.bind(appointment);
    }
}
