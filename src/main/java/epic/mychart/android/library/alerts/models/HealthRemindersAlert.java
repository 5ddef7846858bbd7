/*
 * Models a health reminders alert, holding the reminder name from the alert data. Its row text is
 * one of four plural strings, chosen by whether a name is present and whether the patient access
 * is a proxy. The shared count both chooses the plural form and fills in the number. Tapping
 * prefers the To-Do component when it is found and grants access for this patient, and otherwise
 * falls back to the health advisories screen.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model for the Health Reminders alert type.
 */
public class HealthRemindersAlert extends BaseAlert implements IWPHealthRemindersAlert {

    private String healthReminderName;

    public HealthRemindersAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        healthReminderName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NAME);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_healthadvisories;
    }

    @Override
    public String getHealthReminderName() {
        return healthReminderName;
    }

    @Override
    public String getDisplayString(Context context) {
        // The count serves twice in each call below: as the quantity that picks the plural form
        // and as the last format argument.
        int count = getCount();
        if (!StringUtils.isNullOrEmpty(getHealthReminderName()))  {
            // The alert has the Health Reminder Name, and we show that in the row.
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt, count, getPatientAccess().getNickname(), getHealthReminderName(), count);
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory, count, getHealthReminderName(), count);
            }
        } else {
            // Without a name, only the count is shown.
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt_2010, count, getPatientAccess().getNickname(), count);
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_2010, count, count);
            }
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // The null check covers a lookup that finds no To-Do component; in that case access stays
        // null and the fallback screen is used.
        IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);

        ComponentAccessResult todoAccess;
        if (componentAPI != null) {
             // Access is requested for a patient context built from the session's server, the
             // session's user and the patient access at this alert's patient index.
             todoAccess = componentAPI.getToDoAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(),
                     Session.getUser(),
                    Session.getPatientAccess(getPatientIndex())));
        } else {
            todoAccess = null;
        }

        // Only ACCESS_ALLOWED leads to the To-Do component, with a newly built context for the
        // same patient. Any other result, including null, opens the health advisories screen with
        // this alert.
        return todoAccess == ComponentAccessResult.ACCESS_ALLOWED ?
                 SpringboardFeature.TODO.getComponentIntent(context,
                                 ContextProvider.getInstance().getPatientContext(Session.getServer(),
                                                                           Session.getUser(),
                                                                           Session.getPatientAccess(getPatientIndex())))
                : HealthAdvisoriesActivity.createIntent(context, this);
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.HEALTH_REMINDERS_LIST.getBitmap();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
