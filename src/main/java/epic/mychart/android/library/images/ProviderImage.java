/*
 * Adds what the blob-photo route needs: a support flag, a provider ID and the organization.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

public interface ProviderImage extends CacheableImage {
    boolean isBlobSupported();
    String getProviderId();
    OrganizationInfo getOrganization();
}
