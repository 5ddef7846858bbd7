/*
 * Maps numeric health data codes to enum constants and describes how each type is fetched from
 * Google Fit. Each constant stores its code, and the synced types override hooks for their icon,
 * their Google Fit value type, unit conversion into the cache's unit and the data source id.
 * toDataType turns a stored code back into a constant, falling back to UNKNOWN.
 * getGoogleFitRestRequestUrl and isGoogleFitRow both key off getGoogleFitRestRequestContent, so a
 * type with empty content gets an empty URL and is not treated as synced. Plain constants keep the
 * base defaults: no icon, null value type, identity conversion and positive-only sign.
 */
package epic.mychart.android.library.trackmyhealth;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.googlefit.ReadingValueType;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UnitConversionUtil;

import java.util.Date;

/**
 * An enumeration that represents the types of health data, along with the Google Fit details for
 * the types that can be synced from Google Fit.
 */
public enum HealthDataType {
    // Body
    HEIGHT(32000) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_body;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        // Converts a height reading into meters for the cache, picking the conversion by the
        // normalized unit string; for example "feet" goes through feetToMeters and "meters" is
        // returned unchanged.
        @Override
        public double googleFitToCache(double value, String unit) {
            switch (TextHelper.normalize(unit)) {
                case "m":
                case "meter":
                case "meters":
                    return value;
                case "cm":
                case "centimeter":
                case "centimeters":
                    return UnitConversionUtil.centimetersToMeters(value);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConversionUtil.feetToMeters(value);
                case "in":
                case "inch":
                case "inches":
                // Any unit not listed above, including an unrecognized string, falls through with
                // the inch cases and is converted as inches.
                default:
                    return UnitConversionUtil.inchesToMeters(value);
            }
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.height:com.google.android.gms:merge_height";
        }
    },
    /**
     * Constants with no body take every base default: icon 0, null value type, empty request
     * content, so they are neither requested nor counted as Google Fit rows.
     */
    BODY_FAT_PERCENTAGE(32004),
    /**
     * Reuses the HEIGHT icon and declares a float value type, but its empty request content means
     * getGoogleFitRestRequestUrl returns "" and isGoogleFitRow is false.
     */
    BODY_TEMPERATURE(32006) {
        @Override
        public int getImageResourceId() {
            return HEIGHT.getImageResourceId();
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    WEIGHT(32001) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_weight;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        // Weight is cached in kilograms; kilogram spellings pass through unchanged.
        @Override
        public double googleFitToCache(double value, String unit) {
            switch (TextHelper.normalize(unit)) {
                case "kg":
                case "kilogram":
                case "kilograms":
                    return value;
                case "lb":
                case "lbs":
                case "pound":
                case "pounds":
                // Pound spellings and every unmatched unit are converted as pounds.
                default:
                    return UnitConversionUtil.poundsToKilograms(value);
            }
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.weight:com.google.android.gms:merge_weight";
        }
    },
    LEAN_BODY_MASS(32002),
    BODY_MASS_INDEX(32003),

    // Vitals
    HEART_RATE(32005) {
        // Has no googleFitToCache override, so heart rate values are cached exactly as received.
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_pulse;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm";
        }
    },
    SYSTOLIC(32007) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_bloodpressure;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_pressure:com.google.android.gms:merged";
        }
    },
    /**
     * Delegates its request content, icon and value type to SYSTOLIC, so both blood pressure
     * components read the same data source and must change together.
     */
    DIASTOLIC(32008) {
        @Override
        public String getGoogleFitRestRequestContent() {
            return SYSTOLIC.getGoogleFitRestRequestContent();
        }

        @Override
        public int getImageResourceId() {
            return SYSTOLIC.getImageResourceId();
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return SYSTOLIC.getGoogleFitValueType();
        }
    },
    RESPIRATORY_RATE(32009),
    FORCED_VITAL_CAPACITY(32015),
    FORCED_EXPIRATORY_VOLUME(32016),
    PEAK_EXPIRATORY_FLOW_RATE(32017),
    INHALER_USAGE(32025),
    /**
     * Has an icon and value type like the synced types, but its empty request content keeps it out
     * of Google Fit requests.
     */
    OXYGEN_SATURATION(32010) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_blood_drop;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    PERIPHERAL_PERFUSION(32011),
    BLOOD_ALCOHOL_CONTENT(32014),
    BLOOD_GLUCOSE(32012) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_glucose;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        // Blood glucose is cached in mmol/L; mmol spellings pass through unchanged.
        @Override
        public double googleFitToCache(double value, String unit) {
            switch (TextHelper.normalize(unit)) {
                case "mmol":
                case "mmoll":
                case "mmol/l":
                    return value;
                case "mgdl":
                case "mg/dl":
                // "mgdl", "mg/dl" and any unmatched unit are converted from mg/dL to mmol/L.
                default:
                    return UnitConversionUtil.mgPerDlToMmolPerL(value);
            }
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_glucose:com.google.android.gms:merged";
        }
    },
    ELECTRODERMAL_ACTIVITY(32013),

    // Activity
    STEP_COUNT(32018) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_steps;
        }

        // The only type whose Google Fit value type is INTEGER_VALUE; all other typed constants
        // use FLOAT_POINT_VALUE.
        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.INTEGER_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps";
        }
    },
    DISTANCE_WALKING_RUNNING(32019) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_running;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        // Distance is cached in meters; kilometers and feet get their own conversions.
        @Override
        public double googleFitToCache(double value, String unit) {
            switch (TextHelper.normalize(unit)) {
                case "m":
                case "meter":
                case "meters":
                    return value;
                case "km":
                case "kilometer":
                case "kilometers":
                    return UnitConversionUtil.kilometersToMeters(value);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConversionUtil.feetToMeters(value);
                case "mi":
                case "mile":
                case "miles":
                // Mile spellings and any unmatched unit are converted as miles.
                default:
                    return UnitConversionUtil.milesToMeters(value);
            }
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta";
        }
    },
    DISTANCE_CYCLING(32020),
    /**
     * Like BODY_TEMPERATURE, it has an icon and value type but empty request content, so it is not
     * synced.
     */
    BASAL_ENERGY_BURNED(32021) {
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_flame;
        }

        @Override
        public ReadingValueType getGoogleFitValueType() {
            return ReadingValueType.FLOAT_POINT_VALUE;
        }

        @Override
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    ACTIVE_ENERGY_BURNED(32022),
    FLOORS_CLIMBED(32023),
    NUMBER_OF_TIMES_FALLEN(32024),

    // Nutrition
    DIETARY_FAT_TOTAL(32026),
    DIETARY_FAT_POLYUNSATURATED(32027),
    DIETARY_FAT_MONOUNSATURATED(32028),
    DIETARY_FAT_SATURATED(32029),
    DIETARY_CHOLESTEROL(32030),
    DIETARY_SODIUM(32031),
    DIETARY_CARBOHYDRATES(32032),
    DIETARY_FIBER(32033),
    DIETARY_SUGAR(32034),
    DIETARY_ENERGY_CONSUMED(32035),
    DIETARY_PROTEIN(32036),
    DIETARY_VITAMIN_A(32037),
    DIETARY_THIAMIN(32038),
    DIETARY_RIBOFLAVIN(32039),
    DIETARY_NIACIN(32040),
    DIETARY_PANTOTHENIC_ACID(32041),
    DIETARY_VITAMIN_B6(32042),
    DIETARY_BIOTIN(32043),
    DIETARY_FOLIC_ACID(32044),
    DIETARY_VITAMIN_B12(32045),
    DIETARY_VITAMIN_C(32046),
    DIETARY_VITAMIN_D(32047),
    DIETARY_VITAMIN_E(32048),
    DIETARY_VITAMIN_K(32049),
    DIETARY_CALCIUM(32050),
    DIETARY_IRON(32051),
    DIETARY_PHOSPHORUS(32052),
    DIETARY_IODINE(32053),
    DIETARY_MAGNESIUM(32054),
    DIETARY_ZINC(32055),
    DIETARY_SELENIUM(32056),
    DIETARY_COPPER(32057),
    DIETARY_MANGANESE(32058),
    DIETARY_CHROMIUM(32059),
    DIETARY_MOLYBDENUM(32060),
    DIETARY_CHLORIDE(32061),
    DIETARY_POTASSIUM(32062),
    DIETARY_CAFFEINE(32063),

    /**
     * Sentinel returned by toDataType when no constant has the requested code; its own code is -1,
     * so toDataType(-1) also yields UNKNOWN.
     */
    UNKNOWN(-1);

    /**
     * The numeric code used to persist and look up the type; each constant shown has a distinct
     * code, so lookup by code is unambiguous.
     */
    private int _value;

    HealthDataType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Scans the constants linearly and returns the first whose code matches; for example 32008
     * gives DIASTOLIC and 99 gives UNKNOWN.
     */
    public static HealthDataType toDataType(int value) {
        for (HealthDataType dataType: HealthDataType.values()) {
            if (dataType.getValue() == value) {
                return dataType;
            }
        }

        return UNKNOWN;
    }

    // Returns a URL that points to the Google Fit REST API to request data.  Construct the URL differently
    //  depending on if this is for a brand new cursor or an existing, in-use cursor.
    public String getGoogleFitRestRequestUrl(Date startTime, Date endTime, String cursor) {
        // A type with no data source id yields an empty URL instead of a malformed one, so callers
        // can detect unsupported types by checking for "".
        String googleFitRestRequestContent = getGoogleFitRestRequestContent();
        if (StringUtils.isNullOrEmpty(googleFitRestRequestContent)) {
            return "";
        }

        // Google Fit wants dates as nanoseconds, so add 6 zeros to milliseconds
        if (StringUtils.isNullOrEmpty(cursor)) {
            // With a null or empty cursor the datasets range form is used; for example start 1000
            // ms and end 2000 ms produce ".../datasets/1000000000-2000000000".
            return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" +
                    googleFitRestRequestContent + "/datasets/" + startTime.getTime() + "000000-" + endTime.getTime() +
                    "000000";
        }
        // With a cursor, startTime and endTime are ignored and the cursor becomes the pageToken of
        // the dataPointChanges request, URI-encoded so reserved characters survive in the query
        // string.
        return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" +
                googleFitRestRequestContent + "/dataPointChanges?pageToken=" + Uri.encode(cursor);
    }
    
    /**
     * Retrieves the string that identifies this data type as a Google Fit data source in the "dataSources" part of
     * the request URL.  Empty if this data type is not requested from Google Fit.
     */
    public String getGoogleFitRestRequestContent() {
        // Default for non-synced types; synced constants override it with their data source id,
        // and empty here turns off both URL building and isGoogleFitRow.
        return "";
    }

    /**
     * Retrieves the sign restriction for the data point values of this data type.
     */
    public SignRestriction getSign() {
        // No constant overrides this, so every type currently reports POSITIVE_ONLY.
        return SignRestriction.POSITIVE_ONLY;
    }

    /**
     * Retrieves the ReadingValueType for the data in the Google Fit system.
     */
    public ReadingValueType getGoogleFitValueType() {
        // Returns null for constants without an override, such as BODY_FAT_PERCENTAGE, so callers
        // reading it for a non-synced type get null.
        return null;
    }

    /**
     * Retrieves the drawable resource used as the icon for this data type.
     */
    public int getImageResourceId() {
        // 0 stands for no drawable; only constants that override this supply an icon.
        return 0;
    }

    /**
     * Converts the value obtained from Google Fit from its original unit type to the unit type
     * used in the cache.
     */
    public double googleFitToCache(double value, String unit) {
        // Identity by default; only HEIGHT, WEIGHT, BLOOD_GLUCOSE and DISTANCE_WALKING_RUNNING
        // convert units, and HEART_RATE, SYSTOLIC, DIASTOLIC and STEP_COUNT are cached as
        // received.
        return value;
    }

    /**
     * True for exactly eight constants: HEIGHT, WEIGHT, HEART_RATE, SYSTOLIC, DIASTOLIC,
     * BLOOD_GLUCOSE, STEP_COUNT and DISTANCE_WALKING_RUNNING.
     */
    boolean isGoogleFitRow() {
        // A data type with Google Fit request content is synced from Google Fit
        return !StringUtils.isNullOrEmpty(getGoogleFitRestRequestContent());
    }
}
