/*
 * Gson model of the medications in an event: standalone medications plus groups joined by an order
 * link type. Each Medication turns its raw fields into display values: a space-joined dose
 * description, a completion check, a status icon and a localized status line, and it serves as an
 * inline education source keyed by the first part of its order ID. OrderLinkType supplies
 * localized connector text for a link type, and AdminStatus holds the administration state codes.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.utilities.TimeTextFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * Medications details.
 */
public class MedicationDetails {

    @SerializedName("Medications")
    private ArrayList<Medication> medications;

    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedication> linkedMedications;

    public ArrayList<Medication> getMedications() {
        return this.medications;
    }

    public ArrayList<LinkedMedication> getLinkedMedications() {
        return this.linkedMedications;
    }

    /**
     * Codes 1, 2 and 4 map to the three link kinds; FOLLOWED_BY has no connector text.
     */
    public enum OrderLinkType {
        @SerializedName("1")
        FOLLOWED_BY,

        @SerializedName("2")
        OR,

        @SerializedName("4")
        AND;

        public String getName(Context context) {
            // Returns an empty string for a null context and for FOLLOWED_BY, which breaks out of
            // the switch to the final return.
            if (context == null) {
                return "";
            }
            switch (this) {
                case FOLLOWED_BY:
                    break;
                case OR:
                    return context.getString(R.string.wp_happening_soon_medications_linked_or);
                case AND:
                    return context.getString(R.string.wp_happening_soon_medications_linked_and);
            }
            return "";
        }
    }

    /**
     * One group of medications joined by a single link type.
     */
    public class LinkedMedication {
        @SerializedName("OrderLinkType")
        private OrderLinkType orderLinkType;

        @SerializedName("Medications")
        private ArrayList<Medication> medications;

        public OrderLinkType getOrderLinkType() {
            return this.orderLinkType;
        }

        public ArrayList<Medication> getMedications() {
            return this.medications;
        }
    }

    /**
     * One medication order with its prescription fields and, once acted on, its administration
     * result.
     */
    public class Medication implements IInlineEducationSource {
        @SerializedName("Name")
        private String name;

        @SerializedName("Dose")
        private String dose;

        @SerializedName("DoseUnit")
        private String doseUnit;

        @SerializedName("Route")
        private String route;

        @SerializedName("Frequency")
        private String frequency;

        @SerializedName("OrderingProvider")
        private EventProvider orderingProvider;

        // Completion info
        @SerializedName("ActionName")
        private String actionName;

        @SerializedName("AdminStatus")
        private AdminStatus adminStatus;

        @SerializedName("ReasonNotGiven")
        private String reasonNotGiven;

        @SerializedName("InstantDue")
        private Date instantDue;

        @SerializedName("InstantTaken")
        private Date instantTaken;

        @SerializedName("AdministeringProvider")
        private EventProvider administeringProvider;

        /**
         * Raw flag from the response, exposed as is through hasEducationSourceFlag.
         */
        @SerializedName("HasEducationSource")
        private boolean hasEducationSource;

        @SerializedName("OrderID")
        private String orderId;

        /**
         * Status, due instant, taken instant and action name must all be present and the status
         * must not be DUE; SKIPPED or CANCELED with all four fields set therefore count as
         * completed.
         */
        public Boolean isCompleted() {
            return adminStatus != null && adminStatus != AdminStatus.DUE &&
                    instantDue != null && instantTaken != null && actionName != null;
        }

        /**
         * Collects dose, dose unit, route and frequency, skipping empty ones, and joins them with
         * single spaces. The unit is only added when a dose exists, so dose "5", unit "mg", route
         * "oral" and no frequency give "5 mg oral", while a unit without a dose is dropped.
         */
        public String getDescription() {
            ArrayList<String> detailList = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(dose)) {
                detailList.add(dose);
                if (!StringUtils.isNullOrEmpty(doseUnit)) {
                    detailList.add(doseUnit);
                }
            }

            if(!StringUtils.isNullOrEmpty(route)) {
                detailList.add(route);
            }

            if(!StringUtils.isNullOrEmpty(frequency)) {
                detailList.add(frequency);
            }

            String description = "";
            for (String detail : detailList) {
                if (!description.isEmpty()) {
                    description += " ";
                }
                description += detail;
            }

            return description;
        }

        public int getIconResource() {
            // A null status gives -1 rather than a drawable id; COMPLETED gets the complete icon
            // and every other status the incomplete one.
            if (adminStatus == null) {
                return -1;
            }
            switch (adminStatus) {
                case COMPLETED:
                    return R.drawable.complete_task_or_med;
                case DUE:
                case SKIPPED:
                case CANCELED:
                case UNKNOWN:
                default:
                    return R.drawable.incomplete_task_or_med;
            }
        }

        public String getStatusText(Context context) {
            // Any of the same four fields isCompleted checks being absent yields an empty string.
            if (adminStatus == null || instantDue == null || instantTaken == null || actionName == null) {
                return "";
            }

            switch (adminStatus) {
                case COMPLETED:
                    // Taken on the due day shows only the action and time; taken on another day,
                    // such as the day after it was due, also appends TimeTextFormatter's day
                    // label.
                    if (DateUtil.isSameDay(instantDue, instantTaken)) {
                        return context.getString(R.string.wp_happening_soon_medication_completed,
                                actionName,
                                DateUtil.formatDate(instantTaken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                    }

                    return context.getString(R.string.wp_happening_soon_medication_completed_with_day,
                            actionName,
                            DateUtil.formatDate(instantTaken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES),
                            TimeTextFormatter.formatDay(instantTaken, context));

                case DUE:
                case SKIPPED:
                case CANCELED:
                default:
                    // Non-completed statuses show the action name alone unless a reason exists
                    // that StringUtils.isEquivalent does not match to the action name; then both
                    // go into the not-given string.
                    if (StringUtils.isNullOrEmpty(reasonNotGiven)) {
                        return actionName;
                    }

                    if (StringUtils.isEquivalent(reasonNotGiven, actionName)) {
                        return actionName;
                    }
                    return context.getString(R.string.wp_happening_soon_medication_not_given_with_reason,
                            actionName, reasonNotGiven);
            }
        }

        public String getName() {
            return name;
        }

        public EventProvider getOrderingProvider() {
            return orderingProvider;
        }

        public AdminStatus getAdminStatus() {
            return adminStatus;
        }

        public EventProvider getAdministeringProvider() {
            return administeringProvider;
        }

        public boolean hasEducationSourceFlag() {
            return hasEducationSource;
        }

        @Override
        public InlineEducationType getType() {
            return InlineEducationType.MEDICATIONS;
        }

        @Override
        public String getKey() {
            return orderId.split("\\^")[0];
        }
    }

    /**
     * Gson codes 0 to 4; getIconResource and getStatusText branch on these, and isCompleted treats
     * only DUE as pending.
     */
    public enum AdminStatus {
        @SerializedName("0")
        UNKNOWN,

        @SerializedName("1")
        COMPLETED,

        @SerializedName("2")
        SKIPPED,

        @SerializedName("3")
        CANCELED,

        @SerializedName("4")
        DUE
    };
}
