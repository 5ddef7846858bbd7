/*
 * Forms the base deserialized feed entry. Gson routes each FeedItem through FeedItemAdapter to
 * pick a subclass, then fills the annotated fields shared by all cards: icon keys, up to three
 * actions, audit data and Care Everywhere organization data. Subclasses override the layout id and
 * add fields. The hidden flag carries no server key and is set after parsing; it drives the side
 * bar.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.ImageSourceFactory;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Represents an item that appears in the feed
 */
@JsonAdapter(FeedItemAdapter.class)
public class FeedItem extends AbstractFeedItem implements FeedActionButtonsControl.ActionSource {

    @SerializedName("TopicId")
    private int _topicId;
    @SerializedName("IconKey")
    protected String _iconKey;
    @SerializedName("SubiconKey")
    private String _subiconKey;
    @SerializedName("PrimaryAction")
    protected Action _primaryAction;
    @SerializedName("SecondaryAction")
    protected Action _secondaryAction;
    @SerializedName("TertiaryAction")
    protected Action _tertiaryAction;
    @SerializedName("DisplayText")
    protected String _displayText;
    @SerializedName("Identifier")
    private String _identifier;
    /**
     * A custom adapter, not Gson's default map handling, builds this map from ActionAuditExtras.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("ActionAuditExtras")
    private Map<String,String> _actionAuditExtras;
    @SerializedName("ActionAuditId")
    private String _actionAuditId;
    @SerializedName("CareEverywhereInformation")
    private CareEverywhereInformation _careEverywhereInformation;
    @SerializedName("Priority")
    private double _priority;
    /**
     * Starts false and has no SerializedName, so FastPassFeedItem's reflective copy skips it.
     */
    private boolean _isHidden;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_base;
    }

    @Override
    public Action getPrimaryAction() {
        return _primaryAction;
    }

    @Override
    public Action getSecondaryAction() {
        return _secondaryAction;
    }

    @Override
    public Action getTertiaryAction() {
        return _tertiaryAction;
    }

    /**
     * Hiding an item through setHidden also turns its side bar off.
     */
    @Override
    public boolean shouldShowSideBar() {
        return !_isHidden;
    }

    public String getDisplayText() {
        return _displayText;
    }
    /**
     * Each call asks ImageSourceFactory for a data source from the stored key; nothing is cached
     * here.
     */
    public IImageDataSource getIcon(Context context) {
        return ImageSourceFactory.loadImageDataSource(context,_iconKey);
    }

    public IImageDataSource getSubicon(Context context) { return ImageSourceFactory.loadImageDataSource(context,_subiconKey); }

    public String getIdentifier(){
        return _identifier;
    }

    public CareEverywhereInformation getCareEverywhereInformation(){
        return _careEverywhereInformation;
    }

    public int getTopicId() {
        return _topicId;
    }

    public boolean isHidden() {
        return _isHidden;
    }

    public void setHidden(boolean hidden) {
        _isHidden = hidden;
    }

    public String getActionAuditId() {
        return _actionAuditId;
    }

    public Map<String,String> getActionAuditExtras() {
        return _actionAuditExtras;
    }
}
