package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.ValidationUtil;

import epic.mychart.android.library.general.AuthenticateResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class containing a few common form validation methods.
 */

public final class FormValidator {

    /**
     * A valid credit card should conform to the Luhn Algorithm:
     * 1. Drop any non-numeric characters
     * 2. Start from the right and alternate double/normal
     * 3. Add the resulting digits
     * 4. If the final result is a multiple of 10, the card is valid.
     * @param creditCardString A string representing a credit card.
     * @return True if the string conforms to what is expected of the typical credit card structure.
     */
    public static boolean isValidCreditCard(String creditCardString) {
        boolean isValid = false;
        // Non-digits are stripped first, so an empty or all-letter string sums to 0 and counts as
        // valid.
        creditCardString = creditCardString.replaceAll("\\D", "");
        int sum = 0;
        int length = creditCardString.length();

        // Starting from the rightmost digit, every second digit is doubled, beginning with the
        // second from the right.
        for (int i = length - 1, double_it = 0; i >= 0; i--) {
            // Parse the ith digit in the cardstring as an integer.
            int digit = Integer.parseInt(creditCardString.substring(i, i + 1));

            // Double every other digit.
            if (double_it > 0) {
                digit *= 2;
                if (digit > 9) {
                    // For doubled digits above 9 this equals the sum of the digits; 8 doubled is
                    // 16, which becomes 7.
                    digit = (digit % 10) + 1;
                }
            }
            double_it = 1- double_it;

            // Sum the digits.
            sum += digit;
        }

        if (sum % 10 == 0) {
            isValid = true;
        }

        return isValid;
    }

    public static boolean isValidEmail(String email) {
        // The feature flag chooses between the shared validator and the local regex below.
        if (Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.NEW_EMAIL_VALIDATE_API)){
            return ValidationUtil.isValidEmail(email);
        } else {
            // The top-level domain must be 2 to 4 letters, so longer ones are rejected by this
            // branch.
            String emailRegex = "[A-Z0-9a-z!#$\\%&'*+-/=?^_`\\{|\\}~.]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
            Pattern emailPattern = Pattern.compile(emailRegex);
            Matcher emailMatcher = emailPattern.matcher(email);
            return emailMatcher.matches();
        }
    }

    @Deprecated
    public static boolean isValidPhoneNumber(String phone){
    	//optional leading plus sign and optional leading 0 or 1, then a three digit area code
    	//(optionally in parentheses) and a seven digit number, with optional dash, space or dot separators
    	String phoneRegex = "^[+]?[01]?[- .]?(\\([2-9]\\d{2}\\)|[2-9]\\d{2})[- .]?\\d{3}[- .]?\\d{4}$";
    	Pattern phonePattern = Pattern.compile(phoneRegex);
    	Matcher phoneMatcher = phonePattern.matcher(phone);
    	return phoneMatcher.matches();
    }
}
