package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of access token a user holds for authorizing web requests.
 */
public enum TokenType {
    /** The token sent as "MyChart {token}" in the Authorization header. */
    MyChart
}
