/*
 * Adapts organization data embedded in a feed item to IOrganizationInfo. Only the id, name and
 * logo URL come from JSON; the other members return fixed answers that mark the organization as
 * external, with zero link status and link type.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CareEverywhereInformation implements IOrganizationInfo {
    @SerializedName("OrganizationId")
    public String _organizationId;

    @SerializedName("OrganizationName")
    public String _organizationName;

    @SerializedName("OrganizationLogo")
    public String _organizationLogoUrl;

    /**
     * Always null, so callers must cope with a missing refresh date.
     */
    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

    @Override
    public String getLogoUrl() {
        return _organizationLogoUrl;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }
}
