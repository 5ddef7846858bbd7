/*
 * Shows a static introduction screen for the community feature: a title and optional subtitle
 * taken from intent extras, a half-size intro image, and a grid of six feature tiles. There is no
 * remote data, so the loading hooks report a finished state and the save/restore hooks do nothing.
 * `createIntent` writes the same two extra keys that `setupViews` reads. When the session lacks
 * the manage-external-accounts feature, `displayData` activates community and marks the H2G
 * new-feature alert as seen.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;

public class CommunityOnboardingActivity extends TitledMyChartActivity
{
    /**
     * Kept as a field because `createFeatureItem` inflates each tile against it as the parent.
     */
    private SmartGridLayout featureGrid = null;
    /**
     * Tiles appear in this order; adding an entry here adds a tile with that feature's icon and
     * name.
     */
    private final SpringboardFeature[] featureEntries = new SpringboardFeature[]{
            SpringboardFeature.TEST_RESULTS_LIST,
            SpringboardFeature.MESSAGES_LIST,
            SpringboardFeature.APPOINTMENTS_LIST,
            SpringboardFeature.MEDICATIONS_LIST,
            SpringboardFeature.HEALTH_SUMMARY,
            SpringboardFeature.CARE_TEAM
    };

    /**
     * Nothing to keep between instances, since every value shown comes from the intent and
     * resources.
     */
    @Override
    protected void restoreState (@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId () {
        return R.layout.wp_community_onboarding;
    }

    @Override
    protected void saveState (@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void setupViews() {
        Bundle extras = getIntent().getExtras();
        // A subtitle of 0 means none, and the subtitle view keeps its layout visibility. The title
        // falls back to the generic onboarding string when the key is absent.
        int subtitle = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", 0);
        int title = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE",
                                  R.string.wp_community_onboarding_title_generic);

        // Only a nonzero resource id is shown, and the view is made visible only in that case.
        if(subtitle != 0){
            TextView subTitle = (TextView)findViewById(R.id.wp_community_onboarding_subtitle);
            subTitle.setText(subtitle);
            subTitle.setVisibility(View.VISIBLE);
        }

        ScrollView scroll = (ScrollView)findViewById(R.id.wp_community_onboarding_container);
        // Background and title colors come from the current server's branding in the session.
        scroll.setBackgroundColor(Session.getServerSenaryColor());

        TextView titleView = (TextView)findViewById(R.id.wp_community_onboarding_title);
        titleView.setText(title);
        titleView.setTextColor(Session.getServerAccentColor());

        // Clears the activity title; the heading is shown in the body by the title view set above.
        setTitle("");
        loadIntroImage();
        populateFeatureGrid();
    }

    @Override
    protected boolean isDataLoaded()
    {
        // No data to fetch, so the screen reports itself as loaded and never loading.
        return true;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    protected boolean isHomeEnabled()
    {
        return false;
    }

    @Override
    protected Object getRetainedData ()
    {
        return null;
    }

    @Override
    protected void loadData ()
    {

    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        return false;
    }

    @Override
    protected void displayData ()
    {
        // Runs only when the session lacks the manage-external-accounts feature; in that case
        // viewing this screen activates community and records the H2G alert as seen.
        if(!Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)){
            CommunityUtil.activateCommunity(this);
            DeviceManager.setNewFeatureAlertSeen(String.valueOf(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED));
        }
    }

    /**
     * Both values are string resource ids; pass 0 as subtitle to show none, as the help action in
     * the manage screen does.
     */
    public static Intent createIntent(Context context, int title, int subtitle){
        Intent intent = new Intent(context, CommunityOnboardingActivity.class);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", subtitle);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", title);
        return intent;
    }

    private void populateFeatureGrid () {
        featureGrid = (SmartGridLayout)findViewById(R.id.wp_community_onboarding_activities_item_grid);
        // Tile width comes from a dimension resource, rounded to whole pixels.
        featureGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_community_onboarding_feature_list_item_width)));

        for (SpringboardFeature feature : featureEntries) {
            View v;
            v = createFeatureItem(R.layout.wp_community_onboarding_feature_list_item, feature);
            featureGrid.addView(v);
        }

        featureGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates with `attachToRoot` false so the grid's layout params apply while the caller
     * performs the single `addView`.
     */
    private View createFeatureItem (int layoutResId, SpringboardFeature feature) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View result = layoutInflater.inflate(layoutResId, featureGrid, false);

        ImageView image = (ImageView)result.findViewById(R.id.wp_community_onboarding_activities_item_image);
        image.setImageDrawable(feature.getIcon(this));

        TextView name = (TextView)result.findViewById(R.id.wp_community_onboarding_activities_item_label);
        name.setText(feature.getName(this));

        return result;
    }

    private void loadIntroImage(){
        ImageView introImage = (ImageView)findViewById(R.id.wp_community_onboarding_introduction_image);
        // The drawable is halved before display by `shrinkDrawable`.
        Drawable image = ContextCompat.getDrawable(this, R.drawable.wp_happy_together_intro);
        image = shrinkDrawable(image);
        introImage.setImageDrawable(image);
    }

    /**
     * Resize a drawable and return a new resized drawable.
     * @param drawable is the drawable that is got to be changed.
     * @return Drawable with the changed size.
     */
    private Drawable shrinkDrawable(Drawable drawable){
        // Requires a `BitmapDrawable`, since the cast fails for other drawable types. Width and
        // height are multiplied by 0.5 and truncated, so 801 x 600 becomes 400 x 300. Filtering is
        // off when scaling.
        float scale = (float)0.5;
        Bitmap d = ((BitmapDrawable)drawable).getBitmap();

        int newScaledWidth = (int)(d.getWidth() * scale);
        int newScaledHeight =(int)(d.getHeight() * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(d, newScaledWidth, newScaledHeight, false);

        return new BitmapDrawable(getResources(), scaled);
    }
}
