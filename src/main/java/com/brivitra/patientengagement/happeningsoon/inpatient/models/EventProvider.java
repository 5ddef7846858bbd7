/*
 * Models a provider that Gson reads from JSON and hands to image-loading code as an
 * IProviderImageDataSource, supplying the trimmed provider ID, the photo URL and an organization.
 * The organization is always non-null: it is the first entry of the "orgInfo" list, or a freshly
 * built ProviderOrganization whose ID, name and logo URL are empty strings.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class EventProvider implements IProviderImageDataSource {
    @SerializedName("ProviderID")
    private String providerId;

    @SerializedName("Name")
    private String name;

    /**
     * Only index 0 of this list is ever consulted, so later entries have no effect on the
     * organization reported.
     */
    @SerializedName("orgInfo")
    private ArrayList<ProviderOrganization> organizations;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("HasPhotoOnBlob")
    private Boolean hasPhotoOnBlob;

    /**
     * Get the organization for this provider, which is the first attributed organization if any,
     * or an empty organization otherwise.
     */
    @Override
    public IOrganizationInfo getOrganization() {
        return getPrimaryOrganization();
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the provider ID with surrounding whitespace removed.
     */
    @Override
    public String getProviderID() { return providerId.trim(); }

    /**
     * Falls back when the list is null, empty, or its first entry is null, even if later entries
     * are present; each fallback call builds a new object, so two calls may return different
     * instances.
     */
    public ProviderOrganization getPrimaryOrganization() {
        if (organizations != null && organizations.size() > 0 && organizations.get(0) != null) {
            return organizations.get(0);
        } else {
            return new ProviderOrganization();
        }
    }

    /**
     * The field initializers define the fallback organization: empty-string ID, name and logo URL,
     * not external, and link status 0.
     */
    private class ProviderOrganization implements IOrganizationInfo {

        @SerializedName("OrganizationID")
        private String organizationId = "";

        @SerializedName("IsExternal")
        private Boolean external = false;

        @SerializedName("OrganizationName")
        private String organizationName = "";

        @SerializedName("LogoUrl")
        private String logoUrl = "";

        @SerializedName("LinkStatus")
        private int linkStatus = 0;

        @Override
        public String getOrganizationID() {
            return organizationId;
        }

        @Override
        public boolean isExternal() {
            // The boxed flag can be null when the JSON gives null, which counts as not external.
            return external != null && external;
        }

        @Override
        public String getOrganizationName() {
            return organizationName;
        }

        @Override
        public int getLinkStatus() {
            return linkStatus;
        }

        @Override
        public String getLogoUrl() {
            return logoUrl;
        }

        /**
         * Provider organizations carry no refresh date or link type, so these return null and 0.
         */
        @Override
        public Date getLastRefreshDate() { return null; }

        @Override
        public int getOrganizationLinkType() { return 0; }
    }

    /**
     * Returns false when "HasPhotoOnBlob" was absent from the JSON.
     */
    @Override
    public boolean hasImageOnBlob() { return hasPhotoOnBlob != null && hasPhotoOnBlob; }

    @Override
    public String getImageURL() { return photoUrl; }

    /**
     * Every ID from this model is reported as unencrypted.
     */
    @Override
    public boolean isProviderIdEncrypted() { return false; }
}
