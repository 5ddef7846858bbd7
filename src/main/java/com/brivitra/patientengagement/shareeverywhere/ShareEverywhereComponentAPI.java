/*
 * Gates the Share Everywhere feature for a patient context and builds its fragment; getShareAccess
 * checks the session, then security, then server support, and returns the first failure.
 */
package com.brivitra.patientengagement.shareeverywhere;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

public class ShareEverywhereComponentAPI implements IShareEverywhereComponentAPI {
    @Override
    public ComponentAccessResult getShareAccess(PatientContext patientContext) {
        // The security check applies only to a switched patient: a switched patient allowed for
        // DENYSHAREEVERYWHERE gets MISSING_SECURITY, while an unswitched patient never fails here.
        ComponentAccessResult accessResult = ComponentAccessResult.ACCESS_ALLOWED;
        if (null == patientContext || null == patientContext.getPatient() || null == patientContext.getOrganization()) {
            //Session not yet established.
            accessResult = ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (patientContext.isPatientSwitched() && patientContext.getPatient().isAllowedFor("DENYSHAREEVERYWHERE")) {
            //Not allowed for patient.
            accessResult = ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.SHARE_EVERYWHERE)) {
            accessResult = ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return accessResult;
    }

    @Override
    public Fragment getShareFragment(PatientContext patientContext) {
        // Returns null when there is no patient context or no patient, so callers must handle a
        // missing fragment.
        if (patientContext != null && patientContext.getPatient() != null) {
            return ShareEverywhereFragment.getInstance(patientContext);
        }
        return null;
    }
}
