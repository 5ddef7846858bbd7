package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Springboard alert for ready prescription refills.
 */
public class RxRefillReadyAlert extends BaseAlert implements IWPRxRefillsReadyAlert {
    ///
    /// Constructor
    ///

    public RxRefillReadyAlert(DummyAlert dummyAlert)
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
        if (CurrencyFormatter.isProxy(getPatientAccess()))
        {
            // Uses a fixed string, not a plural, so the count never changes the text.
            return context.getString(R.string.wp_alert_rxrrefill_pt, getPatientAccess().getNickname());
        }
        return context.getString(R.string.wp_alert_rxrefill);
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        Intent newIntent = null;
        int count = getCount();
        // A single refill opens the detail screen; otherwise, or when no intent is produced, the
        // medication list opens.
        if(count == 1)
        {
            newIntent = MedicationBodyActivity.createIntent(context, null, getPatientIndex());
        }
        if(newIntent == null)
        {
            newIntent = MedicationsActivity.createIntent(context, this);
        }
        return newIntent;
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_medications;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.MEDICATIONS_LIST.getBitmap();
    }

    @Override
    protected boolean isSpringboardHidden()
    {
        // Hidden when medications are only offered through the web app.
        return Session.isMedicationsWebAppOnly();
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
