package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of base URL a web request can be sent to.
 */
public enum UrlType {
    /** The Interconnect web-service base URL. */
    Interconnect
}
