/*
 * Checks that a flowsheet detail cell colours its second reading by that reading's own abnormal
 * flag. Two readings are parsed from XML, the first normal and the second abnormal, and passed to
 * the view holder as one pair. The second text view must show its value in the colour
 * TrackMyHealthHelper returns for abnormal values.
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
public class FlowsheetRowViewHolderTest {

    /**
     * Builds a reading whose value is given in StringValue, with the given abnormal flag and a
     * fixed time taken.
     */
    private static FlowsheetReading reading(String value, boolean abnormal) {
        return XmlUtils.parseObject("<Reading><ValueType>2</ValueType><StringValue>" + value + "</StringValue><IsAbnormal>" + abnormal
                + "</IsAbnormal><InstantTaken>2026-03-05T10:30:00</InstantTaken></Reading>", "Reading", FlowsheetReading.class);
    }

    @Test
    public void anAbnormalSecondValueIsShownInTheAbnormalColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // The parent supplies layout params, and passing false leaves the cell unattached, as a
        // recycler would.
        View cell = LayoutInflater.from(activity).inflate(R.layout.wp_tmh_flowsheet_row_detail_cell, new FrameLayout(activity), false);
        FlowsheetRowViewHolder holder = new FlowsheetRowViewHolder(cell);

        // The first and last arguments are null because only the reading pair is checked here.
        holder.bind(null, new FlowsheetRowWithReadings(), new FlowsheetTwoReadings(reading("120", false), reading("95", true)), null);

        TextView second = cell.findViewById(R.id.wp_flowsheet_row_detail_reading2);
        assertEquals("95", second.getText().toString());
        // The expected colour comes from the same helper with the same activity, so
        // theme-dependent colours compare equal.
        assertEquals(TrackMyHealthHelper.getValueColor(activity, true), second.getCurrentTextColor());
    }
}
