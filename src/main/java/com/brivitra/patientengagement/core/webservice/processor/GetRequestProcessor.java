package com.brivitra.patientengagement.core.webservice.processor;

import android.net.Uri;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The request processor used with GET webservices.  Inherits from {@link IWebRequestProcessor}.
 */

public class GetRequestProcessor implements IWebRequestProcessor {
    private Map<String, Object> params;

    /**
     * Sets the parameter map.
     * @param params The parameter map.
     */
    @Override
    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    /**
     * Builds the query string from the parameters.
     * @return An empty string if there are no parameters, otherwise the query string.
     */
    @Override
    public String getQueryString() {
        // If parameters are null, then there is no query string to be created.
        if (params == null) {
            // A null map yields "", not null. An empty map falls through to the loop and yields
            // the builder's query for no parameters.
            return "";
        }
        // Building query parameters, based on the parameters HashMap provided.
        Uri.Builder uriBuilder = new Uri.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every value must be non-null, because toString is called on it. Keys and values are
            // URL-encoded by appendQueryParameter.
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
        }
        // Map iteration order decides the parameter order. With a HashMap that order is not the
        // order in which parameters were added.
        return uriBuilder.build().getEncodedQuery();
    }

    /**
     * The body for a GET request doesn't exist.  Returns 0.
     * @return 0
     */
    @Override
    public long getContentLength() {
        return 0;
    }

    /**
     * Body does not exist.  No body to write.
     * @param outStream The output stream to write the body to.
     */
    @Override
    public void writeBody(OutputStream outStream) {

    }

    /**
     * The content type for a GET request doesn't exist.  Returns null.
     * @return null
     */
    @Override
    public String getContentType() {
        // Null means no Content-Type header is sent, which matches hasBody returning false.
        return null;
    }

    /**
     * A GET request does not have a body.  Returns false.
     * @return false.
     */
    @Override
    public boolean hasBody() {
        return false;
    }
}
