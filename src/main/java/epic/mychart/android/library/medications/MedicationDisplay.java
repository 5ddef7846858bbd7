package epic.mychart.android.library.medications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that turn Medication data into display strings and into styling for the refill
 * action text.
 */
public final class MedicationDisplay {

    /**
     * Determines what text will be displayed as the medication's name (as the "primary text").
     * For example, this is the text in the Medications list.
     *
     * @param medication A medication
     * @param context The context
     * @return a string representing a human-friendly name of the medication
     */
    public static String getDisplayName(Medication medication, Context context) {
        // Fallback order: first friendly name, then primary name, then order name. The result can
        // still be null or empty if the order name is.
        String displayName = "";

        // The friendly-name path is taken only when there are at least two entries. With exactly
        // one, the primary name is used.
        if(Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PATIENT_FRIENDLY_NAME) && medication.getPatientFriendlyNames().size() > 1){
            displayName = getPatientFriendlyName(medication.getPatientFriendlyNames(), 0, context);
        }

        if(StringUtils.isNullOrEmpty(displayName)){
            displayName = medication.getPrimaryName();
        }

        if(StringUtils.isNullOrEmpty(displayName)){
            displayName = medication.getOrderName();
        }

       return displayName;
    }

    /**
     * Gets the text that represents a short description of the medication; this is the secondary text that appears in the medications list.
     * @param medication The medication to get the subtext for.
     * @return A String containing the subtext
     */
    public static String getSubtext(Medication medication, Context context) {
        // Returns an empty string, never null, when nothing can be built.
        String text = "";

        // Nothing to build without a medication and a context
        if (medication == null || context == null){
            return text;
        }

        // If the Patient Friendly Name feature is enabled, use the name at the second index
        if (Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PATIENT_FRIENDLY_NAME)){
            // Null when there are fewer than two friendly names, which falls through to the common
            // name and dosage below.
            text = getPatientFriendlyName(medication.getPatientFriendlyNames(), 1, context); //1 specifies to get name at second index
        }

        //If we were unable to use the patient friendly name preference facilitate this value in addition to commonName and dosagetext
        if (StringUtils.isNullOrEmpty(text)){
            String commonName = medication.getCommonName();
            String dosageText = medication.getDosageText();
            //get properly formatted subtext
            if(!StringUtils.isNullOrEmpty(commonName)){
                if(!StringUtils.isNullOrEmpty(dosageText)){
                    text = String.format(context.getString(R.string.wp_medications_subtext_commonnamewithdosage), commonName, dosageText);
                }
                else {
                    text = String.format(context.getString(R.string.wp_medications_subtext_commonname), commonName);
                }
            }
            else if(!StringUtils.isNullOrEmpty(dosageText)){
                // Dosage text alone is shown as is, without a format resource.
                text = dosageText;
            }
        }

        return text;
    }

    /**
     * Gets the refill text to show for a medication.
     * @param medication Medication to get the refill information from.
     */
    public static String getRefillText(Medication medication, Context context) {
        if (medication == null || context == null) {
            return "";
        }

        // Do not show previous refill text, if this medication is expired
        final String refillsStr = medication.getRefillsRemaining();
        // The expiry message wins over any refill count, but only when an expiration date exists.
        // An expired medication without a date falls through to the count.
        if (medication.isExpired() && medication.getExpirationDate() != null) {
            String expirationDate = DateUtil.formatStyled(context, medication.getExpirationDate(), DateUtil.DateStyle.LONG);
            return context.getString(R.string.wp_medicationbody_prescription_expired, expirationDate);
        }

        if (StringUtils.isNullOrEmpty(refillsStr)) {
            return "";
        }

        String refillText;
        // isDigitsOnly rejects signs and spaces, so "-1" takes the prefix branch below. Digits can
        // still overflow int, e.g. "99999999999".
        if (TextUtils.isDigitsOnly(refillsStr)) {
            try {
                int numRefills = Integer.parseInt(refillsStr);
                if (numRefills == 0) {
                    refillText = BrandingStrings.getString(context, BrandingStrings
                            .BrandingStringType.RxRefillBodyNoRefillsRemaining);
                }
                else if (numRefills == 1) {
                    refillText = BrandingStrings.getString(context, BrandingStrings
                            .BrandingStringType.RxRefillBodyOneRefillRemaining);
                }
                else {
                    // For example "3" passes "3" as the NumberOfRefills variable of the branded
                    // string.
                    Map<String, String> variables = new HashMap<>();
                    variables.put("NumberOfRefills",
                            String.valueOf(numRefills));
                    refillText = BrandingStrings.getString(context, BrandingStrings
                            .BrandingStringType.RxRefillBodyMultipleRefillRemaining, variables);
                }
            }
            catch (NumberFormatException nfe) {
                // Reached only for a digit string too large for int. Such a string contains
                // digits, so it matches the pattern below.
                Map<String, String> variables = new HashMap<>();
                variables.put("RefillText", refillsStr);
                if (refillsStr.matches(".*\\d+.*")) {
                    refillText = context.getString(R.string.wp_medicationbody_freetext_refills, refillsStr);
                }
                else {
                    refillText = TextHelper.getRtlAwareString(context, BrandingStrings
                            .BrandingStringType.RxRefillBodyRefillPrefix, variables);
                }
            }
        }
        else {
            // Any text containing a non-digit is shown verbatim inside the branded refill prefix
            // string.
            Map<String, String> variables = new HashMap<>();
            variables.put("RefillText", refillsStr);
            refillText = TextHelper.getRtlAwareString(context, BrandingStrings
                    .BrandingStringType.RxRefillBodyRefillPrefix, variables);
        }

        return refillText;
    }

    /**
     * Given a {@link TextView} for the refill action text of a medication, prepares determines the refill text.
     * Sets and styles this medication's refill text into the {@link TextView}.
     * @param actionTextView The {@link TextView} containing the refill action text.
     * @param medication The {@link Medication} whose refill action text to get.
     * @param isRefillHistoryPage if we are on refill history page
     * @param isPatientAdmitted if patient is admitted; refills are not allowed during this time
     * @return A boolean describing whether or not the refill action text will be set to a non-empty text which can be displayed.
     */
    public static boolean bindActionText(TextView actionTextView, Medication medication, boolean isRefillHistoryPage, Context context, boolean isPatientAdmitted) {
        // Text, padding and drawables are reset first because the TextView may still carry a
        // previous medication's state.
        int colorRes = R.color.wp_general_dark_text_color;
        String refillInfoText = "";
        actionTextView.setText("");
        actionTextView.setCompoundDrawablePadding(0);
        actionTextView.setCompoundDrawablesRelative(null, null, null, null);

        // In the condition below, && binds tighter than ||: it reads as (proxy access or admitted)
        // and the medication type does not allow refills while restricted.
        PatientAccess currentAccess = Session.getCurrentPatientAccess();
        // Determine cases where refill action text will or will not be displayed
        if ((currentAccess != null && currentAccess.isProxy() || isPatientAdmitted) && !medication.getMedicationType().isRefillAllowedWhenRestricted()) {
            // Refilling is prohibited for this medication while access is restricted
            refillInfoText = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillErrorAdmitted);
            colorRes = R.color.wp_text_disabled;
        }
        else if (medication.isPendingAuthorization()) {
            // A pending authorization takes precedence over any refill status.
            refillInfoText = context.getString(R.string.wp_medicationbody_pendAuthorizationStatus);
        }
        else if (medication.hasRefill()) {
            // If this medication has a refill, apply the following logic with regard to
            // the status of the refill
            if ((medication.getRefillStatus() == Medication.RefillStatus.kWPMedRefillReadyForDispense || medication.getRefillStatus() == Medication.RefillStatus.kWPMedRefillDispensed)) {
                // The checkmark is added only for ready-for-dispense and dispensed refills, the
                // same statuses colored by getActionColorRes.
                int size = Math.round(context.getResources().getDimension(R.dimen.wp_med_pickup_checkmark_size));
                Drawable checkMark = UiCompat.getDrawableCompat(context, R.drawable.wp_messagetask_complete);
                checkMark.setBounds(0, 0, size, size);
                actionTextView.setCompoundDrawablePadding(Math.round(context.getResources().getDimension(R.dimen.wp_general_padding_half)));
                actionTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(checkMark, null, null, null);
            }

            // Update the text based on the medication refill status
            refillInfoText = context.getString(getActionTextRes(medication));
            colorRes = getActionColorRes(medication);
        }
        else if (isRefillHistoryPage && medication.isRefillable() && !medication.getMedicationType().isRefillAllowedWhenRestricted()) {
            // Offers the enabled refill button text only on the history page, for refillable
            // medications whose type does not allow refills while restricted.
            refillInfoText = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillButtonTextEnabled);
        }

        // On the refill history page, fall back to the disabled refill text when there is no text yet or an update is pending
        if (isRefillHistoryPage && (StringUtils.isNullOrEmpty(refillInfoText) || medication.hasPendingUpdate())) {
            // On the history page this overrides any earlier text whenever an update is pending,
            // including the restricted message and refill status text.
            refillInfoText = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RxRefillButtonTextDisabled);
            colorRes = R.color.wp_text_disabled;
        }

        if (!StringUtils.isNullOrEmpty(refillInfoText)) {
            actionTextView.setText(refillInfoText);
            actionTextView.setTextColor(UiCompat.getColorFromContext(context, colorRes));
        }

        // True only when text was set; callers use false to show refill-count text instead.
        return !StringUtils.isNullOrEmpty(refillInfoText);
    }

    /**
     * kWPMedRefillSent maps to waiting for approval, ready or dispensed to ready for pickup, and
     * every other status to fill in progress.
     */
    private static int getActionTextRes(Medication medication) {
        switch (medication.getRefillStatus()) {
            case kWPMedRefillSent: return R.string.wp_medicationrefill_refillInfoTextWaitForApproval;
            case kWPMedRefillReadyForDispense:
            case kWPMedRefillDispensed: return R.string.wp_medicationrefill_refillInfoTextReadyForPickup;
            default: return R.string.wp_medicationrefill_refillInfoTextFillInProgress;
        }
    }

    private static int getActionColorRes(Medication medication) {
        switch (medication.getRefillStatus()) {
            case kWPMedRefillReadyForDispense:
            case kWPMedRefillDispensed: return R.color.wp_refilltextcolor;
            default: return R.color.wp_general_dark_text_color;
        }
    }

    /**
     * Given a {@link DeliveryMethod.DeliveryType} between PickUp, Mail, or Courier, returns the corresponding String to be displayed to the user.
     * @param deliveryType a DeliveryType instance variable
     * @return A string that describes that DeliveryType
     */
    public static String getDeliveryMethodText(Context context, DeliveryMethod.DeliveryType deliveryType) {
        // Any type other than these three leaves the empty string.
        String methodText = "";

        switch (deliveryType) {
            case Pickup:
                methodText = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodPickUp);
                break;
            case Mail:
                methodText = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodMailOrder);
                break;
            case Courier:
                methodText = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodCourier);
                break;
        }

        return methodText;
    }

    /**
     * Whether the refill text of a medication is shown highlighted: when no refills are left or
     * the prescription has expired, as in the medication list.
     * @param medication The medication to check.
     * @return Whether the refill text should be highlighted.
     */
    public static boolean shouldHighlightRefillText(Medication medication) {
        return hasZeroRefills(medication) || (medication.isExpired() && medication.getExpirationDate() != null);
    }

    /**
     * Given a {@link Medication}, returns whether or not it has 0 refills left.
     * This method returns false if there is no refill count on this medication.
     * @param medication The medication to check.
     * @return Whether or not this medication has 0 refills left.
     */
    public static boolean hasZeroRefills(Medication medication) {
        final String refillsStr = medication.getRefillsRemaining();
        if (StringUtils.isNullOrEmpty(refillsStr)) {
            return false;
        }

        // "0" and "00" both count as zero. "-0", non-numeric text and values too large for int
        // return false.
        if (TextUtils.isDigitsOnly(refillsStr)) {
            try {
                int numRefills = Integer.parseInt(refillsStr);
                return numRefills == 0;
            }
            catch (NumberFormatException ignored) { }
        }

        return false;
    }

    /**
     * Returns null when index is past the end. The list and the candidate's caption type must be
     * non-null. Caption "1" uses the common-name format, "2" the generic-name format, and any
     * other caption uses the raw text.
     */
    public static String getPatientFriendlyName(ArrayList<PatientFriendlyName> friendlyName, int index, Context context) {
        if (index < friendlyName.size()) {
            final PatientFriendlyName candidate = friendlyName.get(index);
            if (candidate.getCaptionType().equals("1")) {
                return context.getString(R.string.wp_medications_common_name, candidate.getText());
            }
            else if (candidate.getCaptionType().equals("2")) {
                return context.getString(R.string.wp_medications_generic_name, candidate.getText());
            }
            else {
                return candidate.getText();
            }
        }

        return  null;
    }

    /**
     * Returns the instructions for a given {@link Medication}.
     * If the medication is anticoagulant, the anticoagulation order text is added to the instructions.
     *
     * @param medication The medication whose instructions will be returned
     * @param context Context
     * @return A formatted string representing the instructions to be shown to the user
     */
    public static String getInstructions(Medication medication, Context context) {
        // Returns an empty string for a null medication or empty instructions.
        if(medication != null && !TextHelper.isNullOrEmpty(medication.getInstructions())) {
            // Anticoagulant instructions are wrapped in the anticoagulation order resource.
            if(medication.isAnticoagulant()) {
                return context.getString(R.string.wp_medications_anticoagulation_order_instructions, medication.getInstructions());
            }
            return medication.getInstructions();
        }
        return "";
    }
}
