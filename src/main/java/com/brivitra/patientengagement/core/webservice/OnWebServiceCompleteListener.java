package com.brivitra.patientengagement.core.webservice;

/**
 * Called when a web-service call has successfully completed.
 *
 * @param <T> The type of object the web-service call receives as a response.
 */
public interface OnWebServiceCompleteListener<T> {
    /**
     * @param result The parsed response of the web-service call.
     */
    void onWebServiceComplete(T result);
}
