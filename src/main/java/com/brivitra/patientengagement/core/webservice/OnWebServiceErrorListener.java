package com.brivitra.patientengagement.core.webservice;

/**
 * Called when a web-service call has failed.
 */
public interface OnWebServiceErrorListener {
    /**
     * @param exception The failure of the web-service call.
     */
    void onWebServiceError(WebServiceFailedException exception);
}
