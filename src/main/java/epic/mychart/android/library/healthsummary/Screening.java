package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

/**
 * Data model class for health maintenance screenings.
 */
public class Screening extends HealthSummaryItem {

    /**
     * Gson maps the string codes "0".."2" through SerializedName; a code not listed leaves the
     * field null, which getType reports as Unknown.
     */
    public enum ScreeningType {
        @SerializedName("0")
        Unknown(0),
        @SerializedName("1")
        TB(1),
        @SerializedName("2")
        Immunizations(2);

        private final int _value;
        /**
         * The int value must match the serialized code, because getEnum and the web screening
         * parameter rely on it.
         */
        ScreeningType(int value) {
            _value = value;
        }

        public int getValue() { return _value; }
        /**
         * Maps a value to its corresponding enum.
         *
         * @param value The value to retrieve. If no such value exists, will return {@link #Unknown}.
         * @return Corresponding enum of value.
         */
        public static ScreeningType getEnum(int value) {
            // Linear scan over the constants; an unmatched value such as 7 returns Unknown instead
            // of throwing.
            for (ScreeningType screeningType : ScreeningType.values()) {
                if (screeningType.getValue() == value) {
                    return screeningType;
                }
            }
            return Unknown;
        }
    }

    /**
     * Status codes "0".."5" are mapped the same way; an unlisted code deserializes to null and is
     * reported as Unknown.
     */
    public enum ScreeningStatus {
        @SerializedName("0")
        Unknown(0),
        @SerializedName("1")
        NotStarted(1),
        @SerializedName("2")
        DocumentationRequired(2),
        @SerializedName("3")
        DocumentationSubmitted(3),
        @SerializedName("4")
        FollowUpNeeded(4),
        @SerializedName("5")
        Completed(5);

        private final int _value;
        ScreeningStatus(int value) {
            _value = value;
        }

        public int getValue() { return _value; }
        /**
         * Maps a value to its corresponding enum.
         *
         * @param value The value to retrieve. If no such value exists, will return {@link #Unknown}.
         * @return Corresponding enum of value.
         */
        public static ScreeningStatus getEnum(int value) {
            for (Screening.ScreeningStatus screeningStatus : Screening.ScreeningStatus.values()) {
                if (screeningStatus.getValue() == value) {
                    return screeningStatus;
                }
            }
            return Unknown;
        }
    }

    @SerializedName("Type")
    private ScreeningType type;
    @SerializedName("Status")
    private ScreeningStatus status;
    @SerializedName("Instructions")
    private String instructions;
    @SerializedName("TemplateID")
    private String templateId;
    @SerializedName("DisplayName")
    private String displayName;

    /**
     * Getter for instructions field.
     *
     * @return the instructions
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * Getter for the template ID
     * @return the template ID of the screening
     */
    public String getTemplateId() { return templateId; }

    /**
     * Gets a user friendly name for the screening.
     * @return The display name.
     */
    public String getDisplayName() { return displayName; }
    /**
     * Getter for status field.
     *
     * If status is null, returns {@link ScreeningStatus#Unknown}.
     *
     * @return the status
     */
    public ScreeningStatus getStatus() {
        // Never returns null, so switch statements on the status cannot throw
        // NullPointerException.
        return status != null ? status : ScreeningStatus.Unknown;
    }

    /**
     * Getter for type field.
     *
     * If type is null, returns {@link ScreeningType#Unknown}.
     *
     * @return the type
     */
    public ScreeningType getType() {
        return type != null ? type : ScreeningType.Unknown;
    }

    /**
     * Only NotStarted and DocumentationRequired show the action button; bindButtonText has text
     * for exactly these two.
     */
    public boolean isActionRequired() { return getStatus() == ScreeningStatus.NotStarted
            || getStatus() == ScreeningStatus.DocumentationRequired; }
}
