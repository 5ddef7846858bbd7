/*
 * Maps the numeric allergy type from the feed to an enum constant and gives each constant the
 * drawable shown for it; the number also round-trips through Allergy parcels via getValue and
 * getType.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.R;

/**
 * Type of an allergy by its numeric value, with the icon used to show it.
 */
public enum AllergyType {
    UNKNOWN(0) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_default;
        }
    },
    SYSTEMIC(1) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_systemic;
        }
    },
    /**
     * DRUG_CLASS, DRUG_INGREDIENT and DRUG share the same drug icon.
     */
    DRUG_CLASS(2) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_drug;
        }
    },
    FOOD(3) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_food;
        }
    },
    ENVIRONMENTAL(4) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_environment;
        }
    },
    ANIMAL(5) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_animal;
        }
    },
    PLANT(6) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_plant;
        }
    },
    CHEMICAL(7) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_chemical;
        }
    },
    DRUG_INGREDIENT(8) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_drug;
        }
    },
    DRUG(9) {
        @Override
        public int iconResource() {
            return R.drawable.wp_allergy_drug;
        }
    };

    /**
     * The number the feed and parcels use for this type; each constant has a different one.
     */
    private int mValue;

    AllergyType(int value) {
        this.mValue = value;
    }

    /**
     * Get the value associated with the type.
     * @return The value of the type as an int.
     */
    public int getValue() {
        return this.mValue;
    }

    /**
     * Each constant overrides this with its own drawable resource id.
     */
    public abstract int iconResource();

    public static AllergyType getType(int value) {
        // Scans all constants in declaration order; a value with no match, such as 12 or -1, falls
        // back to UNKNOWN instead of null.
        for (AllergyType type: AllergyType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
