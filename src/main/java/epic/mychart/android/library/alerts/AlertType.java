/*
 * Maps each alert type the server can send to an integer code and a lowercase string key, and acts
 * as the factory that turns a parsed DummyAlert into its concrete BaseAlert model. Every constant
 * overrides the abstract createAlert, so adding a type means picking an unused code and key and
 * supplying that override. Lookups go through fromInt or fromString, which scan values() in
 * declaration order and fall back to NONE, whose createAlert yields a DefaultAlert. The four
 * negative-coded constants other than NONE refuse createAlert by throwing
 * UnsupportedOperationException.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DefaultAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferExpiredAlert;
import epic.mychart.android.library.alerts.models.HealthRemindersAlert;
import epic.mychart.android.library.alerts.models.InpatientLabsAlert;
import epic.mychart.android.library.alerts.models.NewBillingLettersAlert;
import epic.mychart.android.library.alerts.models.NewBillingStatementsAlert;
import epic.mychart.android.library.alerts.models.NewCommunityConnectionAlert;
import epic.mychart.android.library.alerts.models.NewEstimatesAlert;
import epic.mychart.android.library.alerts.models.NewFinancialAssistanceAlert;
import epic.mychart.android.library.alerts.models.NewInsuranceInvoicesAlert;
import epic.mychart.android.library.alerts.models.NewLettersAlert;
import epic.mychart.android.library.alerts.models.NewMessagesAlert;
import epic.mychart.android.library.alerts.models.NewReleasedDocumentAlert;
import epic.mychart.android.library.alerts.models.NoEmailOnFileAlert;
import epic.mychart.android.library.alerts.models.NotificationPreferencesAlert;
import epic.mychart.android.library.alerts.models.OutpatientLabsAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.alerts.models.PasswordExpireAlert;
import epic.mychart.android.library.alerts.models.QuestionnaireRemindersAlert;
import epic.mychart.android.library.alerts.models.ResearchStudiesAlert;
import epic.mychart.android.library.alerts.models.RxRefillReadyAlert;
import epic.mychart.android.library.alerts.models.RxRefillReadyForPickupAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDeliveredAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.alerts.models.SchedulingTicketAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.ToDoChangeTaskAlert;
import epic.mychart.android.library.alerts.models.TodoTasksAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * An enumeration of all of the types of Alerts that can be received from the server.
 * </p>
 * This class includes methods for getting the generic string value for the web request, as well as the int value from similar
 * web requests.
 */
