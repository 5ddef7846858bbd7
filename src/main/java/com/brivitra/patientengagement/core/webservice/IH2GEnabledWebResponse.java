package com.brivitra.patientengagement.core.webservice;

import java.util.List;

/**
 * A web-service response that carries the community organizations its data came from, and whether
 * its service reported a DXR link for them.
 *
 * @param <T> The type describing an organization.
 */
public interface IH2GEnabledWebResponse<T> {

    /**
     * T has no bound, so each implementing response chooses its own organization type.
     */
    List<T> getOrganizations();

    void setOrganizations(List<T> organizations);

    boolean hasDxrLink();

    void setHasDxrLink(boolean hasDxrLink);
}
