/*
 * Turns an AutoWaitListAppointment into the display values of a wait list offer. The constructor
 * picks a title by whether the offer concerns an already scheduled appointment and prepares the
 * date, visit type, provider and department text. Getters resolve that text against a Context. The
 * time text is recomputed from the appointment on each call.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.TimeZone;

public class AutoWaitListOfferItem {

    private AutoWaitListAppointment appointment;
    private TextProvider titleText;
    private DateViewModel dateTime;
    private TextProvider visitTypeText;
    private TextProvider providerText;
    private TextProvider departmentText;

    public AutoWaitListOfferItem(AutoWaitListAppointment appointment, boolean isExistingAppointment) {
        this.appointment = appointment;

        // One title is used when the offer concerns an existing scheduled appointment, and the
        // other when it concerns a new one.
        int titleResourceId = isExistingAppointment ?
                R.string.wp_wait_list_offer_scheduled_appointment_title :
                R.string.wp_wait_list_offer_new_appointment_title;
        titleText = new TextProvider.ResourceText(titleResourceId);

        Date dateTime = appointment.getDateTime();
        TimeZone timeZone = appointment.getTimeZone();
        // A null date leaves dateTime null, and getTimeText then also returns null.
        if (dateTime != null) {
            this.dateTime = new DateViewModel(dateTime, timeZone);
        }

        visitTypeText = new TextProvider.PlainText(appointment.getVisitTypeName());

        // The department comes only from the first provider, so with no provider both providerText
        // and departmentText stay null.
        Provider provider = appointment.getFirstProvider();
        if (provider != null) {
            providerText = new TextProvider.PlainText(provider.getName());
            Department department = provider.getDepartment();
            if (department != null) {
                departmentText = new TextProvider.PlainText(department.getName());
            }
        }
    }

    public String getTitleText(Context context) {
        return titleText == null ? null : titleText.getText(context);
    }

    public DateViewModel getDateTime() {
        return dateTime;
    }

    public String getTimeText(Context context) {
        Date dateTime = appointment.getDateTime();
        // Formats only the time of day, in the appointment's own time zone.
        return dateTime == null ? null : DateUtil.formatWithStyle(context, dateTime, DateUtil.DateStyle.TIME, appointment.getTimeZone());
    }

    public String getVisitTypeText(Context context) {
        return visitTypeText == null ? null : visitTypeText.getText(context);
    }

    public String getProviderText(Context context) {
        return providerText == null ? null : providerText.getText(context);
    }

    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getText(context);
    }
}
