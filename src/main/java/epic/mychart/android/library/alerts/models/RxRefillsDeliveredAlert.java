package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Springboard alert for delivered prescription refills.
 */
public class RxRefillsDeliveredAlert extends BaseAlert implements IWPRxRefillsDeliveredAlert {
    ///
    /// Constructor
    ///

    public RxRefillsDeliveredAlert(DummyAlert dummyAlert)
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
        int count = getCount();

        // Proxy patients get the variant that names the patient by nickname.
        if (CurrencyFormatter.isProxy(getPatientAccess()))
        {
            // count is passed twice: once to choose the plural form, once as a format argument
            // after the nickname.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered_pt, count, getPatientAccess().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered, count, count);
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        Intent newIntent = null;
        int count = getCount();
        // A single refill opens that medication's detail screen; otherwise, or if no intent comes
        // back, the medication list opens.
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
