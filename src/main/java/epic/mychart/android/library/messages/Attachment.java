package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ExternalAttachment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.IOUtils;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Attachment sent with a message, either local (picked on the device, addressed by URI) or remote
 * (bytes or base64 text from the server). The local flag decides which fields travel through a
 * parcel.
 */
public class Attachment implements IParcelable{
    // These are the list of extensions that we are able to support.
    private static final String[] imageExtensions = {"jpg", "jpeg", "png", "bmp", "bmpf"};
    private static final String[] videoExtensions = {"mov", "mp4", "3gp", "3gpp"};
    private static final String[] pdfExtensions = {"pdf"};

    //Enumeration to denote attachment type.
    public enum AttachmentType {
        UNKNOWN(-1),
        IMAGE(0),
        VIDEO(1),
        PDF(2);

        private int _value;

        AttachmentType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Unmatched codes map to UNKNOWN instead of throwing, so a stored or sent value outside
         * -1..2 still yields a usable type.
         */
        public static AttachmentType getEnum(int value) {
            for (AttachmentType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return UNKNOWN;
        }
    }

    //Parcelable CREATOR.
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    //Member variables
    @SerializedName("Label")
    private String label;
    @SerializedName("Data")
    private byte[] data;
    @SerializedName("DcsId")
    private String dcsId;
    @SerializedName("FileExtension")
    private String fileExtension;

    private Bitmap thumbnail;
    private String path;
    private AttachmentType type;
    private Uri uri;
    private Uri previewUri;
    private String base64Data;
    private boolean local = false;

    public Attachment() {
        type = AttachmentType.UNKNOWN;
    }

