/*
 * Checks that the web-session tooltip view inflates a given layout resource into itself as a
 * single child, using only the application context and no activity.
 */
package epic.mychart.android.library.utilities.tooltips;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class ToolTipManagerTest {

    @Test
    public void aToolTipShowsItsLayout() {
        WebSessionManagerToolTip.WebSessionManagerToolTipView view = new WebSessionManagerToolTip.WebSessionManagerToolTipView(
                RuntimeEnvironment.getApplication());
        view.setLayout(R.layout.wp_act_device_row);
        // A count of one shows the layout's root was added exactly once.
        assertEquals(1, view.getChildCount());
    }
}
