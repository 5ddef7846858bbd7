package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Activity that hosts the main View shown for the "Track My Health" Springboard feature.
 */
public class TrackMyHealthActivity extends TitledMyChartActivity implements DatePickerFragment.DatePickerListener, DayWeekMonthYearFragment.PeriodListener, FlowsheetListFragment.FlowsheetSelectionListener {

    private FlowsheetListFragment flowsheetListFragment;
    private FlowsheetDetailFragment flowsheetDetailFragment;

    /**
     * Returns null when flowsheet requests are disabled, so callers must check before starting the
     * activity.
     */
    public static Intent createIntent(Context context) {
        if (FlowsheetRequests.isEnabled()) {
            return new Intent(context, (SpringboardFeature.TRACK_MY_HEALTH.getActivityClass()));
        }

        return null;
    }

    /**
     * Called when the Activity is about to be destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a real close clears the session cache; a configuration change destroys the activity
        // without finishing and must keep the data.
        if (isFinishing())
            Session.clearFlowsheetData(); // Clear cached flowsheet data when the activity is closed
    }

    /**
     * Called when this Activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();

        // The fragments are removed only when finishing so they stay in the manager across a
        // recreate and setupViews can find them by tag.
        if (isFinishing()) { // Drop the fragments when the activity is closed
            if (flowsheetListFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(flowsheetListFragment).commit();
            }

            if (flowsheetDetailFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(flowsheetDetailFragment).commit();
            }
        }
    }

    /**
     * Provides the layout of this activity
     *
     * @return Returns R.layout.wp_general_fragment_container
     */
    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    /**
     * When initializing fragments, set the title and get the existing FlowsheetListFragment or create a new one
     */
    @Override
    protected void setupViews() {
        setTitle(SpringboardFeature.TRACK_MY_HEALTH.getName(this));
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks up the list by tag first so a recreated activity reuses the restored fragment
        // rather than adding a second one.
        flowsheetListFragment = (FlowsheetListFragment) fragmentManager.findFragmentByTag("TrackMyHealthActivity#TAG_FLOWSHEET_LIST");

        if (flowsheetListFragment == null) {
            flowsheetListFragment = FlowsheetListFragment.newInstance();
        }

        // The detail tag is checked only while the list is not added; if a detail fragment was
        // restored, the list is not added over it.
        if (!flowsheetListFragment.isAdded()) {
            flowsheetDetailFragment = (FlowsheetDetailFragment) fragmentManager.findFragmentByTag("TrackMyHealthActivity#TAG_FLOWSHEET_DETAIL");
            // If details are available, show the details instead of the list of flowsheets
            if (flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
                return;
            }

            // The tag used here is the one setupViews looks up, so both strings must stay
            // equal.
            fragmentManager.beginTransaction().add(R.id.wp_general_fragment_container, flowsheetListFragment, "TrackMyHealthActivity#TAG_FLOWSHEET_LIST").commit();
        }
    }

    /**
     * Displays a flowsheet's details
     *
     * @param flowsheet          The flowsheet whose details are being shown
     * @param googleFitInfo      Information about the user's Google Fit settings
     * @param rowNames           The row names by data type
     * @param decimals           The row decimals by data type
     * @param units              The row units by data type
     * @param openGoogleFitLinks True if user should be redirected from Google Fit when selecting a data point
     */
    @Override
    public void onFlowsheetSelected(Flowsheet flowsheet, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames, HashMap<Integer, Integer> decimals, HashMap<Integer, String> units, boolean openGoogleFitLinks) {
        setTitle(flowsheet.getName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a restored detail fragment; in that case the arguments passed to this call are
        // not applied.
        flowsheetDetailFragment = (FlowsheetDetailFragment) fragmentManager.findFragmentByTag("TrackMyHealthActivity#TAG_FLOWSHEET_DETAIL");

        if (flowsheetDetailFragment == null) {
            flowsheetDetailFragment = FlowsheetDetailFragment.newInstance(flowsheet, googleFitInfo, rowNames, decimals, units, openGoogleFitLinks);
        }

        if (!flowsheetDetailFragment.isAdded()) {
            fragmentManager.beginTransaction().replace(R.id.wp_general_fragment_container, flowsheetDetailFragment, "TrackMyHealthActivity#TAG_FLOWSHEET_DETAIL").commit();
        }

        // Drops the list reference, so a later onPause does not try to remove it again.
        flowsheetListFragment = null;
    }

    @Override
    protected boolean restoreRetainedData(Object extraState) {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void displayData() {
    }

    /**
     * Callback for all date pickers when the user selects a date. When this happens, a new date is loaded
     *
     * @param fragment The DatePickerFragment where the date was selected
     * @param year     The year value for the selected date
     * @param month    The month value for the selected date
     * @param day      The day value for the selected date
     * @return Always true
     */
    @Override
    public boolean onDateSet(DatePickerFragment fragment, int year, int month, int day) {
        // Ignores values that cannot form a date: month is zero based and may be 0, year and day
        // must be positive, and the detail fragment must be shown.
        if (year > 0 && month >= 0 && day > 0 && flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
            Calendar c = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            // Calendar.set keeps the current time of day, so the date handed to loadReadings
            // carries the time at which the callback runs.
            c.set(year, month, day);
            flowsheetDetailFragment.loadReadings(c.getTime());
        }

        // Returns true for every input, even when nothing is loaded.
        return true;
    }

    /**
     * Callback for all date pickers when the dialogs are cancelled.
     */
    @Override
    public void onDateCancelled() {
    }

    /**
     * Changes the time period to limit flowsheet readings to
     *
     * @param timePeriod The timePeriod to use to limit flowsheets readings
     */
    @Override
    public void onPeriodSelected(TimePeriod timePeriod) {
        if (flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
            flowsheetDetailFragment.onRangeSelected(timePeriod);
        }
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }
}
