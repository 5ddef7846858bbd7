/*
 * Builds one row with an answer-questionnaires button for an appointment or a surgical case. On
 * selection it hands the listener either a questionnaire csn with its organization or, failing
 * that, the whole appointment. The constructors decide which by what they store in csn and
 * appointment, and onSelected only reads those fields.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

public class QuestionnaireItemViewModel extends ActionButtonViewModel {

    public interface QuestionnaireItemListener {
        void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo);
        void onAppointmentSelected(Appointment appointment);
    }

    /**
     * Stored only for a composite appointment; stays null for other appointments and for surgical
     * cases.
     */
    private Appointment appointment;
    private String csn;
    private OrganizationInfo organizationInfo;
    private QuestionnaireItemListener listener;

    /**
     * With shouldShowAppLabel the row shows only the visit type; otherwise it shows the fixed
     * title and detail message.
     */
    public QuestionnaireItemViewModel(Appointment appointment, QuestionnaireItemListener listener, boolean shouldShowAppLabel ) {
        this.listener = listener;

        addAnswerButton();

        if(shouldShowAppLabel) {
            setPrimaryText(appointment.getVisitType());
        } else {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_questionnaires_details_message));
        }

        if(appointment.hasComponentAppointments()) {
            this.appointment = appointment;

            QuestionnaireListViewModel.QuestionnaireAppointments questionnaireAppointments = QuestionnaireListViewModel.QuestionnaireAppointments.fromComposite(appointment);

            // A csn is stored only when exactly one component still needs questionnaires, e.g. 1
            // of 3 components. With 2 or more it stays null, and selection opens the composite
            // appointment instead. The organization comes from the composite, not the component.
            if(questionnaireAppointments.getAppointments().size() == 1) {
                csn = questionnaireAppointments.getAppointments().get(0).getCsn();
                organizationInfo = appointment.getOrgInfo();
            }
        } else {
            csn = appointment.getCsn();
            organizationInfo = appointment.getOrgInfo();
        }
    }

    public QuestionnaireItemViewModel(final SurgicalCase surgicalCase, QuestionnaireItemListener listener) {
        this.listener = listener;

        addAnswerButton();
        setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));

        final Date surgicalCaseDate = surgicalCase.getDate();

        if (surgicalCaseDate != null) {
            // The date is formatted only when the text is read with a Context, as a long date
            // without the year; with no date, no secondary text is set.
            setSecondaryText(new TextProvider.StringText((new TextProvider.StringText.StringSource() {
                                                              @Override
                                                              public String getText(Context context) {
                                                                  String dateStr = DateUtil.formatStyled(context, surgicalCaseDate, DateUtil.DateStyle.LONG_WITHOUT_YEAR);
                                                                  return context.getString(R.string.wp_appointment_surgical_questionnaire_details, dateStr);
                                                              }
                                                          })
            ));
        }
        // Surgical rows never set organizationInfo, so it is passed on as null.
        csn = surgicalCase.getCsn();
    }

    private void addAnswerButton() {
        setInfo(new epic.mychart.android.library.shared.picker.IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_answer_questionnaires_button_title), R.drawable.wp_icon_questionnaire));
    }

    public void onSelected() {

        if(this.listener == null) {
            return;
        }

        // An empty csn falls through to the appointment, which is set only for composites; a
        // non-composite or surgical case with no csn does nothing.
        if(!StringUtils.isNullOrEmpty(csn)) {
            listener.onQuestionnaireSelected(csn, organizationInfo);
        } else if(appointment != null) {
            listener.onAppointmentSelected(appointment);
        }
    }
}
