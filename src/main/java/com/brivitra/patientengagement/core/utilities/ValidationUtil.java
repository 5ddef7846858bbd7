package com.brivitra.patientengagement.core.utilities;

import android.util.Patterns;

/**
 * Checks the form of values that users enter.
 */
public class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * @return true if the text, without surrounding whitespace, has the form of an email address.
     */
    public static boolean isValidEmail(CharSequence email) {
        if (StringUtils.isNullOrWhiteSpace(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }
}
