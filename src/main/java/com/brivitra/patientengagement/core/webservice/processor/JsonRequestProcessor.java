package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A request processor that creates an output stream from parameters.  The parameters will
 * be serialized into a JSON string if possible.
 */

public class JsonRequestProcessor implements IWebRequestProcessor {
    private Map<String, Object> params;
    /**
     * Cached UTF-8 body. It is cleared whenever the parameters change, so the length and body are
     * rebuilt from the current map.
     */
    private byte[] bodyBytes;

    /**
     * Sets the parameter map.
     * @param params The parameter map.
     */
    @Override
    public void setParams(HashMap<String, Object> params) {
        // Resetting the cache keeps getContentLength from reporting the size of a previous
        // parameter set.
        this.params = params;
        bodyBytes = null;
    }

    /**
     * There is no query string for a JSON request.  Return null for the query string.
     * @return null
     */
    @Override
    public String getQueryString() {
        return null;
    }

    /**
     * The content length of the body.  The body bytes must be generated first.
     * @return The content length, 0 if the the length of the body bytes are null.
     */
    @Override
    public long getContentLength() {
        // Lazily builds the body. If encoding fails, bodyBytes stays null and the length reported
        // is 0.
        if (bodyBytes == null) {
            buildBody();
        }
        return bodyBytes == null ? 0 : bodyBytes.length;
    }

    /**
     * Builds the body using the GSON module.  Loops through the parameter list and serializes.
     */
    private void buildBody() {
        Gson gson = GsonUtil.getGson();
        StringBuilder bodyBuilder = new StringBuilder();
        // Parameters whose value is null are left out of the body entirely.
        for(String key : params.keySet()) {
            Object param = params.get(key);
            if (param != null) {
                // All parameters go into one JSON object, separated by commas.
                bodyBuilder.append(bodyBuilder.length() == 0 ? "{\"" : ",\"").append(key).append("\":").append(gson.toJson(param));
            }
        }
        if (bodyBuilder.length() > 0) {
            bodyBuilder.append("}");
        }
        try {
            // Content length is counted in bytes, not characters, so non-ASCII text must be
            // measured after UTF-8 encoding.
            bodyBytes = bodyBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the body to the stream.
     * @param outStream The output stream to write the body to.
     */
    @Override
    public void writeBody(OutputStream outStream) throws WebServiceFailedException {
        // The body is always rebuilt here, even if getContentLength already built it, so it
        // reflects the map at write time.
        buildBody();

        try {
            BufferedOutputStream writer = new BufferedOutputStream(outStream);
            writer.write(bodyBytes);
            // Closing the buffered writer flushes the body. Without the close, bytes could remain
            // in the buffer and never be sent.
            writer.close();
        } catch (IOException exception) {
            throw new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, exception);
        } finally {
            // The caller's stream is always closed here, even after a write failure. The caller
            // must not write to it afterwards.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets the content type for the JSON body.
     * @return The String content type.
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    /**
     * A json body request should always return true.
     * @return true
     */
    @Override
    public boolean hasBody() {
        // Always true, even with no parameters; an empty map produces an empty body with a length
        // of 0.
        return true;
    }
}
