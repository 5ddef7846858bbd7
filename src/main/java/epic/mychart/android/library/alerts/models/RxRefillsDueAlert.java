/*
 * Turns a parsed refill-due alert into springboard text and a tap target. The constructor copies
 * the day count, prescription name and key out of the DummyAlert's AlertInfo. getDisplayString
 * combines those with the inherited count and the proxy check on the patient's access to fill one
 * of four branding templates. Tapping always opens the medications screen with the "medrefill"
 * argument. The alert is hidden when medications are web-app only or when the count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Springboard alert for prescription refills that are due.
 */
public class RxRefillsDueAlert extends BaseAlert implements IWPRxRefillsDueAlert {
    ///
    /// Members
    ///

    private Integer numberOfDays;
    private String rxName;
    private String key;

    ///
    /// Constructor
    ///

    public RxRefillsDueAlert(DummyAlert dummyAlert)
    {
        // dummyAlert must be non-null here: the base constructor tolerates null, but the lines
        // below dereference it directly.
        super(dummyAlert);
        // A missing day value leaves numberOfDays null, which later makes getDisplayString return
        // an empty string. A present value must be a plain integer string, or Integer.valueOf
        // throws NumberFormatException.
        if(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NUMBER_OF_DAY) != null) {
            numberOfDays = Integer.valueOf(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NUMBER_OF_DAY));
        } else {
            numberOfDays = null;
        }

        // The name and key are copied as given and may be null.
        rxName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NAME);
        key = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
    }

    ///
    /// Public Methods
    ///

    /**
     * The days before refill is due.
     */
    @Override
    public Integer getNumberOfDays()
    {
        return numberOfDays;
    }

    /**
     * The Medication Name
     */
    @Override
    public String getRxName()
    {
        return rxName;
    }

    /**
     * The prescription key.
     */
    public String getKey()
    {
        return key;
    }

    /**
     * The string that should be displayed alongside the alert icon.
     */
    @Override
    public String getDisplayString(Context context)
    {
        int count = getCount();

        // Without a day count no template can be filled, and the single-prescription wording needs
        // the name. The multi-prescription wording uses only the count, so an empty name is
        // accepted when count is 2 or more. Count 0 with days set also falls through to the
        // multiple templates.
        if(getNumberOfDays() == null || (count == 1 && TextHelper.isNullOrEmpty(getRxName())))
        {
            return "";
        }

        // The proxy templates add the patient's nickname to the same day and prescription values.
        if (CurrencyFormatter.isProxy(getPatientAccess()))
        {
            if(count == 1)
            {
                Map<String, String> replacements = new HashMap<>();
                replacements.put("PatientNickname", getPatientAccess().getNickname());
                replacements.put("PrescriptionName", getRxName());
                replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));

                return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillDueAlertProxySingle, replacements);
            }

            // Reached for any count other than 1, so "NumberOfPrescriptions" carries the raw
            // count.
            Map<String, String> replacements = new HashMap<>();
            replacements.put("PatientNickname", getPatientAccess().getNickname());
            replacements.put("NumberOfPrescriptions", String.valueOf(count));
            replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));

            return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillDueAlertProxyMultiple, replacements);
        }

        if(count == 1)
        {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("PrescriptionName", getRxName());
            replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));

            return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillDueAlertPatientSingle, replacements);
        }

        // For example, count 3 and 5 days give NumberOfPrescriptions "3" and NumberOfDays "5" for
        // the patient-multiple template.
        Map<String, String> replacements = new HashMap<>();
        replacements.put("NumberOfPrescriptions", String.valueOf(count));
        replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));

        return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillDueAlertPatientMultiple, replacements);
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        // The same screen opens whatever the count, so unlike the other refill alerts a count of 1
        // does not go to a single medication's detail screen.
        return MedicationsActivity.createIntent(context, this, "medrefill");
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
        // BaseAlert.shouldHide combines this with the zero-count check.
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
