package epic.mychart.android.library.googlefit;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Google Fit permissions that are enabled.
 */
enum GoogleFitScope {

    ACTIVITY_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.activity.read";
        }
    },
    BODY_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.body.read";
        }
    },
    LOCATION_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.location.read";
        }
    },
    /**
     * Defined but not requested; disabled scopes are left out of getEnabledScopes.
     */
    NUTRITION_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.nutrition.read";
        }

        @Override
        boolean isEnabled() {
            return false;
        }
    },
    BLOOD_GLUCOSE_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.blood_glucose.read";
        }
    },
    BLOOD_PRESSURE_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.blood_pressure.read";
        }
    },
    BODY_TEMPERATURE_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.body_temperature.read";
        }

        @Override
        boolean isEnabled() {
            return false;
        }
    },
    OXYGEN_SATURATION_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.oxygen_saturation.read";
        }

        @Override
        boolean isEnabled() {
            return false;
        }
    },
    REPRODUCTIVE_HEALTH_READ {
        @Override
        String getScope() {
            return "https://www.googleapis.com/auth/fitness.reproductive_health.read";
        }

        @Override
        boolean isEnabled() {
            return false;
        }
    };

    /**
     * Get a list of the enabled scopes that we will request.
     * @return A {@link List} of the scopes that are enabled.
     */
    static List<GoogleFitScope> getEnabledScopes() {
        // Order follows the enum declaration order.
        List<GoogleFitScope> scopes = new ArrayList<>();
        for (GoogleFitScope scope : values()) {
            if (scope.isEnabled()) {
                scopes.add(scope);
            }
        }
        return scopes;
    }

    /**
     * Returns an OAuth 2.0 scope string used for requesting this permission.
     * @return The OAuth 2.0 scope string.
     */
    abstract String getScope();

    /**
     * Whether this scope should be enabled.
     * @return true if this scope should be requested, false otherwise.
     */
    boolean isEnabled() {
        // Scopes are requested by default unless a constant overrides this.
        return true;
    }

}
