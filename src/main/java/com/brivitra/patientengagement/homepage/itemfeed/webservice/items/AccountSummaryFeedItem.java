/*
 * Carries the display-ready strings of an account summary card, such as status, amount due and
 * guarantor, along with how to show the service area. Gson fills each field from its annotated
 * JSON key, and the inherited FeedItem fields still supply actions and icons. Every getter returns
 * the stored string unchanged, so an absent key reads as null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AccountSummaryFeedItem extends FeedItem {
    @SerializedName("AccountStatusDisplayText")
    private String _accountStatusDisplayText;
    @SerializedName("AmountDueDisplayText")
    private String _amountDueDisplayText;
    @SerializedName("BillingSystemDisplayText")
    private String _billingSystemDisplayText;
    @SerializedName("GuarantorDisplayText")
    private String _guarantorDisplayText;
    @SerializedName("NewStatementDisplayText")
    private String _newStatementDisplayText;
    /**
     * A logo URL and a logo icon key are both kept and nothing here chooses between them, so the
     * view reading these getters decides which to use when both or neither are present.
     */
    @SerializedName("ServiceAreaLogoUrl")
    private String _serviceAreaLogoUrl;
    @SerializedName("ServiceAreaLogoIconKey")
    private String _serviceAreaLogoIconKey;
    @SerializedName("ServiceAreaDisplayText")
    private String _serviceAreaDisplayText;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_account_summary;
    }

    public String getAccountStatusDisplayText() {
        return _accountStatusDisplayText;
    }

    public String getAmountDueDisplayText() {
        return _amountDueDisplayText;
    }

    public String getBillingSystemDisplayText() {
        return _billingSystemDisplayText;
    }

    public String getGuarantorDisplayText() {
        return _guarantorDisplayText;
    }

    public String getNewStatementDisplayText() {
        return _newStatementDisplayText;
    }

    public String getServiceAreaLogoUrl() {
        return _serviceAreaLogoUrl;
    }

    public String getServiceAreaDisplayText() { return _serviceAreaDisplayText; }

    public String getServiceAreaLogoIconKey() {
        return _serviceAreaLogoIconKey;
    }
}
