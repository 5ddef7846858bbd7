/*
 * Models a questionnaire reminder alert whose text carries the alert count and whose intent opens
 * the questionnaires component for the alert's patient. The wording switches to a proxy variant
 * with the patient's nickname, and springboard visibility depends on mobile-optimized web being
 * enabled.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

/**
 * The class for Questionnaire Reminders alerts.
 */
public class QuestionnaireRemindersAlert extends BaseAlert implements IWPQuestionnaireRemindersAlert {
    public QuestionnaireRemindersAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // Example: count 3 with proxy access gives wp_alert_questionnaire_pt with quantity 3 and
        // arguments nickname, 3; without proxy, wp_alert_questionnaire with quantity 3 and
        // argument 3.
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire_pt, count, getPatientAccess().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire, count, count);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // A patient context is looked up for the current session server and user plus this alert's
        // patient access, and passed to the QUESTIONNAIRES feature to build the intent.
        return SpringboardFeature.QUESTIONNAIRES.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatientAccess()));
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_questionnaires;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.QUESTIONNAIRES.getBitmap();
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    protected boolean isSpringboardHidden() {
        // Hidden exactly when WebLoginHelper.isMobileOptimizedWebEnabled returns false.
        return !WebLoginHelper.isMobileOptimizedWebEnabled();
    }
}
