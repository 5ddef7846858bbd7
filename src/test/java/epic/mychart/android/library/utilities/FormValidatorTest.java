/*
 * Checks FormValidator's card, email and phone checks against fixed inputs, each one expected to
 * pass or fail.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        assertTrue(FormValidator.isValidCreditCard("4111 1111 1111 1111"));
        assertTrue(FormValidator.isValidCreditCard("5500-0000-0000-0004"));
        // Luhn trace for 79927398713: from the right, doubling every second digit gives 2, 7 (from
        // 16), 6, 4 and 9 (from 18), which sum to 28; the other digits sum to 42; 70 ends in 0, so
        // it passes, while a last digit of 0 gives 67, which fails.
        assertTrue(FormValidator.isValidCreditCard("79927398713"));
        assertFalse(FormValidator.isValidCreditCard("79927398710"));
        assertFalse(FormValidator.isValidCreditCard("4111 1111 1111 1112"));
    }

    @Test
    public void emailsAndPhoneNumbersAreChecked() {
        assertTrue(FormValidator.isValidEmail("pat.doe+mail@clinic.org"));
        assertFalse(FormValidator.isValidEmail("pat.doe@clinic"));
        assertFalse(FormValidator.isValidEmail("pat doe@clinic.org"));
        assertTrue(FormValidator.isValidPhoneNumber("(608) 555-1234"));
        assertTrue(FormValidator.isValidPhoneNumber("+1 608.555.1234"));
        assertFalse(FormValidator.isValidPhoneNumber("108-555-1234"));
        assertFalse(FormValidator.isValidPhoneNumber("608-555-123"));
    }
}
