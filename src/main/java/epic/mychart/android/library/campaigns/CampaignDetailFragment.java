/*
 * Shows a campaign's detail text in a WebView. setCampaign stores the card and asks
 * CampaignService for the detail. The callback then hides the loading view and either renders the
 * returned HTML or hides the WebView on failure. The callback uses views found in onCreateView, so
 * setCampaign has to be called after the view exists and with a non-null card.
 */
package epic.mychart.android.library.campaigns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;

@Keep
public class CampaignDetailFragment extends MyChartFragment
{
    private View _loadingView;
    private WebView _campaignTextView;
    private CampaignCard _campaign;

    public void setCampaign(CampaignCard campaign)
    {
        _campaign = campaign;
        loadCampaignDetails();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.wp_spr_campaigns_info_fragment, container, false);

        _loadingView = fragmentView.findViewById(R.id.wp_campaign_info_loading);
        _campaignTextView = (WebView)fragmentView.findViewById(R.id.wp_campaign_info_text);

        return fragmentView;
    }

    private void loadCampaignDetails()
    {
        CampaignService.getCampaignDetail(_campaign.getCampaignId(), new CampaignService.CampaignDetailCallback()
        {
            @Override
            public void onLoadCampaignDetailCompleted(String text)
            {
                _loadingView.setVisibility(View.GONE);
                // Renders the text as HTML in UTF-8, with no base URL and no history URL.
                _campaignTextView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
            }

            @Override
            public void onLoadCampaignDetailFailed()
            {
                _loadingView.setVisibility(View.GONE);
                _campaignTextView.setVisibility(View.GONE);
            }
        });
    }
}