public enum AlertType {
    /**
     * This override passes the Context through along with the DummyAlert; only some constants do
     * this, matching which model constructors take one.
     */
    PASSWORD_EXPIRE(1, "passwordexpire") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new PasswordExpireAlert(context, dummyAlert);
        }
    },

    /**
     * fromString selects this constant only for the key "emptyemail", ignoring case and
     * surrounding whitespace in the incoming value.
     */
    NO_EMAIL_ON_FILE(2, "emptyemail") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NoEmailOnFileAlert(dummyAlert);
        }
    },

    NEW_RELEASED_DOCUMENT(3, "newreleaseddocuments") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewReleasedDocumentAlert(dummyAlert);
        }
    },

    /**
     * Codes jump from 3 to 20 here. fromInt matches exact values only, so a code such as 10 falls
     * through to NONE.
     */
    UPCOMING_APPOINTMENT(20, "upcomingappointments") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new UpcomingAppointmentsAlert(context, dummyAlert);
        }
    },

    /**
     * AlertFormattedDate also checks for this constant by identity and formats these alerts in the
     * device's default time zone instead of the zone parsed from the ISO string.
     */
    TELEMEDICINE(21, "telemedicine") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new TelemedicineAlert(context, dummyAlert);
        }
    },

    SCHEDULING_TICKET(23, "tickets") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new SchedulingTicketAlert(dummyAlert);
        }
    },

    FAST_PASS_OFFER(24, "autowaitlist") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new FastPassOfferAlert(dummyAlert);
        }
    },

    /**
     * The key carries an "app_" prefix, as do the keys of RX_REFILL_READY_FOR_PICKUP and
     * RX_REFILL_DELIVERED. Matching compares the whole string, so the incoming value must include
     * the prefix.
     */
    FAST_PASS_OFFER_EXPIRED(25, "app_autowaitlistexpired") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new FastPassOfferExpiredAlert(dummyAlert);
        }
    },

    /**
     * This constant builds a VisitSummaryAlert, so the model class name does not mirror the
     * constant name; trace a type's model from this mapping rather than from names.
     */
    RECENT_ENCOUNTER(26, "recentencounter") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new VisitSummaryAlert(context, dummyAlert);
        }
    },

    NEW_MESSAGE(40, "newmessages") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewMessagesAlert(dummyAlert);
        }
    },

    NEW_LETTER(41, "newletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewLettersAlert(dummyAlert);
        }
    },

    /**
     * NEW_LABS (60) and NEW_OUTPATIENT_LAB (61) both build an OutpatientLabsAlert with Context, so
     * both codes end in the same model; only NEW_INPATIENT_LAB (62) yields a different one. Each
     * constant has its own override, so editing one leaves the other unchanged.
     */
    NEW_LABS(60, "newlabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new OutpatientLabsAlert(context, dummyAlert);
        }
    },

    NEW_OUTPATIENT_LAB(61, "newoplabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new OutpatientLabsAlert(context, dummyAlert);
        }
    },

    NEW_INPATIENT_LAB(62, "newiplabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new InpatientLabsAlert(context, dummyAlert);
        }
    },

    /**
     * Codes 80 to 83 cover four prescription alerts, and each builds its own model class.
     */
    RX_REFILL_READY(80, "prescriptionsready") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillReadyAlert(dummyAlert);
        }
    },

    RX_REFILL_READY_FOR_PICKUP(81, "app_prescriptionreadyforpickup") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillReadyForPickupAlert(dummyAlert);
        }
    },

    RX_REFILL_DELIVERED(82, "app_prescriptiondelivered") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsDeliveredAlert(dummyAlert);
        }
    },

    RX_REFILL_DUE(83, "prescriptionrenewal") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsDueAlert(dummyAlert);
        }
    },

    HEALTH_REMINDERS(100, "healthreminders") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new HealthRemindersAlert(dummyAlert);
        }
    },

    PAPERLESS_SIGNUP(120, "paperlesssignup") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new PaperlessSignupAlert(dummyAlert);
        }
    },

    BILLING_BALANCE_DUE(121, "balancedue") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new BillingBalanceDueAlert(dummyAlert);
        }
    },

    BILLING_AUTOPAY_ERROR(122, "autopaycreditcardproblem") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new BillingAutopayErrorsAlert(dummyAlert);
        }
    },

    /**
     * Among codes 120 to 125, this is the only constant whose createAlert passes the Context to
     * its model.
     */
    NEW_BILLING_STATEMENT(123, "newstatements") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewBillingStatementsAlert(context, dummyAlert);
        }
    },

    NEW_BILLING_LETTER(124, "newbillingletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewBillingLettersAlert(dummyAlert);
        }
    },

    NEW_INSURANCE_INVOICE(125, "newinsuranceinvoice") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewInsuranceInvoicesAlert(dummyAlert);
        }
    },

    QUESTIONNAIRE_REMINDER(140, "questionnaires") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new QuestionnaireRemindersAlert(dummyAlert);
        }
    },

    JOIN_RESEARCH_STUDY(160, "research") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new ResearchStudiesAlert(dummyAlert);
        }
    },

    UPDATE_NOTIFICATION_PREFERENCES(180, "notificationreview") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NotificationPreferencesAlert(dummyAlert);
        }
    },

    NEW_ESTIMATES(190, "newestimate") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewEstimatesAlert(dummyAlert);
        }
    },

    NEW_FINANCIAL_ASSISTANCE_LETTER(200, "newfaletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewFinancialAssistanceAlert(dummyAlert);
        }
    },

    /**
     * Codes jump to 2000 and then 3000. Because fromInt compares exact ints, a value such as 2002
     * resolves to NONE.
     */
    TODO_TASKS(2000, "todotasks") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new TodoTasksAlert(dummyAlert);
        }
    },

    TODO_CHANGE_TASKS(2001, "todochangetasks") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new ToDoChangeTaskAlert(dummyAlert);
        }
    },

    NEW_COMMUNITY_CONNECTION(3000, "happy2g") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewCommunityConnectionAlert(context, dummyAlert);
        }
    },

    /**
     * fromInt(-10) or fromString("push_notification_registration") returns this constant normally,
     * so a successful lookup alone does not rule out the exception. The exception message names
     * the factory method to use instead.
     */
    PUSH_NOTIFICATION_REGISTRATION(-10, "push_notification_registration") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makePushNotificationRegistrationAlert");
        }
    },

    PROXY_ACCESS_EXPIRATION(-11, "proxy_access_expiration") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeAccessExpirationAlert");
        }
    },

    WEB_ONLY(-12, "web_only") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeJumpToWebAlert");
        }
    },

    NEW_FEATURE(-13, "newfeature") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeNewFeatureAlert");
        }
    },

    /**
     * NONE is both a real code and the lookup fallback. fromInt(-1) finds it inside the loop, and
     * any unmatched code reaches it through the default. A null or empty argument to fromString
     * returns before the scan, so it never reaches this empty key. A whitespace-only string trims
     * to "" and matches NONE in the loop, which gives the same result.
     */
    NONE(-1, "") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new DefaultAlert(dummyAlert);
        }
    };

    /**
     * Constructor for an AlertType.
     *
     * @param typeInt    The {@link Integer} representation of the AlertType returned from server requests.
     * @param typeString The {@link String} representation of the AlertType returned from server requests.
     */
    AlertType(int typeInt, String typeString) {
        // Nothing checks that codes or keys are distinct. If two constants shared a value, both
        // lookups would return whichever is declared first.
        _typeInt = typeInt;
        _typeString = typeString;
    }

    /**
     * Gets the internal integer representation of this AlertType.
     *
     * @return An {@code int} that uniquely identifies this AlertType.
     */
    public int getTypeInt() {
        return _typeInt;
    }

    /**
     * Gets the internal string representation of this AlertType.
     * </p>
     * This is the service contract item used to identify the AlertType in XML documents returned from server requests.
     *
     * @return A {@link String} that identifies this AlertType. String comparisons are not case-sensitive.
     */
    public String getTypeString() {
        return _typeString;
    }

    /**
     * Each constant body supplies the override. The Context argument is ignored by the constants
     * whose models are built from the DummyAlert alone.
     */
    public abstract BaseAlert createAlert(Context context, DummyAlert dummyAlert);

    /**
     * A backing field for {@link #getTypeInt()}.
     */
    private final int _typeInt;

    /**
     * A backing field for {@link #getTypeString()}.
     */
    private final String _typeString;

    /**
     * Gets the AlertType that corresponds to the given integer value.
     *
     * @param typeInt The {@code int} representation of the AlertType returned from server requests.
     * @return An AlertType corresponding to {@code typeInt}.
     */
    public static AlertType fromInt(int typeInt) {
        // Starts from NONE and replaces it with the first constant, in declaration order, whose
        // code is equal. Example: fromInt(61) gives NEW_OUTPATIENT_LAB, and fromInt(999) gives
        // NONE.
        AlertType type = NONE;

        for (AlertType alertType : AlertType.values()) {
            if (alertType.getTypeInt() == typeInt) {
                type = alertType;
                break;
            }
        }

        return type;
    }

    /**
     * Gets the AlertType that corresponds to the given string value.
     *
     * @param typeString The {@code String} representation of the AlertType returned from server requests. String comparisons are not case-sensitive.
     * @return An AlertType corresponding to {@code typeString}.
     */
    public static AlertType fromString(String typeString) {
        AlertType type = NONE;

        // A null or empty argument skips the scan and returns NONE, so trim is never called on
        // null.
        if (!StringUtils.isNullOrEmpty(typeString)) {
            // Trimming and lowercasing turn " NewMessages " into "newmessages", which matches
            // NEW_MESSAGE. Only the input is normalized, so stored keys must stay lowercase to be
            // found.
            typeString = TextHelper.toLowerCase(typeString.trim());

            for (AlertType alertType : AlertType.values()) {
                // Comparison is exact equality after normalization, so a prefix or partial key
                // such as "newmessage" does not match and yields NONE.
                if (alertType.getTypeString().equals(typeString)) {
                    type = alertType;
                    break;
                }
            }
        }

        return type;
    }
}
