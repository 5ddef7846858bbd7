package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * An encounter (a hospital stay or visit) of a patient.
 */
public interface IPEEncounter {
    //region public methods

    /**
     * @return The contact serial number that identifies the encounter within its organization.
     */
    String getContactSerialNumber();

    /**
     * @return The identifier of the encounter that is unique across organizations.
     */
    String getUniqueContactIdentifier();

    /**
     * @param urlType The kind of URL.
     * @return The base URL of web requests made for the encounter, or null when it has none.
     */
    String getUrl(UrlType urlType);

    /**
     * @param patient The patient of the encounter.
     * @return The alerts of the patient that belong to encounters.
     */
    List<IPEEncounterAlert> getEncounterAlerts(IPEPatient patient);

    /**
     * @return The ID of the context the encounter is shown in.
     */
    String getNowContextId();
    //endregion
}
