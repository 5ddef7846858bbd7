package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Server limits for message attachments: count, per-type size, and allowed image and video
 * extensions.
 */
public class AttachmentSettings implements IParcelable {

    //Parcelable CREATOR.
    public static final Parcelable.Creator<AttachmentSettings> CREATOR = new Parcelable.Creator<AttachmentSettings>() {
        @Override
        public AttachmentSettings createFromParcel(Parcel in) {
            return new AttachmentSettings(in);
        }

        @Override
        public AttachmentSettings[] newArray(int size) {
            return new AttachmentSettings[size];
        }
    };

    /**
     * The maximum number of attachments allowed per message.
     */
    private int maximumAllowed;

    /**
     * The maximum size for images.
     */
    private long maximumImageSize;

    /**
     * The maximum size for videos.
     */
    private long maximumVideoSize;

    /**
     * A list of allowed image extensions.
     */
    private final List<String> allowedImageExtensions;

    /**
     * A list of allowed video extensions.
     */
    private final List<String> allowedVideoExtensions;

    public AttachmentSettings() {
        allowedImageExtensions = new ArrayList<>();
        allowedVideoExtensions = new ArrayList<>();
    }

    /**
     * Order must match writeToParcel: the two lists, then the count, then the two sizes.
     */
    protected AttachmentSettings(Parcel in) {
        allowedImageExtensions = in.createStringArrayList();
        allowedVideoExtensions = in.createStringArrayList();
        maximumAllowed = in.readInt();
        maximumImageSize = in.readLong();
        maximumVideoSize = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(allowedImageExtensions);
        dest.writeStringList(allowedVideoExtensions);
        dest.writeInt(maximumAllowed);
        dest.writeLong(maximumImageSize);
        dest.writeLong(maximumVideoSize);
    }

    /**
     * Gets the maximum number of attachments allowed per message.
     *
     * @return The maximum number of attachments allowed per message.
     */
    public int getMaximumAllowed() {
        return maximumAllowed;
    }

    /**
     * Sets the maximum number of attachments allowed per message.
     *
     * @param value The maximum number of attachments allowed per message.
     */
    public void setMaximumAllowed(int value) {
        maximumAllowed = value;
    }

    /**
     * Gets the maximum size for images.
     *
     * @return The maximum size for images.
     */
    public long getMaximumImageSize() {
        return maximumImageSize;
    }

    /**
     * Sets the maximum size for images.
     *
     * @param value The maximum size for images.
     */
    public void setMaximumImageSize(long value) {
        maximumImageSize = value;
    }

    /**
     * Gets the maximum size for videos.
     *
     * @return The maximum size for videos.
     */
    public long getMaximumVideoSize() {
        return maximumVideoSize;
    }

    /**
     * Sets the maximum size for videos.
     *
     * @param value The maximum size for videos.
     */
    public void setMaximumVideoSize(long value) {
        maximumVideoSize = value;
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Get the initial text.
        int eventType = parser.next();

        // Loop until we've our END_TAG
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {

            // For each text tag we find, parse out what we need.
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(parser);

                // A non-numeric value yields 0 rather than aborting the parse.
                if (tagName.equalsIgnoreCase("MaximumAllowed")) {
                    try {
                        setMaximumAllowed(Integer.parseInt(parser.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumAllowed(0);
                    }
                } else if (tagName.equalsIgnoreCase("MaximumImageSize")) {
                    try {
                        setMaximumImageSize(Long.parseLong(parser.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumImageSize(0);
                    }
                } else if (tagName.equalsIgnoreCase("MaximumVideoSize")) {
                    try {
                        setMaximumVideoSize(Long.parseLong(parser.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumVideoSize(0);
                    }
                } else if (tagName.equalsIgnoreCase("AllowedImageExtensions")) {
                    // The helper reads up to the closing tag and appends to the existing list, so
                    // a repeated tag adds duplicates.
                    XmlUtils.readStringsUntil(parser, eventType, allowedImageExtensions, "AllowedImageExtensions");
                } else if (tagName.equalsIgnoreCase("AllowedVideoExtensions")) {
                    XmlUtils.readStringsUntil(parser, eventType, allowedVideoExtensions, "AllowedVideoExtensions");

                    // Also allow "3GPP" whenever "3GP" is allowed.
                    if (allowedVideoExtensions.lastIndexOf("3GP") > -1)
                        allowedVideoExtensions.add("3GPP");
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Returns true if there is at least one image extension present in this object.
     *
     * @return {@code true} if at least one image extension is present in this object, {@code false}
     * otherwise.
     */
    public boolean hasImageExtensions() {
        return allowedImageExtensions.size() > 0;
    }

    /**
     * Returns {@code true} if there is at least one video extension present in this object.
     *
     * @return {@code true} if there is at least one video extension present in this object.
     */
    public boolean hasVideoExtensions() {
        return allowedVideoExtensions.size() > 0;
    }

    /**
     * Returns {@code true} if the specified image extension is allowed.
     *
     * @param extension The image extension.
     * @return {@code true} if the specified image extension is allowed.
     */
    public boolean isImageExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, allowedImageExtensions);
    }

    /**
     * Returns {@code true} if the specified video extension is allowed.
     *
     * @param extension The video extension.
     * @return {@code true} if the specified video extension is allowed.
     */
    public boolean isVideoExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, allowedVideoExtensions);
    }

    /**
     * Gets the allowed image extensions.
     *
     * @return The allowed image extensions.
     */
    public List<String> getAllowedImageExtensions() {
        return allowedImageExtensions;
    }

    /**
     * Gets the allowed video extensions.
     *
     * @return The allowed video extensions.
     */
    public List<String> getAllowedVideoExtensions() {
        return allowedVideoExtensions;
    }

    /**
     * Returns whether or not the specified extension is allowed according to a list of extensions.
     *
     * @param extension The extension.
     * @param list      The list of extensions to verify the given extension against.
     * @return {@code true} if the given extension is allowed according to the list.
     */
    private boolean isExtensionAllowed(String extension, List<String> list) {
        // Compares by MIME type rather than spelling, so an extension counts as allowed if it maps
        // to the same MIME type as an allowed one (e.g. "jpeg" against "jpg"). An extension with
        // no known MIME type is never allowed.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (type != null) {
            for (String allowedExtension : list) {
                if (TextUtils.equals(mime.getMimeTypeFromExtension(allowedExtension.toLowerCase(Locale.US)), type))
                    return true;
            }
        }
        return false;
    }
}
