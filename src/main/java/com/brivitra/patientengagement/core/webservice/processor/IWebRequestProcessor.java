package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * An interface to process a request.
 */

public interface IWebRequestProcessor {
    /**
     * Sets the parameter map.
     * @param params The parameter map.
     */
    void setParams(HashMap<String, Object> params);

    /**
     * Gets the query string.
     * @return The String query parameter.
     */
    String getQueryString();

    /**
     * Gets the content length.
     * @return The long content length.
     */
    long getContentLength();

    /**
     * Writes the body to the stream.
     * @param outStream The output stream to write the body to.
     */
    void writeBody(OutputStream outStream) throws WebServiceFailedException;

    /**
     * Gets the content type for the request.
     * @return The String content type.
     */
    String getContentType();

    /**
     * True if the request has a body. False if it doesn't
     * @return True or false, depending if the request has a body.
     */
    boolean hasBody();
}
