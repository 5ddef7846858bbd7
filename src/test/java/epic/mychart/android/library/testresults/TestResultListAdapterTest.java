/*
 * Checks that the test result list adapter fully rebinds a row view that was previously bound to
 * another result. Two headers are parsed from XML: one with an ordering provider, an abnormal flag
 * and a result date but no Read element, and one with only a name and Read set to true. The first
 * row is inflated fresh, and its date, abnormal mark and read mark are checked. The same view is
 * then passed back for the second position, where every field must show the second header's value
 * or its fallback instead of the first header's.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TestResultListAdapterTest {

    /**
     * Wraps the given child elements in a Test root and maps them onto a header by element name,
     * so a caller sets only the fields a case needs.
     */
    private static TestResultHeader header(String fields) {
        return XmlUtils.parseObject("<Test>" + fields + "</Test>", "Test", TestResultHeader.class);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnResultsFacts() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABDETAILS");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The AppCompat theme is applied before any row is inflated, so the row layout
            // resolves its theme attributes from it.
            activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            TestResultHeader dated = header("<Name>Lipid Panel</Name><ObjectID>T1</ObjectID><OrderedBy>Dr. Grey</OrderedBy>"
                    + "<IsAbnormal>true</IsAbnormal><ResultDate>2026-03-05T10:30:00</ResultDate>");
            TestResultHeader undated = header("<Name>Glucose</Name><ObjectID>T2</ObjectID><Read>true</Read>");
            TestResultListAdapter adapter = new TestResultListAdapter(activity, Arrays.asList(dated, undated));
            FrameLayout parent = new FrameLayout(activity);

            // A null convertView makes the adapter inflate a new row.
            View row = adapter.getView(0, null, parent);
            TextView date = row.findViewById(R.id.wp_testresultslistitem_date);
            // The expected date is formatted through DateUtil with the same context, so the
            // assertion holds under any locale or time zone.
            assertEquals(DateUtil.formatDate(activity, dated.getResultDate()), date.getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.wp_testresultslistitem_abnormal).getVisibility());
            // The read mark is visible for this header, which has no Read element.
            assertEquals(View.VISIBLE, row.findViewById(R.id.wp_testresultslistitem_read).getVisibility());

            // Passing the first row back as convertView makes the adapter reuse its views; any
            // field set only when a value is present would keep the first result's value and fail
            // below.
            View recycled = adapter.getView(1, row, parent);
            assertEquals("Glucose", ((TextView) recycled.findViewById(R.id.wp_testresultslistitem_title)).getText().toString());
            // With no OrderedBy element, the subtitle falls back to the no-ordering-provider
            // string.
            assertEquals(activity.getString(R.string.wp_testresults_no_ordering_provider),
                    ((TextView) recycled.findViewById(R.id.wp_testresultslistitem_subtitle)).getText().toString());
            // With no ResultDate, the date text must be empty rather than the previous row's date.
            assertEquals("", ((TextView) recycled.findViewById(R.id.wp_testresultslistitem_date)).getText().toString());
            assertEquals(View.INVISIBLE, recycled.findViewById(R.id.wp_testresultslistitem_abnormal).getVisibility());
            // Read set to true hides the read mark, and it is INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, recycled.findViewById(R.id.wp_testresultslistitem_read).getVisibility());
        }
    }
}
