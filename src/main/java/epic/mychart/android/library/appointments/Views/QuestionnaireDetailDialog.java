/*
 * Shows the questionnaire rows of a composite appointment and reports the CSN and organization of
 * the row the patient picks. bindAppointment subscribes to the view model's selection event and to
 * its state, then binds the appointment. Each state change rebuilds the row views and pairs each
 * one with the CSN of the appointment at the same position. Each selection event highlights the
 * row with the matching CSN before the request is passed to the listener.
 */
package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentSectionViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireListViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireSelectionDialogViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the patient pick which component of a composite appointment to answer questionnaires for.
 */
public class QuestionnaireDetailDialog extends BaseSelectionDialog {
    private final QuestionnaireSelectionDialogViewModel viewModel = new QuestionnaireSelectionDialogViewModel();
    private QuestionnaireListener listener;

    /**
     * Receives a CSN rather than an appointment, along with the request's organization.
     */
    public interface QuestionnaireListener extends SelectionDialogListener {
        void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo);
    }

    /**
     * Only the appointment is stored in the arguments; the listener must be set again on a
     * recreated dialog, and the handlers skip it while it is null.
     */
    public static QuestionnaireDetailDialog newInstance(Appointment appointment, QuestionnaireListener listener) {
        QuestionnaireDetailDialog dialog = new QuestionnaireDetailDialog();
        dialog.setAppointment(appointment);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(QuestionnaireListener listener) {
        this.listener = listener;
        setDialogListener(listener);
    }

    @Override
    protected void bindAppointment(@NonNull final Appointment appointment) {
        viewModel.questionnaireSelected.subscribe(this, new IPEEventInfoListener<QuestionnaireDetailDialog, AppointmentDetailViewModel.OrganizationRequest>() {
            @Override
            public void onEvent(QuestionnaireDetailDialog sender, AppointmentDetailViewModel.OrganizationRequest request) {
                // A null request is ignored, so neither the highlight nor the listener changes.
                if (request == null) {
                    return;
                }
                // The request already carries a CSN, so the row is chosen with selectCsn; a CSN
                // that matches no row leaves every row unhighlighted.
                sender.selectCsn(request.csn);
                if (sender.listener != null) {
                    sender.listener.onQuestionnaireSelected(request.csn, request.organization);
                }
            }
        });
        viewModel.state.subscribe(this, new IPEChangeEventListener<QuestionnaireDetailDialog, AppointmentSectionViewModel.SectionState<QuestionnaireItemViewModel>>() {
            @Override
            public void onChange(QuestionnaireDetailDialog sender, AppointmentSectionViewModel.SectionState<QuestionnaireItemViewModel> oldValue,
                                 AppointmentSectionViewModel.SectionState<QuestionnaireItemViewModel> newValue) {
                // The appointment rows come first, in the order fromComposite returns them; the
                // surgical case rows after them have no CSN of their own.
                List<Appointment> rowAppointments = QuestionnaireListViewModel.QuestionnaireAppointments.fromComposite(appointment).getAppointments();
                List<QuestionnaireDetailView> rowViews = new ArrayList<>();
                List<String> rowCsns = new ArrayList<>();
                List<QuestionnaireItemViewModel> rows = newValue == null ? new ArrayList<QuestionnaireItemViewModel>() : newValue.getRows();
                for (int i = 0; i < rows.size(); i++) {
                    QuestionnaireDetailView rowView = new QuestionnaireDetailView(sender.getContext());
                    rowView.setViewModel(rows.get(i));
                    rowViews.add(rowView);
                    // With two appointments and one surgical case row, the CSNs are [first,
                    // second, null]; a null entry never equals the selected CSN, so that row is
                    // never highlighted.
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
