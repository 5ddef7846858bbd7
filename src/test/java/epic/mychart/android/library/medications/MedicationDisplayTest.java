/*
 * Checks MedicationDisplay's text helpers on medications parsed from XML. The refill text switches
 * between zero, singular, plural and non-numeric wording. It becomes an expiry message when a
 * medication is expired and has a date, and it is empty when there is no refill data. Names and
 * subtext fall back from one field to another, and hasZeroRefills and shouldHighlightRefillText
 * are checked on a few values.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class MedicationDisplayTest {

    /**
     * Parses the given fields inside a Medication root the way server XML is read, so elements
     * that are left out stay unset.
     */
    private static Medication medication(String fields) {
        return XmlUtils.parseObject("<Medication>" + fields + "</Medication>", "Medication", Medication.class);
    }

    @Test
    public void refillTextTellsTheRefillsLeftOrTheExpiry() {
        Context context = RuntimeEnvironment.getApplication();
        // 0, 1 and 3 give the zero, singular and plural wordings, and a non-numeric value is shown
        // as given after "Refills:".
        assertEquals("No refills remaining", MedicationDisplay.getRefillText(medication("<RefillsRemaining>0</RefillsRemaining>"), context));
        assertEquals("1 refill remaining", MedicationDisplay.getRefillText(medication("<RefillsRemaining>1</RefillsRemaining>"), context));
        assertEquals("3 refills remaining", MedicationDisplay.getRefillText(medication("<RefillsRemaining>3</RefillsRemaining>"), context));
        assertEquals("Refills: as needed", MedicationDisplay.getRefillText(medication("<RefillsRemaining>as needed</RefillsRemaining>"), context));
        // With no RefillsRemaining element the text is empty.
        assertEquals("", MedicationDisplay.getRefillText(medication(""), context));

        String expired = MedicationDisplay.getRefillText(medication("<RefillsRemaining>2</RefillsRemaining>"
                + "<IsExpired>true</IsExpired><ExpirationDate>2026-01-15</ExpirationDate>"), context);
        // Only the prefix and the year are checked, because the rest of the date depends on how
        // dates are formatted.
        assertTrue(expired, expired.startsWith("Prescription expired on ") && expired.contains("2026"));
        // Expired without a date: the refill count is still told.
        assertEquals("3 refills remaining", MedicationDisplay.getRefillText(medication("<RefillsRemaining>3</RefillsRemaining><IsExpired>true</IsExpired>"), context));

        // "00" counts as zero refills, while "none" does not count as zero.
        assertTrue(MedicationDisplay.hasZeroRefills(medication("<RefillsRemaining>00</RefillsRemaining>")));
        assertFalse(MedicationDisplay.hasZeroRefills(medication("<RefillsRemaining>2</RefillsRemaining>")));
        assertFalse(MedicationDisplay.hasZeroRefills(medication("<RefillsRemaining>none</RefillsRemaining>")));
        // An expired medication with a date is highlighted even without a refill count.
        assertTrue(MedicationDisplay.shouldHighlightRefillText(medication("<IsExpired>true</IsExpired><ExpirationDate>2026-01-15</ExpirationDate>")));
    }

    @Test
    public void namesAndSubtextFallBackInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Lisinopril 10 mg", MedicationDisplay.getDisplayName(medication("<PrimaryName>Lisinopril 10 mg</PrimaryName><OrderName>Order</OrderName>"), context));
        // Without a PrimaryName element the OrderName is used.
        assertEquals("Order", MedicationDisplay.getDisplayName(medication("<OrderName>Order</OrderName>"), context));

        // With both fields present they are joined with ", "; with only one present, that one is
        // used alone.
        assertEquals("Zestril, 1 tablet daily", MedicationDisplay.getSubtext(medication("<CommonName>Zestril</CommonName><DosageText>1 tablet daily</DosageText>"), context));
        assertEquals("Zestril", MedicationDisplay.getSubtext(medication("<CommonName>Zestril</CommonName>"), context));
        assertEquals("1 tablet daily", MedicationDisplay.getSubtext(medication("<DosageText>1 tablet daily</DosageText>"), context));

        assertEquals("Take with food", MedicationDisplay.getInstructions(medication("<Instructions>Take with food</Instructions>"), context));
        // A null medication gives an empty string.
        assertEquals("", MedicationDisplay.getInstructions(null, context));
    }
}
