/*
 * Tests the home menu search filter two ways: direct search calls over a small parsed menu, and
 * typed text through onTextChanged, where results reach a callback only after a pause. The direct
 * case checks matching by name or keyword, case and accent folding, one row per shortcut, and the
 * bold span on the matched keyword. It also checks that search returns null, not an empty list,
 * for an empty query and for the CJK query. The typed case checks that only the last text is
 * searched and that clearing the text answers at once with null.
 */
package com.brivitra.patientengagement.homepage.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuRow;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {

    private static SearchFilter filterWithMenu() {
        // The results shortcut matches "lab" only through its two synonyms, the café item needs
        // accent folding to match, and the billing shortcut matches by name.
        MenuSection[] sections = GsonUtil.getGson().fromJson("["
                + "{\"Id\":\"health\",\"Name\":\"My Record\",\"Items\":["
                + "  {\"Id\":\"results\",\"Name\":\"Test Results\",\"Synonyms\":[\"labs\",\"Lab work\"]},"
                + "  {\"Id\":\"cafe\",\"Name\":\"Café Menu\"}]},"
                + "{\"Id\":\"billing\",\"Name\":\"Billing\",\"Items\":["
                + "  {\"Id\":\"pay\",\"Name\":\"Pay Lab Bills\"}]}]", MenuSection[].class);
        SearchFilter filter = new SearchFilter();
        filter.setMenuItems(Arrays.asList(sections));
        return filter;
    }

    @Test
    public void searchMatchesNamesAndKeywordsOncePerShortcutIgnoringCaseAndAccents() {
        SearchFilter filter = filterWithMenu();

        // The query is upper case. The results shortcut matches both synonyms yet gives a single
        // row, showing the first matching keyword.
        List<MenuRow> rows = filter.search("LAB");
        assertEquals(2, rows.size());
        // Matched through a keyword: the name above, the keyword below it with the match in bold
        assertEquals("Test Results", rows.get(0).getTitle().toString());
        assertEquals("labs", rows.get(0).getSubtitle().toString());
        Spanned keyword = (Spanned) rows.get(0).getSubtitle();
        StyleSpan[] bold = keyword.getSpans(0, keyword.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The bold span covers offsets 0 to 3, which is just the matched "lab" within "labs".
        assertEquals(0, keyword.getSpanStart(bold[0]));
        assertEquals(3, keyword.getSpanEnd(bold[0]));
        // Matched by name: the name alone, in the order of the sections
        assertEquals("Pay Lab Bills", rows.get(1).getTitle().toString());
        // A name match carries no subtitle.
        assertNull(rows.get(1).getSubtitle());

        List<MenuRow> accented = filter.search("cafe");
        assertEquals(1, accented.size());
        assertEquals("Café Menu", accented.get(0).getTitle().toString());

        // A Latin query with no match gives an empty list, unlike the null results below.
        assertEquals(0, filter.search("xray").size());
        assertNull(filter.search(""));
        assertNull(filter.search("日本"));
    }

    @Test
    public void typingWaitsForAPauseAndOnlyTheLastTextIsSearched() {
        SearchFilter filter = filterWithMenu();
        final List<List<MenuRow>> delivered = new ArrayList<>();
        filter.setCallback(new SearchFilter.ResultsCallback() {
            @Override
            public void onResultsChanged(List<MenuRow> searchResults) {
                delivered.add(searchResults);
            }
        });

        // Two quick edits, where the second replaces the first before any search runs.
        filter.onTextChanged("lab", 0, 0, 3);
        filter.onTextChanged("test", 0, 3, 4);
        // At 150 ms after the last edit nothing has been delivered, and by 250 ms one list has
        // arrived, so the pause falls between the two. The single "Test Results" row shows the
        // earlier text was never searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0, delivered.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, delivered.size());
        assertEquals(1, delivered.get(0).size());
        assertEquals("Test Results", delivered.get(0).get(0).getTitle().toString());

        // Clearing the text answers at once, with no search
        filter.onTextChanged("", 0, 4, 0);
        // idle() runs only tasks that are already due, so a delivery here shows that clearing does
        // not wait for the pause.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
    }
}
