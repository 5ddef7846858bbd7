/*
 * Tests how test result data becomes text and screen sections. The component and detail helpers
 * parse XML fragments into TestComponent and TestResultDetail objects. The first test covers
 * reference ranges, abnormal flags and the spoken component text. The second covers the specimen
 * summary. The third runs against a signed-in fake portal and checks the order and types of the
 * detail sections that TestResultsFormatter builds.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.testresults.detailrows.ComponentsSection;
import epic.mychart.android.library.testresults.detailrows.DetailSection;
import epic.mychart.android.library.testresults.detailrows.EmptyInfoRow;
import epic.mychart.android.library.testresults.detailrows.HtmlComponentRow;
import epic.mychart.android.library.testresults.detailrows.NarrativeRow;
import epic.mychart.android.library.testresults.detailrows.StatusRow;
import epic.mychart.android.library.testresults.detailrows.TestHeaderRow;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TestResultsFormatterTest {

    /**
     * Wraps the given child elements in a Component element, so a test states only the fields it
     * needs.
     */
    private static TestComponent component(String fields) {
        return XmlUtils.parseObject("<Component>" + fields + "</Component>", "Component", TestComponent.class);
    }

    private static TestResultDetail detail(String fields) {
        return XmlUtils.parseObject("<TestDetail>" + fields + "</TestDetail>", "TestDetail", TestResultDetail.class);
    }

    @Test
    public void componentRangesFlagsAndSpokenText() {
        Context context = RuntimeEnvironment.getApplication();

        // When both RefRange and Low/High are present, getFormattedRange returns the RefRange text
        // as given, while getLocalizedRange is built from the bounds and the unit. Flag A gives
        // Abnormal, and the spoken text uses the localized range.
        TestComponent both = component("<Name>Cholesterol</Name><Value>250</Value><Unit>mg/dL</Unit><Low>100</Low><High>200</High>"
                + "<RefRange>see note</RefRange><Flag>A</Flag>");
        assertEquals("see note", both.getFormattedRange());
        assertEquals("100 - 200 mg/dL", both.getLocalizedRange(context));
        assertEquals(ResultSeverity.Abnormal, both.getAbnormality());
        assertEquals("Cholesterol: 250 mg/dL, abnormal. Standard range: 100 - 200 mg/dL", TestResultsFormatter.buildComponentText(context, both));

        TestComponent bounds = component("<Name>Sodium</Name><Value>140</Value><Low>135</Low><High>145</High>");
        // With no RefRange, the formatted range joins the bounds with a bare hyphen ("135-145"),
        // while the spoken range uses " - ". The text is trimmed before comparing because, with no
        // unit, it is only checked up to surrounding whitespace.
        assertEquals("135-145", bounds.getFormattedRange());
        assertEquals("Sodium: 140. Standard range: 135 - 145", TestResultsFormatter.buildComponentText(context, bounds).trim());

        // With only a low bound, both ranges show just that bound, "3.5" and "3.5 mmol/L", and
        // Flag AA gives Panic.
        TestComponent lowOnly = component("<Name>Potassium</Name><Value>4.0</Value><Unit>mmol/L</Unit><Low>3.5</Low><Flag>AA</Flag>");
        assertEquals("3.5", lowOnly.getFormattedRange());
        assertEquals("3.5 mmol/L", lowOnly.getLocalizedRange(context));
        assertEquals(ResultSeverity.Panic, lowOnly.getAbnormality());

        // Here Flag H does not make the component abnormal. With no bounds and no RefRange, the
        // formatted range is empty, the localized range is null and the spoken text omits the
        // range clause. A NumericValue that is not a number parses to NaN.
        TestComponent plain = component("<Name>Color</Name><Value>Yellow</Value><Flag>H</Flag><NumericValue>n/a</NumericValue>");
        assertFalse(plain.isAbnormal());
        assertEquals("", plain.getFormattedRange());
        assertNull(plain.getLocalizedRange(context));
        assertEquals("Color: Yellow", TestResultsFormatter.buildComponentText(context, plain));
        assertTrue(Double.isNaN(plain.getNumericValue()));
        // A component that has only a name gets no value span.
        assertNull(TestResultsFormatter.buildValueSpan(context, component("<Name>Empty</Name>")));
    }

    @Test
    public void specimensAreToldOnePerLineWithWhatIsKnown() {
        Context context = RuntimeEnvironment.getApplication();
        // S1 has a source, a type and a collection time; S2 has only an ID; S3 has only a type.
        // The expected text shows that S2 adds no line and that S3's line starts with "Specimen:".
        TestResultDetail detail = detail("<Specimens>"
                + "<Specimen><ID>S1</ID><Source>Blood</Source><Type>Serum</Type><CollectionInstantISO>2026-03-05T10:30:00</CollectionInstantISO></Specimen>"
                + "<Specimen><ID>S2</ID></Specimen>"
                + "<Specimen><ID>S3</ID><Type>Urine</Type></Specimen>"
                + "</Specimens>");
        // The expected date is formatted with the same DateUtil calls, so the assert follows the
        // test locale and the default zone.
        String date = DateUtil.formatDate(context, DateUtil.parseServer("2026-03-05T10:30:00"));
        assertEquals("Collected " + date + " from Blood (Serum)\nSpecimen: Urine", TestResultsFormatter.buildSpecimensText(context, detail));
        // A null detail gives null instead of an empty string.
        assertNull(TestResultsFormatter.buildSpecimensText(context, null));
    }

    @Test
    public void detailSectionsComeInDisplayOrder() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABDETAILS");
            TestResultDetail full = detail("<Name>T1</Name><Status>Final</Status><Narrative>Looks fine.</Narrative><Components>"
                    + "<Component><Name>Report</Name><HtmlValue>&lt;b&gt;ok&lt;/b&gt;</HtmlValue></Component>"
                    + "<Component><Name>Sodium</Name><Value>140</Value></Component>"
                    + "</Components>");
            // The HTML component "Report" comes first in the XML but its row follows the
            // components section built for the plain "Sodium" value, and the status row comes
            // last.
            assertEquals("[TestHeaderRow, NarrativeRow, ComponentsSection, HtmlComponentRow, StatusRow]",
                    types(TestResultsFormatter.buildDetailSections(full, null, null, null, null, null)));

            TestResultDetail empty = detail("<Name>T2</Name>");
            // A detail with only a name gets the header followed by an EmptyInfoRow, and a null
            // detail gets an empty list.
            assertEquals("[TestHeaderRow, EmptyInfoRow]", types(TestResultsFormatter.buildDetailSections(empty, null, null, null, null, null)));
            assertTrue(TestResultsFormatter.buildDetailSections(null, null, null, null, null, null).isEmpty());
        }
    }

    /**
     * Maps each section to its simple class name, so the order compares as one string such as
     * "[TestHeaderRow, EmptyInfoRow]".
     */
    private static String types(List<DetailSection> sections) {
        List<String> names = new ArrayList<>();
        for (DetailSection section : sections) {
            names.add(section.getClass().getSimpleName());
        }
        return names.toString();
    }
}
