/*
 * Shows one flowsheet row's readings in a detail fragment, with day/week/month/year tab buttons in
 * a custom action bar. createIntent packs the flowsheet and a row id; onCreate reads them back and
 * looks the row up in the session's readings map. setupActionBar builds the tab buttons and fills
 * actionBarContainer, which setupViews and onConfigurationChanged use to show or hide the tabs.
 * Tab clicks and period selection pass the chosen TimePeriod to the fragment and save its
 * position. Date picker callbacks scroll the fragment to the picked date and then restore its
 * locale.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Calendar;

/**
 * The activity for displaying details about a flowsheet.
 */
public class FlowsheetRowDetailActivity extends TitledMyChartActivity
        implements DatePickerFragment.DatePickerListener,
        DayWeekMonthYearFragment.PeriodListener {

    /**
     * The two extra keys must stay identical to the ones onCreate reads. Only the flowsheet and
     * the row id travel in the intent; the row's readings are fetched from the session.
     */
    static Intent createIntent(Context context, Flowsheet flowsheet, String rowId) {
        Intent intent = new Intent(context, FlowsheetRowDetailActivity.class);

        intent.putExtra("epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET", flowsheet);
        intent.putExtra("epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET_ROW_ID", rowId);

        return intent;
    }

    // Fields
    private Flowsheet flowsheet;
    private String rowId; // row ID
    private FlowsheetRowWithReadings row;
    private FlowsheetRowDetailFragment detailFragment;
    private LinearLayout actionBarContainer;

    private boolean landscape;
    /**
     * Holds one button per period, indexed by TimePeriod position 0 to 3, to match the four titles
     * from getTabTitleIds.
     */
    private Button[] tabButtons = new Button[4];

    //region Base Class Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        flowsheet = getIntent().getParcelableExtra("epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET");
        rowId = getIntent().getStringExtra("epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET_ROW_ID");
        // The row comes from the session cache, keyed first by the flowsheet's episode id and then
        // by the row id.
        row = Session.getFlowsheetReadingsFullMap(flowsheet.getEpisodeId()).get(rowId);
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // Unused
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Unused
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is removed only when the activity is finishing, not on an ordinary pause,
        // so a recreated activity can still find it in the container.
        if (isFinishing() && detailFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
        }
    }

    @Override
    protected void setupViews() {
        String rowName = row.getDisplayName();
        String rowUnit = row.getUnit();
        // When the unit is non-empty, the title is built from a string resource that takes the
        // display name and the unit as arguments; otherwise the display name alone is used.
        setTitle(!StringUtils.isNullOrEmpty(rowUnit) ? getString(R.string.wp_flowsheet_row_detail_title_with_unit, rowName, rowUnit) : rowName);

        FragmentManager manager = getSupportFragmentManager();
        // A fragment that the FragmentManager already restored into the container is reused, so a
        // second copy is not added.
        detailFragment = (FlowsheetRowDetailFragment)manager.findFragmentById(R.id.wp_general_fragment_container);
        if (detailFragment == null) {
            detailFragment = FlowsheetRowDetailFragment.newInstance(flowsheet, rowId);
        }

        // Add the fragment to container once
        if (!detailFragment.isAdded()) {
            manager.beginTransaction().add(R.id.wp_general_fragment_container, detailFragment).commit();
        }

        // This runs after setupActionBar has set actionBarContainer; if the custom action bar was
        // skipped the container is null and nothing is changed.
        updateActionBarVisibility();
    }

    @Override
    protected void setupActionBar() {
        if (customActionBar != null && CurrencyFormatter.shouldShowCustomActionBar()) {

            customActionBar.setBackground(ViewUtil.createPrimaryBackground(this));

            // Find the container for the buttons in the action bar
            actionBarContainer = (LinearLayout) customActionBar.getView().findViewById(R.id.wp_actionbar_right_container);
            // Create the buttons
            int[] buttonTitles = getTabTitleIds();
            for (int i = 0; i < tabButtons.length; i++) {
                Button tabButton = createTabButton(buttonTitles[i]);
                // In right-to-left layouts, the button for title i is stored at index length - i -
                // 1, so i = 0 goes to index 3. The click listener and the styling use that array
                // index, while buttons are still added to the container in title order.
                int position = MyChartManager.isRightToLeft() ? buttonTitles.length - i - 1 : i;
                tabButtons[position] = tabButton;
                actionBarContainer.addView(tabButton);
            }
            for (int i = 0; i < tabButtons.length; i++) {
                // A final copy of the loop index is needed because the anonymous listener captures
                // it.
                final int position = i;
                tabButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPeriodSelected(TimePeriod.get(position));
                    }
                });
            }
            // The saved range position is only styled here; selectTab is not called, so the
            // position is not saved again.
            styleSelectedTab(TrackMyHealthHelper.loadRangePosition());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is recomputed from the new configuration so the tab visibility follows the
        // rotation.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateActionBarVisibility();
    }

    @Override
    protected boolean restoreRetainedData(Object savedInstanceData) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected void loadData() {
        // Unused.
    }

    @Override
    protected void displayData() {
        // Unused.
    }
    //endregion

    //region PeriodListener

    @Override
    public void onPeriodSelected(TimePeriod selectedTimePeriod) {
        // The range is passed on only to an attached fragment, but the tab styling and the saved
        // position update either way.
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.setRange(selectedTimePeriod);
        }
        selectTab(selectedTimePeriod.getPosition());
    }

    //endregion
    @Override
    public boolean onDateSet(DatePickerFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        boolean fragmentAdded = detailFragment != null && detailFragment.isAdded();

        //Scroll to the selected date
        if (year > 0 && monthOfYear >= 0 && dayOfMonth >= 0 && fragmentAdded) {
            Calendar selected = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            selected.set(year, monthOfYear, dayOfMonth);
            detailFragment.scrollToDate(selected.getTime());
        }

        if (fragmentAdded) {
            // The locale is restored after any scrolling and also when the date is rejected, so
            // the fragment is never left in the picker's locale.
            detailFragment.restoreLocale();
        }
        return true;
    }

    @Override
    public void onDateCancelled() {
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.restoreLocale();
        }
    }

    //region Private Methods

    private void updateActionBarVisibility() {
        if (actionBarContainer == null) {
            return;
        }
        // The tabs show only in landscape on a tablet and only for numeric rows; every other case
        // hides the whole container.
        if (landscape && ActivityUtil.isTablet(this) && row.isNumeric()) {
            actionBarContainer.setVisibility(View.VISIBLE);
        } else {
            actionBarContainer.setVisibility(View.GONE);
        }
    }

    private Button createTabButton(int labelResId) {
        // Inflating against the container gives the button its layout params, while attachToRoot
        // is false because setupActionBar adds it with addView afterwards.
        Button button = (Button) getLayoutInflater().inflate(R.layout.wp_day_week_month_year_button, actionBarContainer, false);
        button.setText(labelResId);
        return button;
    }

    private int[] getTabTitleIds() {
        return new int[]{R.string.wp_day_week_month_year_tab_day_lite, R.string.wp_day_week_month_year_tab_week_lite,
                R.string.wp_day_week_month_year_tab_month_lite, R.string.wp_day_week_month_year_tab_year_lite};
    }

    /**
     * Only the matching index is saved and styled as selected. An index outside 0 to 3 styles
     * every tab as unselected and saves nothing.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabButtons.length; i++) {
            if (index == i) {
                TrackMyHealthHelper.saveRangePosition(i);
                styleSelectedTab(i);
            } else {
                styleUnselectedTab(i);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void styleSelectedTab(int index) {
        // A selected tab uses the server's primary color on white, the reverse of the unselected
        // style below.
        tabButtons[index].setTextColor(Session.getServerPrimaryColor());
        tabButtons[index].setBackgroundResource(R.color.wp_White);
    }

    private void styleUnselectedTab(int index) {
        tabButtons[index].setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_White));
        tabButtons[index].setBackgroundResource(R.drawable.wp_day_week_month_year_background);
    }

    //endregion
}
