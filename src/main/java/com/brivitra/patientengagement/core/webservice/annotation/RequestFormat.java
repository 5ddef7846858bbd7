package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format in which a web request sends its parameters.
 */
public enum RequestFormat {
    /** Parameters are written as a JSON body. */
    JSON,
    /** Parameters are sent in the query string of a GET request. */
    Get
}
