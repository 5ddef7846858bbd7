/*
 * Carries a failure category plus an optional cause and detail text for web-service errors. The
 * message is built from these on request instead of being stored.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * An exception type with a web-service failure exception type and optional detail message.
 */
public class WebServiceFailedException extends Throwable {

    private final WebServiceExceptionType exceptionType;
    /**
     * The cause is kept only in this field and is not passed to the superclass, so read it through
     * getUnderlyingCause.
     */
    private final Throwable cause;
    private final String detailMessage;

    public WebServiceFailedException(WebServiceExceptionType exceptionType) {
        this(exceptionType, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String detailMessage) {
        this(exceptionType, null, detailMessage);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable cause) {
        this(exceptionType, cause, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable cause, String detailMessage) {
        super();
        this.exceptionType = exceptionType;
        this.cause = cause;
        this.detailMessage = detailMessage;
    }

    @Override
    public String getMessage() {
        // The message is the category constant's name, followed by ": " and the detail when one
        // exists; with no detail only the name is returned. The category must not be null here.
        String message = this.exceptionType.name();
        if (detailMessage != null) {
            message += ": " + detailMessage;
        }
        return message;
    }

    public Throwable getUnderlyingCause() {
        return cause;
    }

}
