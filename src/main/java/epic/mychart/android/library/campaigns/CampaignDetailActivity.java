/*
 * Screen that shows one campaign card in detail. createIntent puts the card into the intent and
 * onCreate reads it back. setupViews then shows the card's title, and onStart hands the card to
 * the detail fragment declared in the layout, which fetches and renders the text. Most base-class
 * hooks are empty because the fragment does the loading.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

public class CampaignDetailActivity extends TitledMyChartActivity
{
    private CampaignCard campaign;

    /**
     * The card travels as a Parcelable extra under ExtraType.CAMPAIGN, using CampaignCard's parcel
     * methods to write it and read it back.
     */
    public static Intent createIntent(Context context, @Nullable CampaignCard card)
    {
        Intent intent = new Intent(context, CampaignDetailActivity.class);
        if (card != null)
        {
            intent.putExtra(ExtraType.CAMPAIGN, card);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent() != null)
        {
            // The campaign may still be null if the extra was never added; the title and the
            // details are then left out.
            campaign = getIntent().getParcelableExtra(ExtraType.CAMPAIGN);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_spr_campaigns_info_activity;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so each return to the screen calls setCampaign again and starts a
        // new detail request. The cast expects the layout's fragment with this id to be a
        // CampaignDetailFragment.
        CampaignDetailFragment fragment =  (CampaignDetailFragment)getSupportFragmentManager().findFragmentById(R.id.wp_campaign_detail_fragment);
        if (campaign != null)
        {
            fragment.setCampaign(campaign);
        }
    }

    @Override
    protected void setupViews()
    {
        if (campaign != null)
        {
            setTitle(campaign.getTitle());
        }
    }

    protected boolean isValidContent(Object o)
    {
        return false;
    }

    protected void onPreInit(Bundle savedInstanceState){}

    protected void onPostInit(Bundle savedInstanceState){}

    @Override
    protected void loadData(){}

    // The fragment in the layout loads and shows the details in onStart.
    @Override
    protected void displayData(){}

    @Override
    protected boolean isDataLoaded(){return false;}

    @Override
    protected boolean isLoadingData(){return false;}

    @Override
    protected void saveState(Bundle outState){}

    @Override
    protected void restoreState(Bundle savedInstanceState){}

    protected void onRefresh(){}

    protected boolean allowsBack(){return false;}

    protected boolean allowsRefresh(){return false;}

    @Override
    protected Object getRetainedData(){return null;}

    @Override
    protected boolean restoreRetainedData(Object data){return false;}

    private static class ExtraType
    {
        /**
         * Extra key shared by createIntent and onCreate; both must use the same string or the card
         * is not found.
         */
        static final String CAMPAIGN = "epic.mychart.android.library.campaigns$campaign";
    }
}
