/*
 * Exposes a single integer index for any implementing object.
 */
package com.brivitra.patientengagement.core.session;

public interface IPEPatientIndex {
    int getIndex();
}
