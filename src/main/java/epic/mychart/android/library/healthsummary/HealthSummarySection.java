package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

/**
 * Sections available in the health summary.
 */
public enum HealthSummarySection {
    /**
     * The Allergies section.
     */
    Allergies {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_allergiestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_allergies_icon;
        }

        @Override
        boolean isEnabled() {
            // Each section is shown only when its matching server flag is present for the current
            // session.
            return Session.hasCurrentFlag("ALLERGIES");
        }

        @Override
        BaseHealthSummaryFragment makeFragment() {
            return new AllergyFragment();
        }

        /**
         * Get the querry parameter associated to the section.
         *
         * @return the querry parameter associated to the section.
         */
        @Override
        public String getURLQueryParameter() {
            return "allergies";
        }
    },
    /**
     * The Immunizations section.
     */
    Immunizations {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_immunizationstitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_immunizations_icon;
        }

        @Override
        boolean isEnabled() {
            return Session.hasCurrentFlag("IMMUNIZATIONS");
        }

        @Override
        BaseHealthSummaryFragment makeFragment() {
            // The immunizations section uses HealthSummaryFragment instead of a type-specific
            // subclass.
            return new HealthSummaryFragment();
        }

        /**
         * Get the querry parameter associated to the section.
         *
         * @return the querry parameter associated to the section.
         */
        @Override
        public String getURLQueryParameter() {
            return "immunizations";
        }
    },
    /**
     * The Health Issues section.
     */
    HealthIssues {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_healthissuestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_health_issues_icon;
        }

        @Override
        boolean isEnabled() {
            return Session.hasCurrentFlag("HEALTHISSUES");
        }

        @Override
        BaseHealthSummaryFragment makeFragment() {
            return new HealthIssuesFragment();
        }

        /**
         * Get the querry parameter associated to the section.
         *
         * @return the querry parameter associated to the section.
         */
        @Override
        public String getURLQueryParameter() {
            return "healthissues";
        }
    };

    /**
     * Gets the text associated with the enum.
     *
     * @param context The context used to load the text.
     * @return the text associated with the HealthSummarySection.
     */
    abstract String getText(Context context);

    /**
     * Gets the query parameter associated with the enum.
     *
     * @return the query parameter associated with the HealthSummarySection.
     */
    public abstract String getURLQueryParameter();

    /**
     * Gets the icon resource ID associated with the enum.
     *
     * @return the icon resource ID associated with the HealthSummarySection.
     */
    abstract int getIcon();

    /**
     * Gets if the service feature flag for the section is enabled.
     *
     * @return if the service feature flag for the HealthSummarySection is enabled.
     */
    abstract boolean isEnabled();

    /**
     * Creates a Fragment which will display the section.
     *
     * @return the Fragment created for the HealthSummarySection.
     */
    abstract BaseHealthSummaryFragment makeFragment();

    /**
     * Gets an array of the HealthSummarySection in the correct order (by default Allergies, Immunizations,
     * Health Issues, or the reverse of this).
     *
     * @param reverse If the list should be reversed from the default.
     * @return the array of the HealthSummarySection.
     */
    public static HealthSummarySection[] getOrderedValues(boolean reverse) {
        // values() returns a new array on every call, so reversing it in place does not affect
        // other callers.
        HealthSummarySection[] sections = values();
        if (reverse) {
            // Swaps from both ends toward the middle; with 3 sections, only index 0 and index 2
            // trade places.
            for (int index = 0; index < sections.length / 2; ++index) {
                HealthSummarySection swap = sections[index];
                sections[index] = sections[sections.length - index - 1];
                sections[sections.length - index - 1] = swap;
            }
        }
        return sections;
    }

    /**
     * Gets the HealthSummarySection specified by an query parameter.
     *
     * @param query The query parameter specifying a HealthSummarySection.
     * @return the HealthSummarySection specified by the query parameter.
     */
    public static HealthSummarySection getFromQueryParameter(String query) {
        if (Allergies.getURLQueryParameter().equals(query)) {
            return Allergies;
        }
        if (Immunizations.getURLQueryParameter().equals(query)) {
            return Immunizations;
        }
        if (HealthIssues.getURLQueryParameter().equals(query)) {
            return HealthIssues;
        }
        // Returns null for an unknown or null query, so callers need to handle a missing section.
        return null;
    }
}
