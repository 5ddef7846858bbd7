/*
 * Gathers the path, the size in kilobytes, an upper-case extension and a display name for a file
 * that is to be attached. When a cursor can be got for the file's URI, the values come from
 * MediaStore columns; otherwise they come from the File itself. The ExternalFile is kept for URI
 * lookups. All other fields are set once in the constructor through private setters, and only the
 * attachment type can be set later.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.io.File;
import java.util.Locale;

public class ExternalAttachment {
    private String path = "";
    private long size = -1;
    private String extension= "";
    private String displayName = "";

    private ExternalFile externalFile;
    private Attachment.AttachmentType attachmentType;

    public ExternalAttachment(Context context, ExternalFile externalFile) {
        setExternalFile(externalFile);

        Cursor cursor = ActivityUtil.getCursor(externalFile.getFileUri(), context);
        if (cursor != null) {
            this.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            // Integer division turns bytes into whole kilobytes, rounding down, so a 1500-byte
            // file reports 1.
            this.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)) / 1024);

            final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            // The extension comes from the MIME type, not the file name; when no extension is
            // found, both the extension and the display name keep their empty-string defaults.
            final String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextHelper.isNullOrEmpty(fileExtension)) {
                this.setExtension(fileExtension.toUpperCase(Locale.US));
                this.setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)));
                if (TextHelper.isNullOrEmpty(this.getDisplayName())) {
                    // TITLE is the fallback when DISPLAY_NAME is null or empty.
                    this.setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                }
            }
            cursor.close();
        } else {
            File file = externalFile.getFile();
            this.setPath(file.getPath());
            String filename = file.getName();
            //ensure string contains a '.' that indicates there is a file extension
            int fileExtensionIndex = filename.lastIndexOf(".");
            this.setDisplayName(filename);
            if (fileExtensionIndex > -1
                    && fileExtensionIndex < filename.length()) {
                this.setExtension(filename.substring(fileExtensionIndex + 1).toUpperCase(Locale.US));
            }
            // Same whole-kilobyte rounding as the cursor branch.
            this.setSize(file.length() / 1024);
        }
    }


    private void setExternalFile(ExternalFile externalFile) {
        this.externalFile = externalFile;
    }

    /***********************************
    * -------Getters and Setters-------
    ***********************************/

    public String getPath() {
        return this.path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return this.size;
    }

    private void setSize(long size) {
        this.size = size;
    }

    public String getExtension() {
        return this.extension;
    }

    private void setExtension(String extension) {
        this.extension = extension;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAttachmentType(Attachment.AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public Attachment.AttachmentType getAttachmentType() {
        return this.attachmentType;
    }

    public Uri getFileUri() {
        return externalFile.getFileUri();
    }

    public Uri getContentUri(Context context) {
        return externalFile.getContentUri(context);
    }
}
