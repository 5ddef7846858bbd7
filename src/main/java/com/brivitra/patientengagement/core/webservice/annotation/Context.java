package com.brivitra.patientengagement.core.webservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the session context parameter (organization, user, patient or encounter) of a web request;
 * the base URL, authorization and headers of the request come from it.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface Context {
}
