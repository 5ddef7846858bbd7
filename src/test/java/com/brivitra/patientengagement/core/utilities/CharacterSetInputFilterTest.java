/*
 * Puts CharacterSetInputFilter on an EditText. It checks that text within the accepted character
 * set goes in, while any insertion holding a character outside the set is refused whole.
 */
package com.brivitra.patientengagement.core.utilities;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CharacterSetInputFilterTest {

    @Test
    public void onlyTextTheServerCanStoreIsTakenIn() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        name.setFilters(new InputFilter[]{new CharacterSetInputFilter(RuntimeEnvironment.getApplication(), false)});

        name.setText("Zo\u00eb \u00c5berg \u20ac5");
        assertEquals("Zo\u00eb \u00c5berg \u20ac5", name.getText().toString());

        // The space before the check mark is refused too, so the filter rejects the whole
        // insertion instead of stripping one character.
        name.append(" \u2713");
        assertEquals("Zo\u00eb \u00c5berg \u20ac5", name.getText().toString());

        // Replacing indices 0 to 3 with a refused character keeps the three old characters in
        // place.
        name.getText().replace(0, 3, "\u0416");
        assertEquals("an unstorable replacement leaves the text as it was", "Zo\u00eb \u00c5berg \u20ac5", name.getText().toString());

        name.getText().replace(0, 3, "Ann");
        assertEquals("Ann \u00c5berg \u20ac5", name.getText().toString());
    }
}
