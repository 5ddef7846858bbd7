/*
 * Builds a sectioned list adapter over three array adapters, one of them empty, and checks the
 * flattened row order, which rows are headers, their view types and the views drawn for a header
 * and an item. A Robolectric activity supplies the context and the parent layout.
 */
package epic.mychart.android.library.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

    @Test
    public void sectionsAreListedEachUnderItsHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionedAdapter adapter = new SectionedAdapter(activity);
        adapter.addSection("Upcoming", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("Flu shot", "Checkup")));
        adapter.addSection("Past", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.<String>emptyList()));
        adapter.addSection("Cancelled", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.singletonList("X-ray")));

        // Three headers plus three items give six rows, because the empty Past section still adds
        // its header row.
        assertEquals(6, adapter.getCount());
        StringBuilder rows = new StringBuilder();
        // The loop runs one position past the end on purpose, so the joined string also shows what
        // getItem returns out of range, which must print as null.
        for (int i = 0; i <= adapter.getCount(); i++) {
            rows.append(adapter.getItem(i)).append(i < adapter.getCount() ? ", " : "");
        }
        assertEquals("Upcoming, Flu shot, Checkup, Past, Cancelled, X-ray, null", rows.toString());
        // Rows are 0 Upcoming, 1 Flu shot, 2 Checkup, 3 Past, 4 Cancelled, 5 X-ray; Past at 3 is
        // directly followed by the Cancelled header at 4 because its section is empty, and headers
        // are not enabled while items are.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(5));
        // Header rows report view type 0, and the item row checked here reports 1.
        assertEquals(0, adapter.getItemViewType(4));
        assertEquals(1, adapter.getItemViewType(5));

        FrameLayout parent = new FrameLayout(activity);
        // A header view holds its title in a child view, while an item row is the section
        // adapter's own TextView, as the cast below expects.
        TextView header = adapter.getView(4, null, parent).findViewById(R.id.wp_section_header_title);
        assertEquals("Cancelled", header.getText().toString());
        assertEquals("X-ray", ((TextView) adapter.getView(5, null, parent)).getText().toString());
    }
}
