/*
 * Keeps display strings in a static cache of per-key maps and resolves enum-identified strings
 * against the map of the current key, falling back to Android string resources. setCurrentKey
 * selects which cached map getCurrentStrings and getString read. getStrings creates an empty map
 * for an unseen key and returns the cached instance, so entries put into it are what later lookups
 * see. replaceTokens fills @name@ placeholders after lookup, and clearCache empties every map and
 * drops them all from the cache.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.HashMap;
import java.util.Map;

public final class BrandingStrings {

    /**
     * Maps a branding key to its string map, shared statically by all callers; getString matches
     * the inner keys in upper case.
     */
    private static final Map<String, Map<String, String>> stringCache = new HashMap<>();

    private static String currentKey;

    public static Map<String, String> getCurrentStrings() {
        return getStrings(currentKey);
    }

    public static Map<String, String> getStrings(String key) {
        // A null or empty key falls back to the current key. If that is null too, the map is
        // cached under the null key, which HashMap permits.
        if (TextHelper.isNullOrEmpty(key)) {
            key = currentKey;
        }

        // Storing an empty map on a miss means the returned map is the cached one, so later puts
        // into it are visible to getCurrentStrings and getString.
        if (!stringCache.containsKey(key)) {
            stringCache.put(key, new HashMap<String, String>());
        }
        return stringCache.get(key);
    }

    /**
     * Only changes which cached map getCurrentStrings and getString use; it neither creates nor
     * clears any map.
     */
    public static void setCurrentKey(String key) {
        BrandingStrings.currentKey = key;
    }

    /**
     * Resolves the string as below, then substitutes placeholders; a string that resolves to null
     * comes back as "" from replaceTokens.
     */
    public static String getString(Context context, BrandingStringType type, Map<String, String> substrings) {
        String str = getString(context, type);
        return replaceTokens(str, substrings);
    }

    /** Replaces each @key@ placeholder in the string with its value from the map. */
    public static String replaceTokens(String str, Map<String, String> substrings) {
        if (str == null) {
            return "";
        }

        // Example: "@count@ refills left" with {count=3} gives "3 refills left". Placeholders with
        // no map entry stay as they are, and the contains check skips map entries that are not in
        // the string.
        for (String token : substrings.keySet()) {
            String placeholder = "@" + token + "@";
            if (str.contains(placeholder)) {
                str = str.replace(placeholder, substrings.get(token));
            }
        }
        return str;
    }

    /**
     * Looks up the upper-cased xmlKey in the current key's map, then falls back to the default
     * resource when nothing non-empty was found. For MessagesTitle the lookup key is "MESSAGES": a
     * map entry under "MESSAGES" wins, otherwise R.string.wp_messages_title is loaded.
     */
    public static String getString(Context context, BrandingStringType type) {
        if (type == null) {
            return null;
        }

        String key = TextHelper.toUpperCase(type.key());
        String str = null;
        // Types whose xmlKey is "", such as the login hints, skip the map and always use their
        // resource. Each call through getCurrentStrings also creates the current key's map in the
        // cache if it is absent.
        if (!TextHelper.isNullOrEmpty(key) && getCurrentStrings().containsKey(key)) {
            str = getCurrentStrings().get(key);
        }

        // An empty stored value counts as missing. Types with defaultRes 0 have no fallback, so
        // they return null when the map lacks them, or the stored empty string when the map holds
        // one.
        if (StringUtils.isNullOrEmpty(str) && type.defaultRes() != 0) {
            str = context.getString(type.defaultRes());
        }

        return str;
    }

    /**
     * Inner maps are cleared before the outer map, so maps already handed out by getStrings are
     * emptied too, not just dropped. currentKey is kept, so the next lookup recreates an empty map
     * for it.
     */
    public static void clearCache() {
        for (String key : stringCache.keySet()) {
            stringCache.get(key).clear();
        }
        stringCache.clear();
    }

    public static String getCurrentKey() {
        return currentKey;
    }

    /**
     * Each constant names a default string resource (0 for none) and the key looked up,
     * upper-cased, in the branding map. Some constants also name the organization custom string
     * they correspond to.
     */
    public enum BrandingStringType {
        TestResultsTitle(R.string.wp_testresults_title, "TestResults", IPEOrganization.OrganizationCustomString.TestResults),
        MessagesTitle(R.string.wp_messages_title, "Messages"),
        AppointmentsTitle(R.string.wp_appointments_title, "Appointments"),
        SchedulingTitle(R.string.wp_scheduling_title, "Scheduling"),
        MedAdviceTitle(R.string.wp_compose_title, "MedicalAdvice"),
        CustSvcTitle(R.string.wp_compose_title, "CustomerService"),
        MedAdviceType(R.string.wp_message_type_medadvice, "MedicalAdviceType"),
        CustSvcType(R.string.wp_message_type_custsvc, "CustomerServiceType"),
        HealthAdvisoriesTitle(R.string.wp_healthadvisories_title, "HealthAdvisories"),
        PreventiveCareTitle(R.string.wp_preventivecare_title, "PreventiveCare"),
        HealthSummaryTitle(R.string.wp_healthsummary_title, "HealthSummary"),
        MedicationsTitle(R.string.wp_medications_title, "Medications", IPEOrganization.OrganizationCustomString.Medications),
        MedicalAdviceHeader(R.string.wp_compose_medicaladviceheader, "MedicalAdviceHeader"),
        CustomerServiceHeader(R.string.wp_compose_customerserviceheader, "CustomerServiceHeader"),
        DoctorsCommentHeader(R.string.wp_testdetail_commenttitle, "DoctorsCommentHeader"),
        RxRefillListHeader(R.string.wp_medicationrefill_listTitle, "RxRefillListHeader"),
        RxRefillDetailsHeader(R.string.wp_medicationrefill_title, "RxRefillDetailsHeader"),
        RxRefillErrorAdmitted(R.string.wp_medications_refillMessageAdmitted, "RxRefillErrorAdmitted"),
        RxRefillListEmptyMessage(R.string.wp_medicationrefill_listEmpty, "RxRefillListEmptyMessage"),
        RxRefillButtonTextEnabled(R.string.wp_medicationrefill_refillButtonTextEnabled, "RxRefillButtonTextEnabled"),
        RxRefillButtonTextDisabled(R.string.wp_medicationrefill_refillButtonTextDisabled, "RxRefillButtonTextDisabled"),
        RxRefillButtonTextDisabledAdmitted(R.string.wp_medicationrefill_refillButtonTextAdmitted, "RxRefillButtonTextDisabledAdmitted"),
        RxRefillNoAvailablePharmacies(R.string.wp_medications_no_pharmacies_error, "RxRefillNoAvailablePharmacies"),
        RxRefillButtonDescriptionSingle(R.string.wp_medications_refillbuttondescriptionsingle, "RxRefillButtonDescriptionSingle"),
        RxRefillButtonDescription(R.string.wp_medications_refillbuttondescription, "RxRefillButtonDescription"),
        RxRefillBodyNoRefillsRemaining(R.string.wp_medicationbody_no_refills_remaining, "RxRefillBodyNoRefillsRemaining"),
        RxRefillBodyOneRefillRemaining(R.string.wp_medicationbody_1_refill_remaining, "RxRefillBodyOneRefillRemaining"),
        RxRefillBodyMultipleRefillRemaining(R.string.wp_medicationbody_n_refills_remaining, "RxRefillBodyMultipleRefillRemaining"),
        RxRefillBodyRefillPrefix(R.string.wp_medicationbody_refill_prefix, "RxRefillBodyRefillPrefix"),
        RxRefillRequestSuccess(R.string.wp_medications_refill_success_message, "RxRefillRequestSuccess"),
        RxRefillBillingMedicationLabel(R.string.wp_medicationrefill_refillMedsLabel, "RxRefillBillingMedicationLabel"),
        RxRefillBillingRenewLabel(R.string.wp_medicationrefill_renewMedsLabel, "RxRefillBillingRenewLabel"),
        RxRefillBillingPaymentTitle(R.string.wp_billing_medrefillpaymentselectiontitle, "RxRefillBillingPaymentTitle"),
        RxRefillDueAlertPatientSingle(R.string.wp_alert_rxrefilldue_single, "RxRefillDueAlertPatientSingle"),
        RxRefillDueAlertPatientMultiple(R.string.wp_alert_rxrefilldue_multiple, "RxRefillDueAlertPatientMultiple"),
        RxRefillDueAlertProxySingle(R.string.wp_alert_rxrefilldue_proxy_single, "RxRefillDueAlertProxySingle"),
        RxRefillDueAlertProxyMultiple(R.string.wp_alert_rxrefilldue_proxy_multiple, "RxRefillDueAlertProxyMultiple"),
        ScheduleReasonForVisitNote(R.string.wp_reasonforvisit_instructions, "ScheduleReasonForVisitNote"),
        ScheduleHeader(R.string.wp_scheduling_preslotheader, "ScheduleHeader"),
        ListSeparatorPrimary(R.string.wp_general_listseparatorprimary, "ListSeparatorPrimary", IPEOrganization.OrganizationCustomString.ListSeparatorPrimary),
        ListSeparatorSeconday(R.string.wp_general_listseparatorsecondary, "ListSeparatorSecondary"),
        PCPIndicator(R.string.wp_general_pcp, "PCPIndicator"),
        BillingTitle(R.string.wp_billing_title, "Billing"),
        LoginUsernameHint(R.string.wp_login_username, ""),
        LoginPasswordHint(R.string.wp_login_password, ""),
        ECheckIn(R.string.wp_appointments_default_echeckin_name, "eCheckInName"),
        ECheckInForInpatient(R.string.wp_appointments_echeckin_name_inpatient, "eCheckInNameForInpatient"),
        ECheckInComplete(R.string.wp_futureappointment_checkinonline_title_complete, "eCheckInComplete"),
        /**
         * Resource 0 means no built-in text, so this type gets non-empty text only from the
         * branding map.
         */
        ECheckInCompleteDetails(0, "eCheckInCompleteDetails"),
        InpatientECheckInComplete(R.string.wp_futureappointment_checkinonline_title_complete, "InpatientEcheckInComplete"),
        Questionnaires(R.string.wp_questionnaires_title, "Questionnaires", IPEOrganization.OrganizationCustomString.Questionnaires),
        /**
         * Shares its xmlKey and resource with PreventiveCareTitle, so both resolve to the same
         * text; only this one is found by getStringType.
         */
        PreventiveCare(R.string.wp_preventivecare_title, "PreventiveCare", IPEOrganization.OrganizationCustomString.PreventiveCare),
        AppointmentConfirmDetails(R.string.wp_future_appointment_not_confirmed_detail_message, "AppointmentConfirmDetails"),
        InsuranceTitle(R.string.wp_insurance_main_activity, "Insurance"),
        RescheduleInstructions(0, "RescheduleInstructions"),
        AvsPdfWarningHeader(R.string.wp_avs_pdf_warning_header, "AvsPdfWarningHeader"),
        QuickScheduleTitle(R.string.wp_scheduling_quickschedule_title, "QuickSchedule"),
        EVisitTitle(R.string.wp_evisit_title, "EVisitName", IPEOrganization.OrganizationCustomString.EVisitName),
        PatientEstimates(R.string.wp_patient_estimates_title, "Estimates"),
        ToDoTitle(R.string.wp_todo_title, "ToDo", IPEOrganization.OrganizationCustomString.ToDo),
        ExpiredPasswordTitle(R.string.wp_settings_password_expiry_title, "ExpiredPasswordTitle"),
        PasswordResetTitle(R.string.wp_settings_password_change_title, "PasswordResetTitle"),
        PasswordRequirements(R.string.wp_settings_password_change_requirements, "PasswordRequirements"),
        ShareEverywhereTitle(R.string.wp_share_everywhere_title, "ShareEverywhere"),
        SymptomCheckerTitle(R.string.wp_symptom_checker_title, "SymptomChecker"),
        TestResultsPreText(0, "TestResultsPreText", IPEOrganization.OrganizationCustomString.TestResultsPreText),
        TestResultsPostText(0, "TestResultsPostText", IPEOrganization.OrganizationCustomString.TestResultsPostText),
        TrackMyHealthTitle(R.string.wp_track_my_health_title, "TrackMyHealth"),
        AccountSettingsTitle(R.string.wp_device_title, "Settings"),
        LettersTitle(R.string.wp_letters_title, "Letters"),
        OnMyWayTitle(R.string.wp_onmyway_title, "OnMyWay"),
        PremiumBilling(R.string.wp_premium_billing_default_title, "PremiumBilling"),
        ShareEverywhereDisclaimer(0, "ShareEverywhereAdditionalText", IPEOrganization.OrganizationCustomString.ShareEverywhereAdditionalText),
        MedicationsHospitalAdmissionBannerText(0, "MedicationsHospitalAdmissionBannerText", IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerText),
        MedicationsHospitalAdmissionBannerProxyText(0, "MedicationsHospitalAdmissionBannerProxyText", IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerProxyText),
        TestResultDetailFDIRowBody(R.string.wp_testdetail_fdi_row_body, "TestResultDetailFDIRowBody"),
        AbnormalFlowsheetReadingAlert(R.string.wp_flowsheet_value_abnormal, "AbnormalFlowsheetReadingAlertText"),
        EducationTitle(R.string.wp_education_title, "Education"),
        DocumentCenterTitle(R.string.wp_document_center_default_title, "DocumentCenter"),
        NotAllowedToJoinVideoVisitMessage(R.string.wp_appointment_not_allowed_to_join_video_message, "NotAllowedToJoinVideoVisitMessage"),
        CannotJoinVideoVisitMessage(R.string.wp_appointment_cannot_join_video_visit_message, "CannotJoinVideoVisitMessage");

        private final String _xmlKey;
        private final int _defaultRes;
        /**
         * Null for constants built with the two-argument constructor; getStringType matches on it.
         */
        private final IPEOrganization.OrganizationCustomString _customString;

        BrandingStringType(int defaultRes, String xmlKey) {
            this._xmlKey = xmlKey;
            this._defaultRes = defaultRes;
            _customString = null;
        }

        BrandingStringType(int defaultRes, String xmlKey, IPEOrganization.OrganizationCustomString customString) {
            this._xmlKey = xmlKey;
            this._defaultRes = defaultRes;
            this._customString = customString;
        }

        /**
         * Returned as declared; getString upper-cases it before the lookup.
         */
        String key() {
            return _xmlKey;
        }

        int defaultRes() {
            return _defaultRes;
        }

        /**
         * Scans the constants in declaration order and returns the first whose custom string is
         * identical to the argument, or null if none matches. Passing null matches the first
         * constant without a custom string, MessagesTitle, since TestResultsTitle declares one.
         */
        public static BrandingStringType getStringType(IPEOrganization.OrganizationCustomString customString) {
            for (BrandingStringType stringType : BrandingStringType.values()) {
                if (stringType._customString == customString) {
                    return stringType;
                }
            }

            return null;
        }
    }
}
