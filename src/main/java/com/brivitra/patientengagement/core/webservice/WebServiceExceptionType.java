package com.brivitra.patientengagement.core.webservice;

/**
 * The kinds of failure a web-service call can end in.
 */
public enum WebServiceExceptionType {
    /** The request could not be built from its parameters. */
    RequestParsingError,
    /** The response body could not be read into the expected type. */
    ResponseParsingError,
    /** The server answered 400 Bad Request. */
    WebClientBadRequestError,
    /** The server could not be reached or the connection failed. */
    WebClientConnectionError,
    /** The client failed while making the call. */
    WebClientError,
    /** The server answered 401 Unauthorized. */
    WebClientUnauthorizedError,
    /** The secure connection could not be set up. */
    WebSecurityError,
    /** The server answered with a server error. */
    WebServerError,
    /** The call failed for a reason that is not known. */
    WebUnknownError
}
