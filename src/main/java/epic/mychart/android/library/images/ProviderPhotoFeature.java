/*
 * Reports whether the session has the PROVIDER_PHOTOS feature, the same check ImageLoader makes
 * before it picks the blob route.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

public final class ProviderPhotoFeature {
    public static boolean isEnabled() {
        return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PROVIDER_PHOTOS);
    }
}
