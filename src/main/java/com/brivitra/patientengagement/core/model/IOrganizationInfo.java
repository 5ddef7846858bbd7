package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * Describes an organization that data comes from: the user's own organization or a linked community
 * organization.
 */
public interface IOrganizationInfo {

    /**
     * The identifier of the organization, kept apart from its display name.
     */
    String getOrganizationID();

    String getOrganizationName();

    /**
     * @return true if the organization is not the user's own organization
     */
    boolean isExternal();

    /**
     * @return The status of the link to the organization
     */
    int getLinkStatus();

    /**
     * The URL the organization's logo is loaded from.
     */
    String getLogoUrl();

    /**
     * @return When the organization's data was last refreshed, or null when not known
     */
    Date getLastRefreshDate();

    int getOrganizationLinkType();
}
