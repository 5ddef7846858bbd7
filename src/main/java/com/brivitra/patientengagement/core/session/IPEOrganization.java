package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.Map;

/**
 * Interface representing an organization
 */
public interface IPEOrganization {
    //region public methods

    /**
     * Represents the custom strings available for an IPEOrganization.
     */
    enum OrganizationCustomString{
        /**
         * Keys for organization-specific text; the string values come from getCustomString
         * implementations.
         */
        ShareEverywhereAdditionalText,
        TestResultsPreText,
        TestResultsPostText,
        ListSeparatorPrimary,
        MedicationsHospitalAdmissionBannerText,
        MedicationsHospitalAdmissionBannerProxyText,
        TestResults,
        Medications,
        Questionnaires,
        PreventiveCare,
        EVisitName,
        ToDo
    }

    /**
     * Returns the identifier of the organization.
     * @return The organizationId of type String.
     */
    String getOrganizationId();

    /**
     * Returns the short name of the organization.
     * @return The organization's short name of type String.
     */
    String getShortName();

    /**
     * Returns the display name of the organization for display to the user.
     * @return The organization's display name of type String.
     */
    String getDisplayName();

    /**
     * Requests that the organization's logo be loaded and delivers the result to the IImageLoaderListener.
     * @param context Application context.
     * @param listener IImageLoaderListener to be called.
     */
    void loadLogo(Context context, IImageLoaderListener listener);

    /**
     * Requests that the organization's banner be loaded and delivers the result to the IImageLoaderListener.
     * @param context Application context.
     * @param listener IImageLoaderListener to be called.
     */
    void loadBanner(Context context, IImageLoaderListener listener);

    /**
     * Indicates whether the organization is configured.
     * @param context Application context.
     * @return true if the organization is configured; otherwise false.
     */
    boolean isConfigured(Context context);

    /**
     * Returns a custom string based on the provided OrganizationCustomString.
     * @param context Application context.
     * @param customString OrganizationCustomString enum value representing the custom string.
     * @return The custom string for the OrganizationCustomString provided.
     */
    String getCustomString(Context context, OrganizationCustomString customString);

    /**
     * Returns a custom string based on the provided OrganizationCustomString.
     * @param context Application context.
     * @param customString OrganizationCustomString enum value representing the custom string.
     * @param substitutions Map containing the values to substitute into the custom string.
     * @return The formatted custom string, based on the OrganizationCustomString provided.
     */
    String getFormattedCustomString(Context context, OrganizationCustomString customString, Map<String, String> substitutions);

    /**
     * Indicates whether the organization supports the corresponding feature.
     * @param feature SupportedFeature enum value representing the feature.
     * @return true if the organization supports the feature; otherwise false.
     */
    boolean supportsFeature(SupportedFeature feature);

    /**
     * @param feature SupportedFeature enum value representing the feature.
     * @return true if the organization supports the feature, as {@link #supportsFeature} tells.
     */
    default boolean isFeatureAvailable(SupportedFeature feature) {
        return supportsFeature(feature);
    }

    /**
     * Returns the organization's theme.
     * @return The theme of the organization.
     */
    IPETheme getTheme();

    /**
     * Returns the organization's base url.
     * @return The base url of type String.
     */
    String getBaseUrl();

    /**
     * @return The name of the organization's website, sent as the X-Epic-WebsiteName header.
     */
    String getWebsiteName();

    //endregion
}