    /**
     * A device-picked file: local is set first so writeToParcel sends the URIs instead of data,
     * which is never filled here.
     */
    public Attachment(Context context, ExternalAttachment attachment) {
        local = true;
        type = attachment.getAttachmentType();
        uri = attachment.getFileUri();
        setPreviewUri(attachment.getContentUri(context));
        // Setting the extension also recomputes type, overwriting the type taken from the external
        // attachment just above.
        setFileExtension(attachment.getExtension());

        label = attachment.getDisplayName();
        path = attachment.getPath();

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change on one side must be
     * mirrored on the other.
     */
    protected Attachment(Parcel in) {
        label = in.readString();
        path = in.readString();
        // Goes through the setter so type is rebuilt from the extension; type itself is not
        // written to the parcel.
        setFileExtension(in.readString());
        boolean[] tempLocal = new boolean[1];
        in.readBooleanArray(tempLocal);
        local = tempLocal[0];
        if (local) {
            uri = in.readParcelable(Uri.class.getClassLoader());
            setPreviewUri(in.readParcelable(Uri.class.getClassLoader()));
        }
        else {
            // The length comes first because readByteArray needs an array already sized to match
            // what was written.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            base64Data = in.readString();
            dcsId = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(path);
        dest.writeString(fileExtension);
        boolean[] tempLocal = {local};
        dest.writeBooleanArray(tempLocal);
        if (local) {
            dest.writeParcelable(uri, flags);
            dest.writeParcelable(previewUri, flags);
        }
        else {
            // Null data (base64 text only) is written as an empty array; clearData also leaves an
            // empty array rather than null.
            dest.writeInt(data == null ? 0 : data.length);
            dest.writeByteArray(data == null ? new byte[0] : data);
            // Null base64 text is written as "", which getData treats the same as null and falls
            // back to data.
            dest.writeString(StringUtils.isNullOrEmpty(base64Data) ? "" : base64Data);
            dest.writeString(dcsId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //#region Accessors
    /**
     * The label (file name).
     * @return
     */
    public String getLabel() {
        return label;
    }

    /**
     * The label (file name).
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Attempts to load a thumbnail if the type is an image or a video.
     * @param context
     * A context to reference while creating the thumbnail.
     * @return
     * Bitmap with the thumbnail or null if the type is neither an image nor a video.
     */
    Bitmap loadThumbnail(Context context) {
        // Cached after the first load; PDF and UNKNOWN return null without caching.
        if (thumbnail != null) {
            return thumbnail;
        }
        switch (type) {
            case IMAGE:
                thumbnail = CurrencyFormatter.loadImageThumbnail(context, path);
                break;
            case VIDEO:
                thumbnail = CurrencyFormatter.loadVideoThumbnail(path);
                break;
            default:
                return null;
        }
        return thumbnail;
    }

    /**
     * The path location of the file.
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path location of the file.
     * @param path The path location.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the name of the file the attachment uses for its path.
     * @return The name of the file the attachment uses for its path.
     */
    public String getFileName() {
        // Returns the whole path when it holds no '/'; a null path throws.
        int ind = path.lastIndexOf('/');
        return (ind < 0) ? path : path.substring(ind + 1);
    }

    /**
     * The attachment type (image, video, etc...).
     * @return
     */
    public AttachmentType getType() {
        return type;
    }

    /**
     * The DCS ID of the attachment.
     * @return
     */
    public String getDcsId() {
        return dcsId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Type always follows the extension: image, then video, then PDF, else UNKNOWN. A null
     * extension fails in the checks below.
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;

        if (isImageExtension(fileExtension)) {
            type = AttachmentType.IMAGE;
            return;
        }
        if (isVideoExtension(fileExtension)) {
            type = AttachmentType.VIDEO;
            return;
        }
        if (isPdfExtension(fileExtension)) {
            type = AttachmentType.PDF;
            return;
        }
        type = AttachmentType.UNKNOWN;
    }

    /**
     * Determine if the attachment is an image extension supported by the app.
     * @param ext The extension to check.
     * @return     True if it's an image, false otherwise.
     */
    private boolean isImageExtension(String ext) {
        ext = TextHelper.toLowerCase(ext).trim();
        for (String imageType : imageExtensions) {
            if (ext.equals(imageType))
                return true;
        }

        return false;
    }

    /**
     * Determine if the attachment is a video extension supported by the app.
     * @param ext The extension to check.
     * @return     True if it's a video, false otherwise.
     */
    private boolean isVideoExtension(String ext) {
        ext = TextHelper.toLowerCase(ext).trim();
        for (String videoType : videoExtensions) {
            if (ext.equals(videoType))
                return true;
        }

        return false;
    }

    /**
     * Determine if the attachment is a PDF extension supported by the app.
     * @param ext The extension to check.
     * @return     True if it's a PDF, false otherwise.
     */
    private boolean isPdfExtension(String ext) {
        ext = TextHelper.toLowerCase(ext).trim();
        for (String pdfType : pdfExtensions) {
            if (ext.equals(pdfType))
                return true;
        }

        return false;
    }

    public Uri getUri() { return uri; }
    Uri getPreviewUri() { return previewUri; }

    private void setPreviewUri(Uri previewUri) {
        this.previewUri = previewUri;
    }

    //#endregion

    //#region XML Parsable Stuff

    /**
     * Parses XML into Attachment data. Expects parser to be set at a START_TAG.
     * @param parser The XML parser.
     * @param endTag The name of the terminating tag.
     * @throws XmlPullParserException
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {

        // Get the initial text.
        int eventType = parser.next();

        // Loop until we've our END_TAG
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {

            // For each text tag we find, parse out what we need.
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercased so tag names match case-insensitively against the lowercase cases;
                // unknown tags are skipped.
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));

                //Switch for the tag name (case insensitive)
                switch (tagName) {
                    case "label":
                        this.label = parser.nextText();
                        break;
                    case "data":
                        // Both data and base64data may arrive; getData prefers base64Data whenever
                        // it is non-empty.
                        data = CurrencyFormatter.decodeBytes(parser.nextText());
                        break;
                    case "base64data":
                        this.base64Data = parser.nextText();
                        break;
                    case "dcsid":
                        dcsId = parser.nextText();
                        break;
                    case "fileextension":
                        setFileExtension(parser.nextText());
                        break;
                }
            }

            eventType = parser.next();
        }

    }
    //#endregion

    //#region Transient Storage (Temporary)

    /**
     * Gets the attachment's bytes: the decoded base64Data if it is set,
     * otherwise the raw data.
     *
     * @return the attachment's bytes.
     */
    public byte[] getData() {
        // Decoded on each call, so repeated calls allocate a new array each time.
        if(!TextHelper.isNullOrEmpty(base64Data)) {
            return Base64.decode(base64Data, Base64.DEFAULT);
        }
        else {
            return data;
        }
    }

    /**
     * Save the attachment as a file to the disk and set the path.
     *
     *
     * @param context A context for the directories to use for the save.
     */
    public void saveToStorage(Context context) {
        // Only certain file types are supported.
        if (getType() != AttachmentType.VIDEO && getType() != AttachmentType.IMAGE)
            return;

        //Helper variables to handle the local storage.
        String fileName = getLabel() + "." + getFileExtension().toLowerCase();
        // Only images and videos get this far; other types are left with no path.
        ContextWrapper cw = new ContextWrapper(context);
        //Specify what directory under to store the attachment.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        //Name the file.
        File attachmentPath = new File(directory, fileName);
        // Label comes from the message, so a name such as "../x" could resolve outside imageDir;
        // such files are not written.
        if (!isInsideDirectory(directory, attachmentPath))
            return;
        FileOutputStream fileOutputStream = null;

        //Prepare to write the file.
        try {
            // A failed write is swallowed, yet the path below is still set and data cleared, so
            // the path may point at a missing or partial file.
            fileOutputStream = new FileOutputStream(attachmentPath);
            fileOutputStream.write(getData());
        } catch (Exception e) {
            // Write failures are ignored.
        } finally {
            //Close the stream.
            IOUtils.closeQuietly(fileOutputStream);
        }

        // Set the path and create the thumbnail.
        setPath(directory.getAbsolutePath() + "/" + getLabel() + "." + getFileExtension().toLowerCase());
        // The thumbnail is built from the new path before the bytes are dropped.
        loadThumbnail(context);
        //Clears the raw data now that it is on disk.
        clearData();
    }

    /**
     * Determines whether a file lies within the given directory.
     *
     * @param directory The directory.
     * @param file      The file to check.
     * @return True if the file is located inside the directory, false otherwise.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling like "imageDir2" from passing as a prefix of
            // "imageDir".
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears the raw data so it is not kept in memory.
     */
    private void clearData() {
        // An empty array instead of null keeps writeToParcel's data.length safe. base64Data is
        // kept, so getData can still return bytes.
        data = new byte[0]; //Clear data (file could be a lot of bytes)
    }
    //#endregion

}
