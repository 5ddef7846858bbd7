/*
 * Builds the dialog section that splits a composite appointment into one questionnaire row per
 * qualifying component plus one per surgical case. A row selection becomes a questionnaireSelected
 * event carrying the csn and organization. bind fills the section state inherited from
 * AppointmentSectionViewModel, and the rows call back into this object as their listener.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to view model/model to split the questionnaire appointment components
 * into a selection of individual questionnaires.
 */

public class QuestionnaireSelectionDialogViewModel extends AppointmentSectionViewModel<QuestionnaireItemViewModel> implements QuestionnaireItemViewModel.QuestionnaireItemListener {
    /**
     * Fired once per selection with an OrganizationRequest built from the row's csn and
     * organization.
     */
    public final PEEventInfoObservable<AppointmentDetailViewModel.OrganizationRequest> questionnaireSelected = new PEEventInfoObservable<>();

    // Constructor not needed, will be binding
    public QuestionnaireSelectionDialogViewModel(){}

    @Override
    public void bind(Appointment appointment) {
        // Return early if not supposed to be composite
        if (!appointment.hasComponentAppointments()) {
            // A non-composite appointment leaves the previous section state unchanged.
            return;
        }

        SectionState<QuestionnaireItemViewModel> state = new SectionState<>();
        state.setCollapsed(false);

        QuestionnaireListViewModel.QuestionnaireAppointments questionnaireAppointments = QuestionnaireListViewModel.QuestionnaireAppointments.fromComposite(appointment);

        List<QuestionnaireItemViewModel> rows = new ArrayList<>();

        // Each component becomes its own row labelled with its visit type, so a non-composite
        // component's row holds that component's own csn and organization.
        for (Appointment compAppointment : questionnaireAppointments.getAppointments()) {
            QuestionnaireItemViewModel rowVm = new QuestionnaireItemViewModel(compAppointment, this, true);
            rows.add(rowVm);
        }

        for (SurgicalCase surgicalCase : questionnaireAppointments.getSurgicalCases()) {
            QuestionnaireItemViewModel rowVm = new QuestionnaireItemViewModel(surgicalCase, this);
            rows.add(rowVm);
        }

        state.setRows(rows);
        state.setTitle(new TextProvider.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));
        state.setSubtitle(new TextProvider.ResourceText(R.string.wp_future_appointment_questionnaires_details_message));

        // The expanded section is published as a new state object in a single setValue.
        super.state.setValue(state);
    }

    @Override
    public void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo) {
        questionnaireSelected.fireEvent(new AppointmentDetailViewModel.OrganizationRequest(csn, orgInfo));
    }

    /**
     * Only logs; questionnaireSelected is not fired.
     */
    @Override
    public void onAppointmentSelected(Appointment appointment) {
        // Not expected here: a component appointment should not itself be composite
        DebugLogger.getInstance().log("openQuestionnaireSelectionForCompositeAppointment should never get called in QuestionnaireSelectionDialogViewModel. " +
                "We may have a panel appointment containing another panel appointment.");
    }
}
