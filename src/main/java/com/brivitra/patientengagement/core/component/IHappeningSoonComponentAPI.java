package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Describes the public API of the HappeningSoonComponent
 */
public interface IHappeningSoonComponentAPI extends IComponentAPI{

     /**
     * Inflates the view for Tasks pertaining to an Encounter.
     * @param encounterContext EncounterContext
     * @return The Happening Soon Fragment
     */
    Fragment getHappeningSoonFragment(final EncounterContext encounterContext);

    /**
     * Checks to see if we have access to the Happening Soon Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getHappeningSoonAccess(final EncounterContext encounterContext);

}
