/*
 * Holds one test result entry of the home feed, filled by Gson from the JSON keys on its fields,
 * and supplies the provider's photo through IProviderImageDataSource. Display getters feed the
 * test result layout, and hasComment tells whether a comment preview exists. For images the
 * provider id is URL-decoded before it is handed out, while the blob check looks at the raw id
 * together with the blob key.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A feed item for displaying preview details about an individual test result
 */

public class TestResultFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("ResultDetailsDisplayText")
    private String _resultDetailsDisplayText;

    @SerializedName("CommentPreviewDisplayText")
    private String _commentPreviewDisplayText;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    @SerializedName("ProviderSerId")
    private String _providerSerId;

    @SerializedName("ProviderPhotoUrl")
    private String _providerPhotoUrl;

    @SerializedName("ProviderPhotoBlobKey")
    private String _providerPhotoBlobKey;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_test_result;
    }

    public String getCommentPreviewDisplayText() {
        return _commentPreviewDisplayText;
    }

    /**
     * True only when the comment preview passes StringUtils.isNullOrEmpty as neither null nor
     * empty.
     */
    public boolean hasComment() {
        return !StringUtils.isNullOrEmpty(getCommentPreviewDisplayText());
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    private String getProviderPhotoUrl() {
        return _providerPhotoUrl;
    }

    private String getProviderSerId() {
        // URLDecoder turns percent escapes and plus signs back into characters, so "ab%3Dc+d"
        // comes back as "ab=c d".
        try {
            return URLDecoder.decode(_providerSerId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both the blob key and the raw, still-encoded provider id must be non-empty for the photo to
     * count as blob-backed.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isNullOrEmpty(_providerPhotoBlobKey) &&
                !StringUtils.isNullOrEmpty(_providerSerId);
    }

    public String getResultDetailsDisplayText() {
        return _resultDetailsDisplayText;
    }

    @Override
    public String getProviderID() {
        return getProviderSerId();
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }


    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public String getImageURL() {
        return getProviderPhotoUrl();
    }
}
