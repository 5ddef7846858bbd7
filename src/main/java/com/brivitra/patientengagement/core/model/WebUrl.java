package com.brivitra.patientengagement.core.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model data object returned from a url request.
 */
public class WebUrl implements Parcelable {
    @SerializedName("Url")
    private String url;
    @SerializedName("LaunchMode")
    private String launchMode;
    @SerializedName("whitelistedDomains")
    private List<String> whitelistedDomains;

    public String getUrl() {
        return url;
    }

    /**
     * Matching is by exact host, case-insensitive; subdomains of a listed domain do not match. A
     * null url throws from Uri.parse.
     */
    public boolean isDomainWhitelisted() {
        String host = Uri.parse(url).getHost();
        if (whitelistedDomains != null) {
            for (String whitelistedDomain : whitelistedDomains) {
                if (whitelistedDomain.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Uri getUri() {
        return Uri.parse(url);
    }

    /**
     * Returns true if the Url that is being encapsulated is a valid URL.
     * The check is performed by calling {@link URLUtil#isValidUrl(String)} and {@link #hasValidPercentEncoding(String)}
     *
     * @return true if the url is valid and has valid percent encoding
     */
    public boolean isWellFormed() {
        // isValidUrl runs first so a null url returns false before the percent check, which would
        // throw on null.
        return URLUtil.isValidUrl(url) && hasValidPercentEncoding(url);
    }

    private WebUrl(Parcel in) {
        url = in.readString();
        launchMode = in.readString();
        // Pairs with writeStringList; a null list written there reads back as null.
        whitelistedDomains = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(launchMode);
        dest.writeStringList(whitelistedDomains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebUrl> CREATOR = new Creator<WebUrl>() {
        @Override
        public WebUrl createFromParcel(Parcel in) {
            return new WebUrl(in);
        }

        @Override
        public WebUrl[] newArray(int size) {
            return new WebUrl[size];
        }
    };

    /**
     * Checks if the given string has valid percent encoding.
     * If there is a percent character ('%') in the string, it must be
     * immediately followed by two hex digits. Note that we are more lenient
     * than RFC 3986 by allowing a string with NO percent characters.
     *
     * @param str the string to validate
     * @return {@code true} if the string is not empty and has no percent characters or all
     * percent characters are followed by two hex digits
     */
    private static boolean hasValidPercentEncoding(String str) {
        int charPos = 0;
        final int length = str.length();
        if (0 == length) {
            return false;
        }
        charPos = str.indexOf('%');
        // indexOf returns -1 when no further '%' exists, which ends the loop.
        while (charPos >= 0 && charPos < length) {
            // A '%' in either of the last two positions cannot have two following characters; for
            // "ab%4" the '%' is at 2, length is 4, and 2 >= 2 rejects it.
            if (charPos >= length - 2) {
                return false;
            }
            // The char is cast to byte before the range check, so non-ASCII characters are
            // truncated to their low byte first.
            if (!isHexDigit((byte) str.charAt(charPos + 1))) {
                return false;
            }
            if (!isHexDigit((byte) str.charAt(charPos + 2))) {
                return false;
            }
            // Searching from charPos + 1 means an encoded "%25" still only checks the '%' that
            // starts it.
            charPos = str.indexOf('%', charPos + 1);
        }
        return true;
    }

    private static boolean isHexDigit(byte c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }
}
