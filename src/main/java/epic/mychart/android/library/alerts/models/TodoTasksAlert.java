/*
 * Models a To-Do tasks alert that reads no extra alert data and relies on the shared count for its
 * text. The row text is a plural string whose form and number both come from the count, with the
 * patient's nickname added when the patient access is a proxy. Tapping opens the To-Do component
 * for a patient context built from the session's server, the session's user and the patient access
 * at this alert's patient index. The alert is always shown on the springboard but has no bitmap.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model for To-Do Tasks alert type.
 */
public class TodoTasksAlert extends BaseAlert implements IWPTodoTasksAlert {

    public TodoTasksAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_todo;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources()
                    .getQuantityString(R.plurals.wp_alert_todo_proxy, count, getPatientAccess().getNickname(), count);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_pt, count, count);
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return SpringboardFeature.TODO.getComponentIntent(context,
                ContextProvider.getInstance().getPatientContext(Session.getServer(),
                        Session.getUser(),
                        Session.getPatientAccess(getPatientIndex())));
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
