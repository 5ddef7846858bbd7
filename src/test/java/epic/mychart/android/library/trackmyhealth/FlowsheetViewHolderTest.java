/*
 * Tests the subtitle of a flowsheet list cell. After binding a flowsheet with no rows, the
 * subtitle is hidden. After binding the same holder again to a flowsheet with rows, which is how a
 * recycled cell is reused, the subtitle is shown again and lists the row names joined by the
 * branding list separator.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class FlowsheetViewHolderTest {

    /**
     * Builds a flowsheet whose row IDs all belong to a single group, G1, so the subtitle is drawn
     * from that one group.
     */
    private static Flowsheet flowsheet(String name, String rows, String rowIds) {
        return XmlUtils.parseObject("<Flowsheet><Name>" + name + "</Name><Rows>" + rows + "</Rows><RowGroups><FlowsheetRowGroup>"
                + "<ID>G1</ID><Name>Group</Name><RowIDs>" + rowIds + "</RowIDs></FlowsheetRowGroup></RowGroups></Flowsheet>",
                "Flowsheet", Flowsheet.class);
    }

    @Test
    public void subtitleNamesTheRowsAndReappearsWhenARecycledRowHasSome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the cell layout is inflated, so the inflation uses it.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // A parent is passed to resolve layout parameters, but the cell is not attached to it.
        View cell = LayoutInflater.from(activity).inflate(R.layout.wp_tmh_flowsheet_cell, new FrameLayout(activity), false);
        FlowsheetViewHolder holder = new FlowsheetViewHolder(cell);
        TextView subtitle = cell.findViewById(R.id.wp_flowsheet_subtitle);

        holder.bind(flowsheet("Notes only", "", ""), null);
        assertEquals(View.GONE, subtitle.getVisibility());

        holder.bind(flowsheet("Daily log", "<FlowsheetRow><ID>R1</ID><Name>Weight</Name></FlowsheetRow>"
                + "<FlowsheetRow><ID>R2</ID><Name>Pulse</Name></FlowsheetRow>", "<string>R1</string><string>R2</string>"), null);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        // The separator is read from BrandingStrings rather than written out, so the expectation
        // follows whatever separator is configured. The names appear in RowIDs order, Weight then
        // Pulse.
        String separator = epic.mychart.android.library.general.BrandingStrings.getString(activity,
                epic.mychart.android.library.general.BrandingStrings.BrandingStringType.ListSeparatorPrimary);
        assertEquals("Weight" + separator + "Pulse", subtitle.getText().toString());
    }
}
