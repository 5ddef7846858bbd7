/*
 * Works out which appointments and surgical cases still have unfilled questionnaires and exposes
 * them as a list of questionnaire rows. QuestionnaireAppointments does the collecting for a single
 * or composite appointment, and hasQuestionnaires adds check-in, feature and web gates on top of
 * it. bind calls hasQuestionnaires and then builds the rows. Row selections come back through
 * QuestionnaireItemListener and are forwarded unchanged to the QuestionnaireListListener set by
 * setListener, or dropped when none is set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * View model holding the questionnaire rows of an appointment.
 */
public class QuestionnaireListViewModel implements FutureDetailItemViewModel, QuestionnaireItemViewModel.QuestionnaireItemListener {

    /**
     * A helper class for aggregating questionnaires and surgical cases for an appointment or a composite appointment
     */
    public static class QuestionnaireAppointments {
        /**
         * Filled only by the factory methods; each appointment or case is added at most once per
         * build.
         */
        private List<Appointment> appointments = new ArrayList<>();
        private List<SurgicalCase> surgicalCases = new ArrayList<>();

        /**
         * Create the questionnaire appointments for a given appointment
         *
         * @param appointment the appointment
         */
        public static QuestionnaireAppointments fromAppointment(Appointment appointment) {
            // Dispatches on whether the appointment has component appointments.
            if(appointment.hasComponentAppointments()) {
                return fromComposite(appointment);
            } else {
                return fromSingle(appointment);
            }
        }

        /**
         * Create the questionnaire appointments from a composite appointment
         *
         * @param appointment the appointment
         */
        public static QuestionnaireAppointments fromComposite(Appointment appointment) {
            QuestionnaireAppointments questionnaireInfo = new QuestionnaireAppointments();

            for(Appointment appt : appointment.getComponentAppointments()) {
                // The skip also drops that component's surgical cases, since the loop moves on
                // before reaching them.
                if(AppointmentDisplayUtil.isCheckInEnabled(appt) && appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed && !AppointmentDisplayUtil.hasValidCheckInSteps(appt)) {
                    continue; // skip appointments with an incomplete check-in that has no valid steps
                }

                boolean hasUnfilled = false;

                // A component counts if any regular questionnaire or, failing that, any history
                // questionnaire is unfilled; the second loop runs only when the first found none.
                for(Questionnaire questionnaire : appt.getQuestionnaires()) {
                    if(!questionnaire.isBeenFilled()) {
                        hasUnfilled = true;
                        break;
                    }
                }

                if(!hasUnfilled) {
                    for(HistoryQuestionnaire historyQuestionnaire : appt.getHistoryQuestionnaires()) {
                        if(!historyQuestionnaire.isBeenFilled()) {
                            hasUnfilled = true;
                            break;
                        }
                    }
                }

                if(hasUnfilled) {
                    questionnaireInfo.appointments.add(appt);
                }

                // Each surgical case is added once when at least one of its questionnaires is
                // unfilled; cases are not checked for history questionnaires.
                for (SurgicalCase surgicalCase : appt.getSurgicalCases()) {
                    for (Questionnaire questionnaire : surgicalCase.getQuestionnaires()) {
                        if (!questionnaire.isBeenFilled()) {
                            questionnaireInfo.surgicalCases.add(surgicalCase);
                            break;
                        }
                    }
                }
            }

            return questionnaireInfo;
        }

        /**
         * Create the questionnaire appointments from a simple (non-composite) appointment
         *
         * @param appointment the appointment
         */
        public static QuestionnaireAppointments fromSingle(Appointment appointment) {
            QuestionnaireAppointments questionnaireInfo = new QuestionnaireAppointments();

            // Unlike fromComposite, there is no check-in filter here. The flag keeps the
            // appointment from being added twice when both kinds of questionnaire are unfilled.
            boolean hasUnfilled = false;

            for (Questionnaire questionnaire : appointment.getQuestionnaires()) {
                if (!questionnaire.isBeenFilled()) {
                    hasUnfilled = true;
                    questionnaireInfo.appointments.add(appointment);
                    break;
                }
            }

            if (!hasUnfilled) {
                for (HistoryQuestionnaire historyQuestionnaire : appointment.getHistoryQuestionnaires()) {
                    if (!historyQuestionnaire.isBeenFilled()) {
                        questionnaireInfo.appointments.add(appointment);
                        break;
                    }
                }
            }

            for (SurgicalCase surgicalCase : appointment.getSurgicalCases()) {
                for (Questionnaire questionnaire : surgicalCase.getQuestionnaires()) {
                    if (!questionnaire.isBeenFilled()) {
                        questionnaireInfo.surgicalCases.add(surgicalCase);
                        break;
                    }
                }
            }

            return questionnaireInfo;
        }

