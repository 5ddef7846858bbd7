package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

public interface ProviderCallback {
    /**
     * Called with the provider the user picked.
     */
    void onProviderSelected(Provider2 provider);
}
