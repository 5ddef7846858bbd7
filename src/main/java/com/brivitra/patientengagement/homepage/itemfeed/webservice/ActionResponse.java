/*
 * Empty result type for feed action web-service calls; it carries no fields.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

public class ActionResponse {
}
