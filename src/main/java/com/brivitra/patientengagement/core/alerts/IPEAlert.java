package com.brivitra.patientengagement.core.alerts;

import java.util.List;

/**
 * An interface representing an alert
 */
public interface IPEAlert {

    /**
     * Defines the various types of Alerts that can be displayed
     */
    enum PEAlertType {
        ALERT_TYPE_HEALTH_REMINDER,
        ALERT_TYPE_TASK,
        ALERT_TYPE_TASK_CHANGES,
        ALERT_TYPE_NEW_INPATIENT_LAB,
        ALERT_TYPE_NEW_OUTPATIENT_LAB,
        ALERT_TYPE_UNKNOWN;

        /**
         * Gets the total count of all alerts whose alert type is contained within the provided alertTypeList
         *
         * @param alertList The list of alerts
         * @param alertTypeList The list of alert types
         * @return The total count of alerts in the provided alertList that are within the provided alertTypeList
         */
        public static int getBadgeCountForAlertTypes(List<? extends IPEAlert> alertList, List<PEAlertType> alertTypeList){
            // Counts are summed from getCount, not one per alert, so two matching alerts with
            // counts 3 and 2 give a badge of 5.
            int totalAlertCount=0;
            // A null alert list or null type list gives 0 rather than throwing; an empty type list
            // also gives 0 because nothing matches.
            if(alertTypeList == null || alertList == null){
                return 0;
            }
            for(IPEAlert ipeAlert: alertList){
                // Matching uses List.contains on enum constants, so a type listed twice in
                // alertTypeList still adds each alert only once.
                if(alertTypeList.contains(ipeAlert.getAlertType())){
                    totalAlertCount +=ipeAlert.getCount();
                }
            }
            return totalAlertCount;
        }

        /**
         * Gets the total count of all encounter alerts whose alert type is contained within the provided alertTypeList
         *
         * @param alertList The list of alerts
         * @param alertTypeList The list of alert types
         * @return The sum of the encounter counts of the alerts in the provided alertList that are within the provided alertTypeList
         */
        public static int getEncounterBadgeCountForAlertTypes(List<IPEEncounterAlert> alertList, List<PEAlertType> alertTypeList){
            // Sums getEncounterCount instead of getCount; otherwise it follows the same null and
            // matching rules as getBadgeCountForAlertTypes.
            int totalEncounterCount=0;
            if(alertTypeList == null || alertList == null){
                return 0;
            }
            for(IPEEncounterAlert ipeAlert: alertList){
                if(alertTypeList.contains(ipeAlert.getAlertType())){
                    totalEncounterCount +=ipeAlert.getEncounterCount();
                }
            }
            return totalEncounterCount;
        }
    }

    /**
     * @return The Type of Alert this represents
     */
    PEAlertType getAlertType();

    /**
     * @return The alert count
     */
    int getCount();
}
