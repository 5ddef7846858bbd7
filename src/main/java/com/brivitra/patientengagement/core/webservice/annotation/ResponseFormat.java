package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format in which a web request's response body is read.
 */
public enum ResponseFormat {
    /** The response body is JSON. */
    JSON
}
