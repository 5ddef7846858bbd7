package epic.mychart.android.library.utilities;

import java.net.URI;
import java.util.List;

/**
 * Class containing static functions for handling URLs
 */
public final class UrlUtil {

    /**
     * Normalizes the given url string and adds the lowercase host of that url to the given list of hosts
     *
     * @param url The url to read the host from
     * @param list The list to add the host to
     */
    public static void addHostToList(String url, List<String> list) {
        // URI.create throws IllegalArgumentException for malformed input, and the host may be
        // null, which is still added to the list.
        URI uri = URI.create(TextHelper.toLowerCase(normalizeUrl(url)));
        list.add(uri.getHost());
    }

    /**
     * Normalizes a URL by trimming it and prefixing any URL without an HTTP or HTTPS protocol with HTTP
     *
     * @param url the url to normalize
     * @return the normalized URL, or an empty string if the url is null
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String trimmedUrl = url.trim();
        // The scheme check is case-insensitive, but the returned URL keeps the original case.
        String normalizedUrl = TextHelper.toLowerCase(trimmedUrl);
        if (!normalizedUrl.startsWith("http://")
            && !normalizedUrl.startsWith("https://")) {
            // Any URL without an http or https scheme gets http prepended, even if it has another
            // scheme.
            normalizedUrl = "http://" + trimmedUrl;
        } else {
            normalizedUrl = trimmedUrl;
        }
        return normalizedUrl;
    }
}
