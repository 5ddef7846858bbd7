package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * ToDo Change Task alerts
 */
public class ToDoChangeTaskAlert extends BaseAlert implements IWPToDoChangeTaskAlert
{
    ///
    /// Constructor
    ///

    public ToDoChangeTaskAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_todo_changes;
    }

    ///
    /// Public Methods
    ///

    /**
     * The string that should be displayed alongside the alert icon.
     * 
     * @return The String for displaying alongside the icon.
     */
    @Override
    public String getDisplayString(Context context)
    {
        // The task change count is the alert count, and it picks the plural form and fills the
        // number.
        int taskChangeCount = getTaskChangeCount();

        if (CurrencyFormatter.isProxy(getPatientAccess()))
        {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_proxy, taskChangeCount, getPatientAccess().getNickname(), taskChangeCount);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_pt, taskChangeCount, taskChangeCount);
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us
     * to.
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        // Builds the patient context from the current session for this alert's patient index.
        PatientContext pContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(getPatientIndex()));
        IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);

        return (componentAPI != null ? ComponentActivity.makeIntent(context, componentAPI.getToDoFragmentWithFilter(pContext, true)) : null);
    }

    @Override
    public int getTaskChangeCount()
    {
        return getCount();
    }

    @Override
    public Bitmap getBitmap() {
        // No bitmap; getIconResId supplies the icon instead.
        return null;
    }

    @Override
    protected boolean isSpringboardHidden()
    {
        return false;
    }

    @Override
    public boolean isRemovable()
    {
        return false;
    }

    /**
     * Returns whether this Alert will be a clickable item on the screen.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
