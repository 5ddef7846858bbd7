package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * The photo of a provider. When the photo is kept on blob, {@link ImageLoader} fetches it by provider ID
 * and organization; otherwise it is loaded from the image URL.
 */
public interface IProviderImageDataSource extends ICacheableImageDataSource
{
    /**
     * @return The ID of the provider
     */
    String getProviderID();

    /**
     * @return true if the provider ID is encrypted
     */
    boolean isProviderIdEncrypted();

    /**
     * @return true if the provider's photo is kept on blob
     */
    boolean hasImageOnBlob();

    /**
     * @return The organization of the provider, or null when not known
     */
    IOrganizationInfo getOrganization();
}
