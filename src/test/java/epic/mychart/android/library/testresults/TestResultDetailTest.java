/*
 * Checks that a test result detail parsed from XML keeps its four nested lists (comments, scans,
 * specimens and addenda) after being written to and read back from a Parcel by
 * CorePortal.throughAParcel. Each list holds one entry, and one field of that entry is checked on
 * the copy.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class TestResultDetailTest {

    @Test
    public void aResultWithCommentsScansSpecimensAndAddendaSurvivesAParcel() {
        TestResultDetail detail = XmlUtils.parseObject("<TestDetail><Name>T100</Name>"
                + "<Comments><Comment><Text>Repeat in three months.</Text></Comment></Comments>"
                + "<Scans><Scan><DcsID>D1</DcsID><FileName>scan.pdf</FileName></Scan></Scans>"
                + "<Specimens><Specimen><ID>S1</ID><Type>Blood</Type><Source>Arm</Source></Specimen></Specimens>"
                + "<Addenda><Addendum><Name>Dr. Grey</Name><Text>Late note.</Text></Addendum></Addenda>"
                + "</TestDetail>", "TestDetail", TestResultDetail.class);

        // All asserts run on the copy, so each nested list must be written and read by the parcel
        // code, not just kept by the parser.
        TestResultDetail copy = CorePortal.throughAParcel(detail);

        assertEquals("Repeat in three months.", copy.getComments().getObjects().get(0).getText());
        assertEquals("scan.pdf", copy.getScans().getObjects().get(0).getFileName());
        assertEquals("Blood", copy.getSpecimens().getObjects().get(0).getType());
        assertEquals("Late note.", copy.getAddenda().getObjects().get(0).getText());
    }
}
