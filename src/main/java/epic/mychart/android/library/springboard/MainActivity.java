/*
 * Post-login home screen holding a patient bar fragment above a ViewPager with one page per
 * accessible patient. The base class lifecycle drives it. setupViews adds the bar, and loadData
 * adds a CustomFeatureLoadingFragment whose features arrive through onFeaturesLoaded, either as a
 * callback or from displayData. Only the first delivery builds the pager adapter, sized from
 * Session's patient access list. Session's local user index is the shared selection state. Bar
 * taps move the pager through onPatientSelected, swipes update the bar through onPageSelected, and
 * the alert list switches patients through the bar. As an IComponentHost it shows popover dialogs
 * in place and opens every other fragment in a ComponentActivity.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen shown after login: a bar with a tab for each patient the user can access and, for
 * the selected patient, a page with their activities, goals, care team and campaigns.
 */
public class MainActivity extends PostLoginMyChartActivity implements PatientBarFragment.PatientSelectionListener,
        PatientActivitiesFragment.ActivitiesProvider,
        AlertDialogFragment.OnAlertSelectedListener,
        CustomFeatureLoadingFragment.CustomFeaturesListener,
        ViewPager.OnPageChangeListener,
        IComponentHost {

    /**
     * Fragment tags let these fragments be found again after recreation instead of being added
     * twice.
     */
    private static final String TAG_BAR_FRAGMENT = ".springboard.MainActivity#barFragment";
    private static final String TAG_FEATURE_LOADING_FRAGMENT = ".springboard.MainActivity#featureLoadingFragment";
    private static final String TAG_ALERT_FRAGMENT = ".springboard.MainActivity#alertFragment";

    /**
     * Set in setupViews; saveState, showPatients and the selection callbacks read it, so they rely
     * on setupViews having run first.
     */
    private ViewPager pager;
    /**
     * getActivityItems returns this same list object, so it is cleared and refilled in place
     * rather than replaced, and holders see new features.
     */
    private final List<SpringboardPatientItem> activityItems = new ArrayList<>();
    /**
     * Not saved in state, so each new activity instance builds the pager adapter once on its first
     * feature delivery.
     */
    private boolean featuresLoaded = false;

    private static final String KEY_PATIENT_INDEX = ".springboard.MainActivity#patientIndex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_spr_main);
    }

    //region MyChartActivity data life cycle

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
        // The pager's page index is the patient index, since there is one page per patient.
        outState.putInt(KEY_PATIENT_INDEX, pager.getCurrentItem());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A missing key yields -1, which leaves Session's index untouched; a saved index is
        // written into Session, so showPatients later opens that patient's page.
        int index = savedInstanceState.getInt(KEY_PATIENT_INDEX, -1);
        if (index >= 0) {
            Session.setLocalUserIndex(this, index);
        }
    }

    @Override
    protected void setupViews() {
        pager = findViewById(R.id.wp_main_pager);
        pager.addOnPageChangeListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the bar, so it is added only
        // when absent.
        if (fragmentManager.findFragmentByTag(TAG_BAR_FRAGMENT) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.wp_main_bar_container, PatientBarFragment.newInstance(), TAG_BAR_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Starts loading the organization's custom features; they come back through onFeaturesLoaded.
     */
    @Override
    protected void loadData() {
        // The fragment has no view; it is retained, so a load survives configuration changes.
        getSupportFragmentManager().beginTransaction()
                .add(CustomFeatureLoadingFragment.newInstance(), TAG_FEATURE_LOADING_FRAGMENT)
                .commit();
    }

    @Override
    protected void displayData() {
        // Feeds the features the loading fragment already holds through the same path as the
        // callback.
        onFeaturesLoaded(getFeatureLoadingFragment().getFeatures());
    }

    @Override
    protected boolean isDataLoaded() {
        CustomFeatureLoadingFragment loadingFragment = getFeatureLoadingFragment();
        // Data counts as loaded only when the loading fragment exists and reports that it
        // finished.
        return loadingFragment != null && loadingFragment.isDidLoadCustomFeatures();
    }

    @Override
    protected boolean isLoadingData() {
        // Reports loading whenever the loading fragment is present, whether or not it has
        // finished.
        return getFeatureLoadingFragment() != null;
    }

    private CustomFeatureLoadingFragment getFeatureLoadingFragment() {
        // Returns null when loadData has not yet added the fragment.
        return (CustomFeatureLoadingFragment) getSupportFragmentManager().findFragmentByTag(TAG_FEATURE_LOADING_FRAGMENT);
    }

    //endregion

    //region CustomFeatureLoadingFragment.CustomFeaturesListener

    @Override
    public void onFeaturesLoaded(List<? extends SpringboardPatientItem> features) {
        // A null feature list leaves the page grids with no items.
        activityItems.clear();
        if (features != null) {
            activityItems.addAll(features);
        }
        // The patient pages are built only once the features are known, because each page asks
        // for them when it creates its activity grid.
        if (!featuresLoaded) {
            // Set before showPatients, so later deliveries only refresh activityItems and leave
            // the pager adapter as it is.
            featuresLoaded = true;
            showPatients();
        }
    }

    //endregion

    private void showPatients() {
        // The page count is fixed when the adapter is created.
        int patientCount = Session.getPatientAccessList().size();
        pager.setAdapter(new PatientPagerAdapter(patientCount, getSupportFragmentManager()));
        int index = Session.getLocalUserIndex();
        // An out-of-range index leaves the pager on its first page; with 3 patients, -1 or 3 are
        // both ignored.
        if (index >= 0 && index < patientCount) {
            pager.setCurrentItem(index, false);
        }
    }

    //region PatientActivitiesFragment.ActivitiesProvider

    @Override
    public List<? extends SpringboardPatientItem> getActivityItems() {
        // Returns the live list, not a copy.
        return activityItems;
    }

    //endregion

    //region PatientBarFragment.PatientSelectionListener

    @Override
    public void onPatientSelected(List<PatientAccess> patients, int newIndex) {
        // Session is updated even before the pager has an adapter, so showPatients later opens the
        // chosen patient.
        Session.setLocalUserIndex(this, newIndex);
        // The current-item check stops the round trip: a swipe to page 2 calls the bar, the bar
        // reports index 2, and the pager is already on 2.
        if (pager.getAdapter() != null && pager.getCurrentItem() != newIndex) {
            pager.setCurrentItem(newIndex);
        }
    }

    //endregion

    //region AlertDialogFragment.OnAlertSelectedListener

    @Override
    public void onAlertSelected(int index) {
        PatientBarFragment barFragment = (PatientBarFragment) getSupportFragmentManager().findFragmentByTag(TAG_BAR_FRAGMENT);
        if (barFragment != null) {
            // The bar tells this activity about the change through onPatientSelected.
            barFragment.switchToPatientAtIndex(index);
        } else {
            // Without a bar, the index is applied here directly.
            onPatientSelected(Session.getPatientAccessList(), index);
        }
    }

    //endregion

    //region ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        PatientBarFragment barFragment = (PatientBarFragment) getSupportFragmentManager().findFragmentByTag(TAG_BAR_FRAGMENT);
        if (barFragment != null) {
            barFragment.switchToPatientAtIndex(position);
        } else {
            // Without a bar, only Session needs updating, since the pager is already on this page.
            Session.setLocalUserIndex(this, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //endregion

    //region IComponentHost: the components shown on the home page open their screens from it

    @Override
    public void navigateTo(Fragment fragmentToReplace, NavigationType navigationType) {
        navigateWithTransitions(fragmentToReplace, navigationType, null);
    }

    @Override
    public void navigateWithTransitions(Fragment fragmentToReplace, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        // A DialogFragment is shown in place only for ALERT or INFORMATION_POPOVER; with any other
        // type it goes to ComponentActivity like any other fragment.
        if (fragmentToReplace instanceof DialogFragment
                && (navigationType == NavigationType.ALERT || navigationType == NavigationType.INFORMATION_POPOVER)) {
            ((DialogFragment) fragmentToReplace).show(getSupportFragmentManager(), null);
            return;
        }
        // The shared elements are not passed to the new activity.
        startActivity(ComponentActivity.makeIntent(this, fragmentToReplace));
    }

    @Override
    public void setComponentTitle(String title) {
        // The home screen keeps its own title.
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException webServiceFailedException) {
        // Returning false reports every web service error as not handled by this host.
        return false;
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void showMessageResource(int resourceId) {
        // Shows the message as a long toast, since the home screen has no message area of its own.
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_spr_main, menu);
        // The title comes from the account settings feature's name, not from the menu resource.
        menu.findItem(R.id.wp_main_menu_account_settings).setTitle(SpringboardFeature.ACCOUNT_SETTINGS.getName(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_main_menu_alerts) {
            // The tag check stops repeated taps from stacking a second alert dialog.
            if (getSupportFragmentManager().findFragmentByTag(TAG_ALERT_FRAGMENT) == null) {
                AlertDialogFragment.newInstance().show(getSupportFragmentManager(), TAG_ALERT_FRAGMENT);
            }
            return true;
        }
        if (item.getItemId() == R.id.wp_main_menu_account_settings) {
            startActivity(AccountSettingsActivity.createIntent(this));
            return true;
        }
        if (item.getItemId() == R.id.wp_main_menu_logout) {
            logout();
            return true;
        }
        // Items not handled above, such as home or up, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    //endregion
}
