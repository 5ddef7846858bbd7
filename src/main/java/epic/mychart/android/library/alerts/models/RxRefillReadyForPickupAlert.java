package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyForPickupAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Springboard alert for prescription refills ready for pickup.
 */
public class RxRefillReadyForPickupAlert extends BaseAlert implements IWPRxRefillsReadyForPickupAlert {
    ///
    /// Constructor
    ///

    public RxRefillReadyForPickupAlert(DummyAlert dummyAlert)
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

        if (CurrencyFormatter.isProxy(getPatientAccess()))
        {
            // count picks the plural form and is also the format argument after the nickname.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup_pt, count, getPatientAccess().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup, count, count);
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        Intent newIntent = null;
        int count = getCount();
        // One refill opens the detail screen; any other count, or a null detail intent, falls back
        // to the medication list.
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
