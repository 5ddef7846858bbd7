/*
 * Shows one selectable row per copay item of a composite appointment and reports which component
 * the patient picked and the payment mode chosen. bindAppointment, which the base dialog runs once
 * its views exist, subscribes to the view model's selection events and state, then binds the
 * appointment. Each new state rebuilds every row view and pairs each with a component CSN by
 * position. Each selection event highlights that component's row before the listener is told.
 */
package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentSectionViewModel;
import epic.mychart.android.library.appointments.viewmodels.CopaySelectionDialogViewModel;
import epic.mychart.android.library.appointments.viewmodels.CopaySelectionItemViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the patient pick which component of a composite appointment to pay the copay for.
 */
public class CopayDetailDialog extends BaseSelectionDialog {
    /**
     * Created with the dialog, so each instance has its own view model, which bindAppointment
     * binds again whenever the view is rebuilt.
     */
    private final CopaySelectionDialogViewModel viewModel = new CopaySelectionDialogViewModel();
    private CopayDetailListener listener;

    public interface CopayDetailListener extends SelectionDialogListener {
        void onRowSelected(Appointment appointment, CopaySelectionItemViewModel.PaymentMode paymentMethod);
    }

    /**
     * The appointment is stored in the fragment arguments, but the listener lives only in fields,
     * so a recreated dialog has none until setListener is called again; the handlers' null checks
     * allow for that.
     */
    public static CopayDetailDialog newInstance(Appointment appointment, CopayDetailListener listener) {
        CopayDetailDialog dialog = new CopayDetailDialog();
        dialog.setAppointment(appointment);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Keeps the listener in two places: here for row selections, and in the base dialog for the
     * dismiss notice.
     */
    public void setListener(CopayDetailListener listener) {
        this.listener = listener;
        setDialogListener(listener);
    }

    @Override
    protected void bindAppointment(@NonNull final Appointment appointment) {
        viewModel.selectionEvents.subscribe(this, new IPEEventInfoListener<CopayDetailDialog, AppointmentDetailViewModel.AppointmentActionInfo>() {
            @Override
            public void onEvent(CopayDetailDialog sender, AppointmentDetailViewModel.AppointmentActionInfo info) {
                // A null payload is ignored, leaving the highlight and the listener untouched.
                if (info == null) {
                    return;
                }
                sender.selectAppointment(info.appointment);
                if (sender.listener != null) {
                    sender.listener.onRowSelected(info.appointment, info.action);
                }
            }
        });
        viewModel.state.subscribe(this, new IPEChangeEventListener<CopayDetailDialog, AppointmentSectionViewModel.SectionState<CopaySelectionItemViewModel>>() {
            @Override
            public void onChange(CopayDetailDialog sender, AppointmentSectionViewModel.SectionState<CopaySelectionItemViewModel> oldValue,
                                 AppointmentSectionViewModel.SectionState<CopaySelectionItemViewModel> newValue) {
                // The rows follow the order of the copay summary's appointments.
                List<Appointment> rowAppointments = new CopaySelectionItemViewModel.CopaySummary(appointment).getAppointments();
                // Rows and appointments are paired by index: with three rows but two summary
                // appointments, the third row gets a null CSN and can never be shown as selected.
                List<CopayDetailView> rowViews = new ArrayList<>();
                List<String> rowCsns = new ArrayList<>();
                List<CopaySelectionItemViewModel> rows = newValue == null ? new ArrayList<CopaySelectionItemViewModel>() : newValue.getRows();
                for (int i = 0; i < rows.size(); i++) {
                    CopayDetailView rowView = new CopayDetailView(sender.getContext());
                    rowView.setCopayDetailViewModel(rows.get(i));
                    rowViews.add(rowView);
                    rowCsns.add(i < rowAppointments.size() ? rowAppointments.get(i).getCsn() : null);
                }
                sender.showSection(newValue, rowViews, rowCsns);
            }
        });
        // The subscriptions come first, so a state the view model publishes while binding already
        // has a handler.
        viewModel.bind(appointment);
    }
}
