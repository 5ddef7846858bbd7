/*
 * Shows one Flowsheet on a screen that holds a single detail fragment. makeIntent puts the
 * flowsheet into the Intent as a Parcelable extra, onCreate reads it back, and setupViews uses it
 * to set the title and attach a FlowsheetDetailFragment, reusing one the FragmentManager already
 * holds. The activity keeps no data of its own. It only relays time-period picks and date-picker
 * results to that fragment, and only while the fragment is attached.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

/**
 * An Activity to show a Flowsheet.
 */

public class FlowsheetDetailActivity extends TitledMyChartActivity implements DayWeekMonthYearFragment.PeriodListener, DatePickerFragment.DatePickerListener
{
    /**
     * Extra key shared by makeIntent, which writes the flowsheet, and onCreate, which reads it;
     * the two must stay identical.
     */
    static final String ARG_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailActivity#MakeIntent";

    private Flowsheet flowsheet;
    private FlowsheetDetailFragment detailFragment;

    /**
     * Makes an Intent to start this Activity.
     *
     * @param context   Context to start the Activity.
     * @param flowsheet Flowsheet to display.
     * @return The Intent to launch the Activity.
     */
    static Intent makeIntent(Context context, Flowsheet flowsheet)
    {
        Intent intent = new Intent(context, FlowsheetDetailActivity.class);
        intent.putExtra(ARG_FLOWSHEET, flowsheet);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null if the Intent carries no such extra, and setupViews then dereferences it when
        // setting the title.
        flowsheet = getIntent().getParcelableExtra(ARG_FLOWSHEET);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs only when the activity is actually finishing, not on an ordinary pause, and only if
        // setupViews set up a fragment.
        if (isFinishing() && detailFragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
        }
    }

    @Override
    protected void setupViews()
    {
        setTitle(flowsheet.getName());

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager may already hold the fragment in the container; reusing it
        // keeps a second copy from being stacked on top.
        detailFragment = (FlowsheetDetailFragment) fm.findFragmentById(R.id.wp_general_fragment_container);
        if (detailFragment == null)
        {
            // Only the flowsheet is supplied; every other argument is passed as null or false.
            detailFragment = FlowsheetDetailFragment.newInstance(flowsheet, null, null, null, null, false);
        }

        // A reused fragment is already attached, so adding it again is skipped.
        if (!detailFragment.isAdded())
        {
            fm.beginTransaction().add(R.id.wp_general_fragment_container, detailFragment).commit();
        }
    }

    /**
     * This activity loads, retains and saves nothing itself, so these hooks report no data and
     * keep no state.
     */
    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void saveState(Bundle outState)
    {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected void loadData()
    {
    }

    @Override
    protected void displayData()
    {
    }

    @Override
    public void onPeriodSelected(TimePeriod timePeriod)
    {
        // Picks that arrive before the fragment is attached, or after it is removed, are dropped.
        if (detailFragment != null && detailFragment.isAdded())
        {
            detailFragment.onRangeSelected(timePeriod);
        }
    }

    @Override
    public boolean onDateSet(DatePickerFragment datePicker, int year, int month, int day)
    {
        // True only when the fragment exists and is attached; both steps below depend on it.
        boolean isStackViewController = detailFragment != null && detailFragment.isAdded();
        // Calendar months start at zero, so month 0 is accepted while year and day must be
        // positive; a day of 0 skips loading.
        if (year > 0 && month >= 0 && day > 0 && isStackViewController)
        {
            Calendar selectedDate = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            // Only year, month and day are replaced; the time of day stays at the moment
            // getInstance was called.
            selectedDate.set(year, month, day);
            detailFragment.loadReadings(selectedDate.getTime());
        }

        // Display settings are restored even when the date was rejected, so the fragment returns
        // to its previous view either way.
        if (isStackViewController)
        {
            detailFragment.restoreDisplaySettings();
        }
        return true;
    }

    @Override
    public void onDateCancelled()
    {
        if (detailFragment != null && detailFragment.isAdded())
        {
            detailFragment.restoreDisplaySettings();
        }
    }
}
