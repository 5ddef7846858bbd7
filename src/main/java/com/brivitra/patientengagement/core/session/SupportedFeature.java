package com.brivitra.patientengagement.core.session;

/**
 * SupportedFeature represents which features an organization supports.
 */
public enum SupportedFeature {
    /**
     * Returned for values that match no other feature
     */
    UNKNOWN(0),
    /**
     * Indicates if organization supports Share Everywhere
     */
    SHARE_EVERYWHERE(1),
    /**
     * Indicates if organization supports MyChart notification settings
     */
    MYC3_NOTIFICATION_SETTINGS(2),
    /**
     * Indicates if organization supports patient friendly names
     */
    PATIENT_FRIENDLY_NAME(3),
    /**
     * Indicates if organization supports patient entered flowsheets
     */
    PATIENT_ENTERED_FLOWSHEETS(4),
    /**
     * Indicates if organization supports MyChart To Do Items
     */
    TO_DO(5),
    /**
     * Indicates if organization supports MyChart personalization settings
     */
    MYC3_PERSONALIZATION(6),
    /**
     * Indicates if organization supports marking an HM Topic as complete
     */
    MARK_HMTOPIC_COMPLETE(7),
    /**
     * Indicates if organization supports "Happy Together" functionality
     */
    HAPPY_TOGETHER(8),
    /**
     * Indicates if organization supports "Home Page" functionality
     */
    HOME_PAGE(9),
    /**
     * Indicates if organization supports the Problem list
     */
    PROBLEM_LIST(10),
    /**
     * Indicates if organization supports provider photos
     */
    PROVIDER_PHOTOS(11),
    /**
     * Indicates if organization supports MyChart timezone customization
     */
    MYC3_TIMEZONE_CUSTOMIZATION(12),
    /**
     * Indicates if organization supports the Happening Soon feature
     */
    HAPPENING_SOON(13),
    /**
     * Indicates if organization supports the Test Results feature
     */
    TEST_RESULTS(14),
    /**
     * Indicates if organization supports Mobile Optimized Web Experience
     */
    MOBILE_OPTIMIZED_WEB(15),
    /**
     * Indicates if organization supports clinical info
     */
    CLINICAL_INFO(16),
    /**
     * Indicates if organization supports Treatment Team
     */
    TREATMENT_TEAM(17),
    /**
     * Indicates if organization supports CareTeam scheduling
     */
    CARETEAM_SCHEDULING(18),
    /**
     * Indicates if organization supports Encounter specific medications
     */
    ENCOUNTERSPECIFIC_MEDICATIONS(19),
    /*
     * Indicates if organization supports a direct URL for OMO experience
     */
    MO_DIRECT_URL(20),
    /*
     * Indicates if organization supports Non-Profile Page for Mobile Optimized Web
     */
    NPP_MOBILE_OPTIMIZED_WEB(21),
    /**
     * Indicates if organization supports Education
     */
    EDUCATION(22),
    /**
     * Indicates if organization supports the MyChart Two-Factor Opt In Feature
     */
    TWO_FACTOR_OPT_IN(23),
    /**
     * Indicates if organization supports the MyChart HM Scheduling Feature
     */
    HM_SCHEDULING(24),
    /**
     * Indicates if organization supports patient created tasks
     */
    PATIENT_CREATED_TASK(25),
    /**
     * Indicates if organization supports To Do progress
     */
    TO_DO_PROGRESS(26),
    /**
     * Indicates if organization supports MyChart task type notifications
     */
    MYC3_TASK_TYPE_NOTIFICATIONS(28),
    /**
     * Indicates if organization supports the 2019 version of Treatment Team
     */
    TREATMENT_TEAM_2019(30),
    /**
     * Indicates if organization supports Panel Appointments feature
     */
    PANEL_APPOINTMENTS(32),
    /*
    * Indicates if organization supports COVID status
    */
    COVID_STATUS(36);

    /**
     * Numeric code used by fromInt; gaps are allowed, and 27, 29 and other numbers that aren't
     * listed map to UNKNOWN.
     */
    private final int value;
    SupportedFeature(int value){
        this.value = value;
    }

    public int getValue(){return this.value;}

    /**
     * Returns a SupportedFeature based on the value of the int provided.
     * @param value The value of the int to be assigned to a SupportedFeature.
     * @return The SupportedFeature with the given value, or UNKNOWN if none matches.
     */
    public static SupportedFeature fromInt(int value){
        // A linear scan over values() is enough for a few dozen constants; if two constants ever
        // shared a value, the one declared first would be returned.
        SupportedFeature features[] = SupportedFeature.values();
        for (SupportedFeature feature : features) {
            if(feature.getValue() == value){
                return feature;
            }
        }
        // Any unrecognized value, negative ones included, falls back to UNKNOWN instead of
        // throwing, so callers must treat UNKNOWN as unsupported.
        return UNKNOWN;
    }

}
