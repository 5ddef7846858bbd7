/*
 * Checks MyChartManager.compareByPieces on version strings: pieces compare as numbers, so 10 beats
 * 9 and 2.10 beats 2.9, leading zeros do not matter, a version that is a prefix of another is
 * smaller, and a -beta suffix is ignored.
 */
package epic.mychart.android.library.customobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChartManagerTest {

    @Test
    public void versionsAreComparedPieceByPieceAsNumbers() {
        assertEquals(1, MyChartManager.compareByPieces("10.2", "9.5"));
        assertEquals(-1, MyChartManager.compareByPieces("2.9", "2.10"));
        assertEquals(1, MyChartManager.compareByPieces("1.20", "1.3"));
        assertEquals(0, MyChartManager.compareByPieces("1.02.0", "1.2.0"));
        assertEquals(-1, MyChartManager.compareByPieces("1.2", "1.2.0"));
        assertEquals(1, MyChartManager.compareByPieces("1.2.1", "1.2"));
        assertEquals(0, MyChartManager.compareByPieces("3.1-beta", "3.1"));
    }
}
