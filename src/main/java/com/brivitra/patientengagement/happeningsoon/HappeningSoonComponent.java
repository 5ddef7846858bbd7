/*
 * Decides whether the happening-soon timeline may be shown for an encounter, and builds its
 * fragment when it may. getHappeningSoonFragment runs getHappeningSoonAccess first and returns
 * null for any result other than ACCESS_ALLOWED. Callers that need the reason for a refusal must
 * call the access check themselves.
 */
package com.brivitra.patientengagement.happeningsoon;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.happeningsoon.inpatient.InpatientTimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.timeline.TimelineWidgetFragment;

public class HappeningSoonComponent implements IHappeningSoonComponentAPI {
    @Override
    public Fragment getHappeningSoonFragment(EncounterContext context) {
        ComponentAccessResult accessResult = getHappeningSoonAccess(context);
        if(accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The fragment gets both the context and an InpatientTimelineDelegate built from that same
        // context.
        return TimelineWidgetFragment.newInstance(context, new InpatientTimelineDelegate(context));
    }

    @Override
    public ComponentAccessResult getHappeningSoonAccess(EncounterContext context) {

        // Checks run in a fixed order and the first failure is returned: a missing context, then a
        // missing patient or organization, then the deny key, then server feature support.
        if(context == null) {
            return ComponentAccessResult.UNKNOWN_ERROR;
        }

        IPEPatient patient = context.getPatient();
        IPEOrganization organization = context.getOrganization();

        if(patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if(organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        String deniedSecurityKey = "DENYBEDSIDESCHEDULE";

        // This key denies access. A patient who is allowed for it is refused with
        // MISSING_SECURITY, which is the reverse of a usual permission check.
        if(patient.isAllowedFor(deniedSecurityKey)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        SupportedFeature supportedFeature = SupportedFeature.HAPPENING_SOON;

        // An organization without the HAPPENING_SOON feature yields MISSING_SERVER_UPDATE, even
        // when the patient passed the security check.
        if(!organization.supportsFeature(supportedFeature)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
