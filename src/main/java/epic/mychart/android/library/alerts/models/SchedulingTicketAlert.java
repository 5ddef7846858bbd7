package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

/**
 * Springboard alert for scheduling tickets.
 */
public class SchedulingTicketAlert extends BaseAlert implements IWPSchedulingTicketAlert {
    ///
    /// Constructor
    ///

    public SchedulingTicketAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }

    ///
    /// Public Methods
    ///

    /**
     * The string that should be displayed alongside the alert icon.
     */
    @Override
    public String getDisplayString(Context context)
    {
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getString(R.string.wp_alert_schedulingticket_pt, getPatientAccess().getNickname());
        } else {
            return context.getString(R.string.wp_alert_schedulingticket);
        }
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        // With the TICKET_SCHEDULING feature the factory intent is used; without it, a bare intent
        // opens the same activity.
        if(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.TICKET_SCHEDULING))
        {
            return WebSchedulingActivity.createIntent(context);
        }
        else
        {
            return new Intent(context, WebSchedulingActivity.class);
        }
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.SCHEDULE_APPOINTMENT.getBitmap();
    }

    private boolean isSchedulingEnabled()
    {
        // Shown only when mobile-optimised web is on, "MOBSCHED" is absent and "TKTSCHED" is
        // present for this patient's index.
        return (WebLoginHelper.isMobileOptimizedWebEnabled() && !Session.hasFlagForIndex("MOBSCHED", getPatientIndex()) && Session.hasFlagForIndex("TKTSCHED", getPatientIndex()));
    }

    @Override
    protected boolean isSpringboardHidden()
    {
        return !isSchedulingEnabled();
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
        // Not clickable even though getActivityIntent returns an intent.
        return false;
    }
}