        /**
         * Get the list of appointments
         * @return the list of appointments
         */
        public List<Appointment> getAppointments() {
            return appointments;
        }

        /**
         * Get the list of surgical cases
         * @return the list of surgical cases
         */
        public List<SurgicalCase> getSurgicalCases() {
            return surgicalCases;
        }
    }

    /**
     * Starts as an empty list; bind always publishes a new list rather than changing the current
     * one.
     */
    public final PEChangeObservable<ArrayList<QuestionnaireItemViewModel>> questionnaireItems = new PEChangeObservable<>(new ArrayList<>());

    private QuestionnaireListListener listener;

    @Override
    public void setListener(Object listener) {
        if(listener instanceof QuestionnaireListListener) {
            this.listener =(QuestionnaireListListener) listener;
        }
    }

    @Override
    public void bind(AppointmentHolder holder) {
        // Failing the gate publishes an empty list, so rows from a previous bind do not linger.
        if(!hasQuestionnaires(holder)) {
            questionnaireItems.setValue(new ArrayList<QuestionnaireItemViewModel>());
            return;
        }

        Appointment appointment = holder.appointment;
        QuestionnaireAppointments questionnaireAppointments = QuestionnaireAppointments.fromAppointment(appointment);

        ArrayList<QuestionnaireItemViewModel> questionnaireItemViewModels = new ArrayList<>();

        // All qualifying appointments collapse into one row for the whole appointment. For
        // example, a composite with 2 qualifying components and 1 case gives 2 rows: an
        // appointment row with no csn, which selects the composite, and a case row.
        if(questionnaireAppointments.getAppointments().size() > 0) {
            questionnaireItemViewModels.add(new QuestionnaireItemViewModel(appointment, this, false));
        }
        for (SurgicalCase surgicalCase : questionnaireAppointments.getSurgicalCases()) {
            questionnaireItemViewModels.add(new QuestionnaireItemViewModel(surgicalCase, this));
        }

        questionnaireItems.setValue(questionnaireItemViewModels);
    }

    public static boolean hasQuestionnaires(AppointmentHolder holder) {
        Appointment appointment = holder.appointment;
        // Only non-composite appointments are checked here: an incomplete check-in that is
        // possible but has no valid steps hides questionnaires. Composites get a similar filter
        // per component in fromComposite.
        if(!appointment.hasComponentAppointments() && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed && AppointmentDisplayUtil.canCheckIn(appointment)) {
            if(!AppointmentDisplayUtil.hasValidCheckInSteps(appointment)) {
                return false;
            }
        }

        // External orgs show questionnaires only when the MO_HAPPYTOGETHER feature is on.
        if(appointment.isExternalOrg() && !Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_HAPPYTOGETHER)) {
            return false;
        }

        // Without mobile-optimized web, no rows are shown at all, whatever the questionnaires.
        if(!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            return false;
        }

        // bind builds the same aggregation again; either non-empty list is enough here.
        QuestionnaireAppointments qaInfo = QuestionnaireAppointments.fromAppointment(appointment);
        return qaInfo.getAppointments().size() > 0 || qaInfo.getSurgicalCases().size() > 0;
    }

    @Override
    public void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo) {
        // Forwarded unchanged; with no listener the selection is dropped.
        if(listener != null) {
            listener.onQuestionnaireSelected(csn, orgInfo);
        }
    }

    @Override
    public void onAppointmentSelected(Appointment appointment) {
        if(listener != null) {
            listener.onAppointmentSelected(appointment);
        }
    }

    public interface QuestionnaireListListener {
        void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo);
        void onAppointmentSelected(Appointment appointment);
    }
}
