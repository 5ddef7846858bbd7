/*
 * Checks that Parameter.joinParameters builds a URL query string from name/value pairs.
 */
package epic.mychart.android.library.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ParameterTest {

    @Test
    public void joinsParametersIntoAnEncodedQuery() {
        // Names and values are both percent-encoded, a space as %20 rather than a plus, and pairs
        // are joined with = and &.
        assertEquals("mode=documentcenter&q=a%26b%20c&na%3Dme=x%2Fy",
                Parameter.joinParameters(Arrays.asList(new Parameter("mode", "documentcenter"),
                        new Parameter("q", "a&b c"), new Parameter("na=me", "x/y"))));
        // An empty list and a null list both give an empty string.
        assertEquals("", Parameter.joinParameters(Collections.<Parameter>emptyList()));
        assertEquals("", Parameter.joinParameters(null));
    }
}
