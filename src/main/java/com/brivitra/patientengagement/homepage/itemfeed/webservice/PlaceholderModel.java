/*
 * Declares an empty class with no fields or methods.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

public class PlaceholderModel {
}
