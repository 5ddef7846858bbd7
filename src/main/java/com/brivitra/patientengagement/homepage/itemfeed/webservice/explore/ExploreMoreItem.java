/*
 * Holds one deserialized explore-more entry with a title, body, icon key and two link pairs, and
 * acts as an action source for FeedActionButtonsControl. Each call to getPrimaryAction or
 * getSecondaryAction builds a fresh REDIRECT Action from the stored uri and display text, so the
 * two travel together. No tertiary action is offered.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.explore;

import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.google.gson.annotations.SerializedName;

public class ExploreMoreItem implements FeedActionButtonsControl.ActionSource {
    @SerializedName("TitleDisplayText")
    private String titleDisplayText;
    @SerializedName("BodyDisplayText")
    private String bodyDisplayText;
    @SerializedName("IconKey")
    private String iconKey;
    @SerializedName("PrimaryUriDisplayText")
    protected String primaryUriDisplayText;
    @SerializedName("PrimaryUri")
    protected String primaryUri;
    @SerializedName("SecondaryUriDisplayText")
    protected String secondaryUriDisplayText;
    @SerializedName("SecondaryUri")
    protected String secondaryUri;

    public String getTitleDisplayText() {
        return titleDisplayText;
    }

    public String getBodyDisplayText() {
        return bodyDisplayText;
    }

    public String getIconKey() {
        return iconKey;
    }

    @Override
    public Action getPrimaryAction() {
        // An Action is returned even when the JSON lacked PrimaryUri; it then just carries a null
        // uri and text.
        return new Action(primaryUri, primaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getSecondaryAction() {
        return new Action(secondaryUri, secondaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getTertiaryAction() {
        return null;
    }
}
