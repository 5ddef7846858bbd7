/*
 * Checks that the GET request processor turns its parameter map into a percent-encoded query
 * string, returns the same string on every call, and reports no body and no content type.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GetRequestProcessorTest {

    @Test
    public void theQueryStaysTheSameEachTimeItIsAskedFor() {
        GetRequestProcessor processor = new GetRequestProcessor();
        // With no parameters set, the query string is empty rather than null.
        assertEquals("", processor.getQueryString());

        HashMap<String, Object> params = new HashMap<>();
        params.put("term", "flu & cold");
        processor.setParams(params);
        String query = processor.getQueryString();
        // The space becomes %20, not a plus sign, and the ampersand inside the value becomes %26,
        // so it cannot split the value into a second parameter.
        assertEquals("term=flu%20%26%20cold", query);
        // A redirected call builds its URL again from the same processor.
        assertEquals(query, processor.getQueryString());

        assertFalse(processor.hasBody());
        assertNull(processor.getContentType());
    }
}
