package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.HashMap;

/**
 * An Activity that hosts the {@link GoogleFitLinksFragment} for connecting and disconnecting
 * Google Fit. Its result carries the changed link state back to Track My Health.
 */
public class GoogleFitLinksActivity extends TitledMyChartActivity {

    /**
     * The keys are prefixed with the class name so they cannot clash with other extras on the
     * intent.
     */
    private static final String EXTRA_GOOGLE_FIT_INFO = GoogleFitLinksActivity.class.getName() + "#EXTRA_GOOGLE_FIT_INFO";
    private static final String EXTRA_ROW_NAMES = GoogleFitLinksActivity.class.getName() + "#EXTRA_ROW_NAMES";
    private static final String EXTRA_DECIMALS = GoogleFitLinksActivity.class.getName() + "#EXTRA_DECIMALS";
    private static final String EXTRA_UNITS = GoogleFitLinksActivity.class.getName() + "#EXTRA_UNITS";
    private static final String EXTRA_TRY_SIGN_IN = GoogleFitLinksActivity.class.getName() + "#EXTRA_TRY_SIGN_IN";

    private static final String TAG_LINKS_FRAGMENT = GoogleFitLinksActivity.class.getName() + "#TAG_LINKS_FRAGMENT";

    private GoogleFitLinksFragment linksFragment;

    /**
     * Makes an Intent to start this Activity.
     *
     * @param context The context to start the Activity.
     * @param googleFitInfo The patient's Google Fit settings.
     * @param rowNames The row names by data type.
     * @param decimals The row decimals by data type.
     * @param units The row units by data type.
     * @param trySignIn Whether to sign in with the previous account at once.
     * @return The Intent to launch the Activity.
     */
    public static Intent createIntent(Context context, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames,
            HashMap<Integer, Integer> decimals, HashMap<Integer, String> units, boolean trySignIn) {
        // The settings go in as a Parcelable. The three maps go in as Serializable HashMaps, which
        // setupViews casts back.
        Intent intent = new Intent(context, GoogleFitLinksActivity.class);
        intent.putExtra(EXTRA_GOOGLE_FIT_INFO, googleFitInfo);
        intent.putExtra(EXTRA_ROW_NAMES, rowNames);
        intent.putExtra(EXTRA_DECIMALS, decimals);
        intent.putExtra(EXTRA_UNITS, units);
        intent.putExtra(EXTRA_TRY_SIGN_IN, trySignIn);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setupViews() {
        setTitle(R.string.wp_track_my_health_manage_connections);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is reused rather than added again.
        Fragment existing = fragmentManager.findFragmentByTag(TAG_LINKS_FRAGMENT);
        // The intent extras are read only when the fragment is first created. After recreation the
        // restored fragment keeps its own state, and adding another would stack a second copy in
        // the container.
        if (existing instanceof GoogleFitLinksFragment) {
            linksFragment = (GoogleFitLinksFragment) existing;
            return;
        }

        Intent intent = getIntent();
        GoogleFitInfo googleFitInfo = intent.getParcelableExtra(EXTRA_GOOGLE_FIT_INFO);
        // These unchecked casts depend on createIntent writing HashMaps under these keys. A
        // missing extra reaches newInstance as null.
        HashMap<Integer, String> rowNames = (HashMap<Integer, String>) intent.getSerializableExtra(EXTRA_ROW_NAMES);
        HashMap<Integer, Integer> decimals = (HashMap<Integer, Integer>) intent.getSerializableExtra(EXTRA_DECIMALS);
        HashMap<Integer, String> units = (HashMap<Integer, String>) intent.getSerializableExtra(EXTRA_UNITS);
        // Defaults to false when the extra is missing.
        boolean trySignIn = intent.getBooleanExtra(EXTRA_TRY_SIGN_IN, false);

        linksFragment = GoogleFitLinksFragment.newInstance(googleFitInfo, rowNames, decimals, units, trySignIn);
        fragmentManager.beginTransaction()
                .add(R.id.wp_general_fragment_container, linksFragment, TAG_LINKS_FRAGMENT)
                .commit();
    }

    // The fragment loads and keeps its own data, so the screen has none of its own.

    @Override
    protected boolean restoreRetainedData(Object data) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void displayData() {
    }

    @Override
    protected boolean isDataLoaded() {
        // Always reports the data as loaded, because loadData does nothing.
        return true;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // A new link syncs its first readings before the screen closes; the fragment finishes the
        // activity when the sync is done.
        if (linksFragment != null && linksFragment.isAdded() && linksFragment.isLinkInProgress()) {
            linksFragment.startSync(true);
            // The back press is consumed and the activity stays open until the fragment finishes
            // it.
            return;
        }
        super.onBackPressed();
    }
}
