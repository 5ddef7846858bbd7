/*
 * Maps SAML login status codes to localized error text. Each constant holds an integer code, and
 * toSamlError turns a code back into its constant. getErrorMessageWithCode joins a constant's
 * message with its code for display. Constants that don't override getErrorMessage show the
 * generic default message, while SUCCESS returns an empty string, so no alert text is built for
 * it.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

public enum SamlError {
    /**
     * The empty message here makes getErrorMessageWithCode return "" for SUCCESS, not a formatted
     * string that shows only code 0.
     */
    SUCCESS(0) {
        @Override
        public String getErrorMessage(Context context) {
            return "";
        }
    },
    /**
     * A constant without a body, such as PENDING, falls back to the default getErrorMessage and
     * shows the generic SAML error text.
     */
    PENDING(1),
    INVALID_CONFIGURATION(2),
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4),
    SESSION_EXPIRED(5) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_session_expire);
        }
    },
    REPLAY_ATTACK(6) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_replay_attack);
        }
    },
    UNKNOWN_ERROR(7),
    NO_PATIENT_ACCOUNT(8) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    /**
     * This constant uses the same no-account string as NO_PATIENT_ACCOUNT, so the two messages
     * differ only in the code shown: 9 here against 8 there.
     */
    NO_MYCHART_ACCOUNT(9) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    DB_IN_SRO(13) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_readonly);
        }
    },
    LOGIN_FAILURE(14) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_login_failure);
        }
    },
    PASSWORD_EXPIRED(15),
    LOGIN_INACTIVE(16) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_login_inactive);
        }
    },
    LOGIN_DELETED(17) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_login_deleted_error);
        }
    },
    LOGIN_EXPIRED(18) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_login_expired_error);
        }
    },
    UNAUTHORIZED_WEB_SITE(19) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_unauthorized_website);
        }
    },
    NON_HOME_ACCESS(20) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_non_home_access);
        }
    },
    REHOME_OR_MERGE_IN_PROGRESS(21) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_rehome_or_merge_in_progress);
        }
    },
    REMOTELY_AUTHORIZED(22),
    REMOTE_AUTHORIZATION_FAILED(23) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_remote_authorization_failed);
        }
    },
    PROXY_ACCOUNT_ONLY(24) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_proxy_account_only_error);
        }
    },
    MAXIMUM_ATTEMPTS_EXCEEDED(25) {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
        }
    },
    SAME_DEPLOYMENT_PROXY_LOGIN(26);

    /**
     * The codes run 0 to 26 with no gaps or repeats, in declaration order, so each code maps to
     * exactly one constant.
     */
    private final int value;

    SamlError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() in order and returns the first constant with a matching code. A code outside
     * 0 to 26, such as 99 or -1, returns UNKNOWN_ERROR instead of throwing.
     */
    public static SamlError toSamlError(int value) {
        for (SamlError error : values()) {
            if (error.getValue() == value) {
                return error;
            }
        }

        return UNKNOWN_ERROR;
    }

    /**
     * The generic message is shared by 11 constants that have no override, including PENDING,
     * INVALID_IDP, PASSWORD_EXPIRED and SAME_DEPLOYMENT_PROXY_LOGIN.
     */
    public String getErrorMessage(Context context) {
        return context.getString(R.string.wp_prelogin_saml_error_default);
    }

    public String getErrorMessageWithCode(Context context) {
        // The call dispatches to the constant's own override, so a per-constant message is picked
        // up here automatically.
        String message = getErrorMessage(context);
        if (StringUtils.isNullOrEmpty(message)) {
            return "";
        } else {
            // The format string receives the message first and the code second. For example,
            // SESSION_EXPIRED passes its session-expired text and 5.
            return String.format(context.getString(R.string.wp_prelogin_saml_error_code), message, value);
        }
    }
}
