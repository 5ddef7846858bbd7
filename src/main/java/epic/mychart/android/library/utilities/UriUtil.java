package epic.mychart.android.library.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * General utility functions that operate on URIs.
 */
public final class UriUtil {

    /**
     * Get the file extension from a URI.
     * @param context Context to use to resolve the MIME type.
     * @param uri The URI to use to resolve the MIME type.
     * @return The file extension, or an empty string if one could not be found.
     */
    public static String getFileExtension(Context context, Uri uri) {
        // First try to get the MIME type so we can reliably get the extension.
        String extension = "";
        Cursor result = ActivityUtil.getCursor(uri, context);
        if (result != null) {
            // The MIME type gives the most reliable extension, so the cursor is checked for it
            // first.
            int columnIndex = result.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            if (columnIndex >= 0) {
                String mimeType = result.getString(columnIndex);
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            if (TextHelper.isNullOrEmpty(extension)) {
                // Try to handle this some other way.
                columnIndex = result.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    String documentName = result.getString(columnIndex);
                    if (!TextHelper.isNullOrEmpty(documentName)) {
                        //if there's an ending period that isn't at the end, grab everything after; else return blank
                        int periodIndex = documentName.lastIndexOf(".");
                        // A leading period, as in ".profile", or a trailing period gives no
                        // extension.
                        extension = periodIndex > 0 && periodIndex < (documentName.length() - 1) ?
                                documentName.substring(periodIndex + 1) : "";
                    }
                }
            }

            // The cursor is closed only on this path, after both column lookups.
            result.close();
        }

        if (TextHelper.isNullOrEmpty(extension)) {
            // Try to get it from the URI itself.
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        return TextHelper.toLowerCase(extension).trim();
    }

    public static String appendQueryParam(String existingUrl, String key, String value) {
        // Neither key nor value is encoded; the caller must pass them URL-safe.
        if (existingUrl.contains("?")) {
            return existingUrl + "&" + key + "=" + value;
        }

        return existingUrl + "?" + key + "=" + value;
    }
}
