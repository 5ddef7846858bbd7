/*
 * Holds one message entry of the home feed, filled by Gson from the JSON keys named on its fields,
 * and supplies the sender's photo to image loading code through IProviderImageDataSource. The
 * display-text getters feed the message layout, while the interface methods route through private
 * getters over the sender fields. The photo counts as blob-backed only when both the blob key and
 * the sender id are non-empty; the photo URL is exposed separately through getImageURL.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class MessageFeedItem extends FeedItem implements IProviderImageDataSource {
    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText;

    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText;

    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;

    @SerializedName("SenderDisplayText")
    private String _senderDisplayText;

    @SerializedName("SenderSerId")
    private String _senderSerId;

    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl;

    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_message;
    }

    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    /**
     * Both values must be present: a blob key with a null or empty sender id, or a sender id
     * without a blob key, reports no blob image.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isNullOrEmpty(_senderPhotoBlobKey) &&
               !StringUtils.isNullOrEmpty(_senderSerId);
    }

    @Override
    public String getProviderID() {
        return getSenderSerId();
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
        return getSenderPhotoUrl();
    }
}
