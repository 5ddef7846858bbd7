package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class BitmapCache {
    /**
     * Max heap in kilobytes; for example a 256 MB heap gives 262144.
     */
    private final static int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    //Choose a suitable size for the image cache. Use 1/8th of the available memory for the cache.
    private final static int cacheSize = maxMemoryKb / 8;

    //Shared image cache
    private static LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            // Entry size in kilobytes, matching the unit of cacheSize.
            return value.getBitmap() == null ? 1 : value.getBitmap().getByteCount() / 1024;
        }
    };

    public static BitmapDrawable get(String key) {
        return cache.get(key);
    }

    public static void put(String key, BitmapDrawable data) {
        // Null or empty keys are dropped so lookups by such keys always miss.
        if (!StringUtils.isNullOrEmpty(key)) {
            cache.put(key, data);
        }
    }

    public static boolean contains(String objectKey) {
        return cache.get(objectKey) != null;
    }

    /**
     * Builds a cache key using the currently selected organization's ID
     * @param key The preliminary key
     * @return A key prefixed with the currently selected organization's ID; the key unchanged if there is no
     * server; null if key is null or empty
     */
    public static String buildKey(String key) {
        if (TextHelper.isNullOrEmpty(key)) {
            return null;
        }

        if (Session.getServer() == null) {
            return key;
        }

        return buildOrgPrefix(Session.getServer().getOrganizationId()) + key;
    }

    /**
     * Returns null when there is no server, unlike buildKey, so provider keys are never built
     * without an organization prefix.
     */
    public static String buildProviderKey(String key, OrganizationInfo organizationInfo) {
        if (TextHelper.isNullOrEmpty(key)) {
            return null;
        }

        if (Session.getServer() == null) {
            return null;
        }

        String orgId = Session.getServer().getOrganizationId();
        // An external organization's id replaces the session's, but only when the session has a
        // non-empty id; the result looks like "ORG|<id>|PROVIDER|<key>".
        if (organizationInfo != null && organizationInfo.isExternal() && !TextHelper.isNullOrEmpty(orgId)) {
            orgId = organizationInfo.getOrganizationId();
        }

        return buildProviderPrefix(orgId) + key;
    }

    private static String buildOrgPrefix(String organizationId) {
        return "ORG|" + organizationId + "|";
    }

    private static String buildProviderPrefix(String organizationId) {
        return buildOrgPrefix(organizationId) + "PROVIDER|";
    }
}
