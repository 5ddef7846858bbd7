/*
 * Single-method listener that is handed whichever EventProvider gets selected.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;

public interface ProviderCallback {
    void onProviderSelected(EventProvider provider);
}
