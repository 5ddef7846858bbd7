package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A response processor parses data from a web service response into java objects.
 *
 */

public interface IWebResponseProcessor<T> {
    /**
     * Parses an inputStream response into the generic {@link T} object.
     * @param inStream The input stream used to get the data.
     * @param headers Unique header data for this request/response. Can be null.
     * @return The parsed response
     */
    T process(InputStream inStream,
              Map<String,List<String>> headers) throws WebServiceFailedException;

    /**
     * Gets the content type for the response.
     * @return The String content type.
     */
    String getContentType();
}
