/*
 * Exposes inline education content through a type and a key, where each type pairs a short code
 * with a numeric value.
 */
package com.brivitra.patientengagement.core.inlineeducation;

/**
 *  For fetching inline education content.
 */
public interface IInlineEducationSource {
    enum InlineEducationType {
        DIAGNOSES("LPL", 1),
        MEDICATIONS("ORD", 2),
        PROCEDURES("ORP", 3),
        /**
         * Shares its code with MEDICATIONS, so only getValue tells these two types apart.
         */
        LAB_RESULTS("ORD", 4);

        private final String _ini;
        private int _value;

        InlineEducationType(String ini, int value) {
            _ini = ini;
            _value = value;
        }

        public String getINI() {
            return _ini;
        }

        public int getValue(){
            return _value;
        }
    }

    InlineEducationType getType();
    String getKey();
}
