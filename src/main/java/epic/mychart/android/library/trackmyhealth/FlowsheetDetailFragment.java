package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobManager;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.GraphDataSet;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.PointGraphView;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment for displaying the rows of a flowsheet with the graphs. Also contains the way to add new flowsheet readings.
 */
public class FlowsheetDetailFragment extends MyChartFragment
{
    //<editor-fold desc="Fields">
    //Flowsheet to show.
    private Flowsheet m_flowsheet;
    //Fragment to handle the day, week, month, year switch.
    private DayWeekMonthYearFragment m_dayWeekMonthYearFragment;

    //Root view of the background.
    private View m_rootView;
    //Scroll view to add to the bottom button.
    private ScrollView m_scrollView;
    //Container view for all the cell views.
    private LinearLayout m_cellContainer;
    //Placeholder view for when the readings are loading.
    private View m_loadingView;
    //Bottom button to add readings.
    private BottomButton m_addReadingsButton;
    //Bottom button to manage connections.
    private BottomButton m_manageConnectionsButton;

    //<editor-fold desc="Google Fit Variables">
    //Helper to handle Google Fit operations.
    private GoogleFitJobManager m_googleFitJobManager;
    //Information about Google Fit connections for this flowsheet.
    private GoogleFitInfo m_googleFitInfo;
    //Flag telling whether we should open the Google Fit connect page after the page finished loading. Only works if reached through Google Fit.
    private boolean m_tryGoogleFitSignIn;
    //</editor-fold>
    //Flag to tell if the initial load of rows finished.
    private final AtomicBoolean m_initialLoadDone = new AtomicBoolean(false);
    //Number of requests made so far while loading the readings.
    private int m_loadCount = 0;
    //Table to store the rows' names so that we can pass it to other pages.
    private final HashMap<Integer, String> m_rowNames = new HashMap<>();
    //Table to store the rows' decimals so that we can pass it to other pages.
    private final HashMap<Integer, Integer> m_decimals = new HashMap<>();
    //Table to store the rows' units so that we can pass it to other pages.
    private final HashMap<Integer, String> m_units = new HashMap<>();
    //Map to store the rows by their display ids.
    private final Map<String, FlowsheetRowWithReadings> m_rowsWithReadings = new HashMap<>();
    //Map to store the row views by their row display ids.
    private final Map<String, View> m_rowViews = new HashMap<>();

    //Default locale to restore when we leave the page.
    private Locale m_locale;
    //</editor-fold>

    /**
     * Creates and returns a new instance of the FlowsheetDetailFragment.
     *
     * @param flowsheet         The Flowsheet to show the details of.
     * @param googleFitInfo     The Google Fit Info with the Google Fit connection data. Can be null if not available.
     * @param rowNames          The table with the row names. Can be null.
     * @param decimals          The table with the row decimals. Can be null.
     * @param units             The table with the row units. Can be null.
     * @param doGoogleFitSignIn Tells whether to try and open the Google Fit connect webpage right after the rows are loaded.
     * @return The created fragment with the arguments set.
     */
    public static FlowsheetDetailFragment newInstance(Flowsheet flowsheet, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames, HashMap<Integer, Integer> decimals, HashMap<Integer, String> units, boolean doGoogleFitSignIn)
    {
        FlowsheetDetailFragment fragment = new FlowsheetDetailFragment();
        Bundle args = new Bundle();
        //Adds the flowsheet and the Google Fit info to the arguments.
        args.putParcelable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_FLOWSHEET", flowsheet);
        // Without Google Fit info, onCreate ignores the row names, decimals, units and sign-in
        // flag, so they matter only with it.
        if (googleFitInfo != null)
        {
            args.putParcelable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_GOOGLE_FIT_INFO", googleFitInfo);
        }

        //Adds the row names to the arguments.
        if (rowNames != null && !rowNames.isEmpty())
        {
            args.putSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_ROW_NAMES", rowNames);
        }

        //Adds the decimals to the arguments.
        if (decimals != null && !decimals.isEmpty())
        {
            args.putSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_DECIMAL", decimals);
        }

        //Adds the units to the arguments.
        if (units != null && !units.isEmpty())
        {
            args.putSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_UNIT", units);
        }

        //Tell this page we should try to try to handle the Google Fit sign in for this flowsheet right ater it is loaded.
        args.putBoolean("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_TRY_SIGN_IN_GOOGLE_FIT", doGoogleFitSignIn);
        fragment.setArguments(args);

        return fragment;
    }

    //<editor-fold desc="Initialization Methods">
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        //If we have extras to look at, get them and save them.
        Bundle extras = getArguments();
        if (extras != null)
        {
            //Get the flowsheet this will display the information for.
            m_flowsheet = extras.getParcelable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_FLOWSHEET");
            //Get the Google Fit info if there is any.
            m_googleFitInfo = extras.getParcelable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_GOOGLE_FIT_INFO");
            // Row names, decimals, units and the sign-in flag are read only when Google Fit info
            // exists; without it they stay empty and false.
            if (m_googleFitInfo != null)
            {
                //If we have Google Fit info, get the other extras for the row names, decimals and units.
                HashMap<Integer, String> rowNames = (HashMap<Integer, String>)extras.getSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_ROW_NAMES");
                if (rowNames != null && !rowNames.isEmpty())
                {
                    m_rowNames.clear();
                    m_rowNames.putAll(rowNames);
                }

                //Get the decimals for the rows.
                HashMap<Integer, Integer> decimals = (HashMap<Integer, Integer>)extras.getSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_DECIMAL");
                if (decimals != null && !decimals.isEmpty())
                {
                    m_decimals.clear();
                    m_decimals.putAll(decimals);
                }

                //Get the units for the rows.
                HashMap<Integer, String> units = (HashMap<Integer, String>)extras.getSerializable("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_UNIT");
                if (units != null && !units.isEmpty())
                {
                    m_units.clear();
                    m_units.putAll(units);
                }

                //Get whether we should run Google Fit sign up process at the end of loading all the readings.
                m_tryGoogleFitSignIn = extras.getBoolean("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_TRY_SIGN_IN_GOOGLE_FIT", false);

                //Create the Google Fit helper we'll need to run the Google Fit bits.
                m_googleFitJobManager = new GoogleFitJobManager(getContext());
            }
        }

        //Save the current locale so we can restore it later.
        m_locale = Locale.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_fragment, container, false);
        //Set the background color.
        v.setBackgroundColor(Session.getServerSenaryColor());

        //Set up the root view and the scroll view.
        m_rootView = v.findViewById(R.id.wp_flowsheet_detail_root);
        m_scrollView = (ScrollView)v.findViewById(R.id.wp_flowsheet_detail_scroll_view);
        //Set up the cell container and the loading view.
        m_cellContainer = (LinearLayout)v.findViewById(R.id.wp_flowsheet_detail_view);
        m_loadingView = v.findViewById(R.id.wp_loading_dialog);

        //Set up the add readings button.
        m_addReadingsButton = (BottomButton) v.findViewById(R.id.wp_add_readings);
        // If readings can't be added the button gets no listener; updateButtonVisibility also
        // never shows it.
        if (m_flowsheet.isActiveNotSynced())
        {
            //If we're allowed to add readings, add the click listener to the button and connect it to the scroll view.
            m_addReadingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //If you click it, go to add readings when you click it.
                    addReadings();
                }
            });

            m_addReadingsButton.setScrollView(m_scrollView);
        }

        //Set up the manage connections button at the bottom of the page.
        m_manageConnectionsButton = (BottomButton) v.findViewById(R.id.wp_manage_connections);
        if (hasGoogleFitInfo())
        {
            //Handle the Google Fit bits if we have the info.
            m_manageConnectionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //If you click the manage connections button, open the Google Fit connect screen.
                    openGoogleFitLinks(m_tryGoogleFitSignIn);
                }
            });

            //Connect the button to the scroll view.
            m_manageConnectionsButton.setScrollView(m_scrollView);
            //Set the button text based on the Google Fit connection info.
            m_manageConnectionsButton.setText(TrackMyHealthHelper.getGoogleFitTitleRes(m_googleFitJobManager, m_googleFitInfo));
        }

        setupRangeFragment();
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance)
    {
        //Automatically built up all the rows (they'll check visibility and stuff later).
        buildRows();

        //If we have no readings already loaded, then load ones for the last year.
        if (Session.getFlowsheetReadings(m_flowsheet.getEpisodeId()) == null)
        {
            //Load all the readings from the start of last year to the end of today.
            loadReadingsInRange(DateUtil.startOfLastYear(), DateUtil.endOfDay(new Date()));
        }
        else
        {
            //Otherwise, just refresh the rows.
            showContent();
        }
    }

    @Override
    public void onActivityResult(int code, int result, Intent intent)
    {
        super.onActivityResult(code, result, intent);
        //If we got back from the Add Readings page, reload the stats for that position again.
        if (code == FlowsheetRowDetailFragment.REQUEST_EDIT_READINGS)
        {
            // If the user actually added readings, we need to reload all the readings.
            if (result == Activity.RESULT_OK)
            {
                //If we reloaded readings, re-select the previously selected range.
                if (m_dayWeekMonthYearFragment != null && m_dayWeekMonthYearFragment.isAdded())
                {
                    //If the range selection fragment is still here, re-select the previous day/week/month/year range.
                    int rangePosition = TrackMyHealthHelper.loadRangePosition();
                    // Re-selecting the tab saves the position again before refreshRows.
                    m_dayWeekMonthYearFragment.selectTab(rangePosition);
                }

                //Refresh the rows after reloading the readings.
                refreshRows();
            }
        }
        else if (code == 1 && result == Activity.RESULT_OK)
        {
            //Get whether we need to reload the readings from the Google Fit results.
            boolean reloadReadings = intent.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", false);
            //Get other connections from the extras.
            ArrayList otherConnections = intent.getParcelableArrayListExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS");
            if (otherConnections != null)
            {
                //Set the new connections for the Google Fit info if there are any.
                m_googleFitInfo.setDevices(otherConnections);
            }

            //Get the connection status from the extras.
            int connectionStatus = intent.getIntExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS", 0);
            if (connectionStatus != 0)
            {
                //If the connection status was positive or negative, we changed the status of this connection to something.
                m_googleFitInfo.getLinkInformation().setLinked(connectionStatus > 0); //Set the linked flag.
                m_googleFitInfo.getLinkInformation().setActive(connectionStatus > 0); //Set the connection status flag.
            }

            //Update the Google Fit button text.
            m_manageConnectionsButton.setVisibility(View.GONE);
            m_manageConnectionsButton.setText(TrackMyHealthHelper.getGoogleFitTitleRes(m_googleFitJobManager, m_googleFitInfo));
            if (!reloadReadings)
            {
                //If we won't be reloading the readings, show the manage connections button again.
                m_manageConnectionsButton.setVisibility(View.VISIBLE);
            }

            if (reloadReadings)
            {
                //If we have readings to reload, then reload the readings.
                m_rootView.setVisibility(View.INVISIBLE);
                m_addReadingsButton.setVisibility(View.GONE);
                m_loadingView.setVisibility(View.VISIBLE);

                loadReadingsInRange(DateUtil.startOfLastYear(), DateUtil.endOfDay(new Date()));
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Flowsheet Method">
    /**
     * Launches the add flowsheet readings page for the given date.
     * @param date The date to add readings for.
     */
    public void loadReadings(Date date)
    {
        //Show the add readings activity and go there.
        TrackMyHealthHelper.startAddReadingsActivity(this, m_flowsheet, date);
    }

    /**
     * Restore the app to the default display settings and locale.
     */
    public void restoreDisplaySettings()
    {
        if (ActivityUtil.isTablet(getContext()))
        {
            //If we were on a tablet, go from staying in the current screen orientation to what would usually be allowed.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        //Change back to the last locale we used.
        Locale.setDefault(m_locale);
    }

    public void onRangeSelected(TimePeriod time)
    {
        //Save the selected range position.
        TrackMyHealthHelper.saveRangePosition(time.getPosition());

        // The position is saved before this check so a tab picked during loading is still applied
        // when updateRows later reads it.
        if (!m_initialLoadDone.get())
        {
            //If we haven't finished a data load, ignore this.
            return;
        }

        //Update the rows with the new time period.
        updateRows(time);
    }
    //</editor-fold>

    /**
     * Show the add reading page to the user.
     */
    private void addReadings()
    {
        if (m_flowsheet.isDaily())
        {
            //Show the date picker fragment if we have to.
            if (ActivityUtil.isTablet(getContext()))
            {
                //If we're on a tablet, we can SOMETIMES go into landscape, so lock it to be only portrait.
                Activity activity = getActivity();
                // Locks portrait while the picker is open; restoreDisplaySettings returns it to
                // sensor orientation.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            //Set the language to be the app's default.
            Locale.setDefault(LocaleUtil.getCurrentLocale());

            //Create a new date picker fragment.
            DatePickerFragment f = new DatePickerFragment(-1, -1, -1, DatePickerFragment.DateRangeType.Past, null);
            //Set the title and the message that appears over the title.
            f.setTitle(m_flowsheet.getName());
            f.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            //Set up the text of the two buttons on the dialog.
            f.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            f.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            //Show the date picker.
            f.show(getChildFragmentManager(), "FlowsheetDetailFragment#launchAddReadings");
        }
        else
        {
            //Show the add flowsheet reading page.
            startActivityForResult(AddFlowsheetReadingsActivity.createIntentForFlowsheet(this.getContext(), m_flowsheet), FlowsheetRowDetailFragment.REQUEST_EDIT_READINGS);
        }
    }

    private void openGoogleFitLinks(boolean showGoogleFitLinkDialog)
    {
        //Create the Google Fit Links page's intent, where this will host the GoogleFitLinksFragment.
        Intent i = GoogleFitLinksActivity.createIntent(getContext(), m_googleFitInfo, m_rowNames, m_decimals, m_units, showGoogleFitLinkDialog);
        //We won't need to try to link Google Fit later, since we just opened it.
        m_tryGoogleFitSignIn = false;
        //Go to the Google Fit Links page and wait for the result.
        startActivityForResult(i, 1);
    }

    //<editor-fold desc="Initialization Helpers">
    /**
     * Shows the add readings and manage connections buttons if they have to be shown.
     */
    private void updateButtonVisibility()
    {
        if (m_flowsheet.isActiveNotSynced())
        {
            //If we're allowed to add readings, show the add readings button.
            m_addReadingsButton.setVisibility(View.VISIBLE);
        }

        if (hasGoogleFitInfo())
        {
            //Handle the Google Fit bits if we have the info.
            m_manageConnectionsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the range fragment to show and hook up to the rest of this.
     */
    private void setupRangeFragment()
    {
        //Get any existing fragment.
        m_dayWeekMonthYearFragment = (DayWeekMonthYearFragment)getChildFragmentManager().findFragmentById(R.id.wp_day_week_month_year_layout);
        // Reuses a fragment the manager restored, so it isn't added twice after a configuration
        // change.
        if (m_dayWeekMonthYearFragment == null)
        {
            //If it does not exist, create a new one with the last used time period.
            m_dayWeekMonthYearFragment = DayWeekMonthYearFragment.newInstance(TimePeriod.get(TrackMyHealthHelper.loadRangePosition()));
        }

        if (!m_dayWeekMonthYearFragment.isAdded())
        {
            //If the fragment is not in the layout, put it into the holder.
            getChildFragmentManager().beginTransaction().add(R.id.wp_day_week_month_year_layout, m_dayWeekMonthYearFragment).commit();
        }
    }

    /**
     * Create view holders for the flowsheet rows and add them to the container.
     */
    private void buildRows()
    {
        //Check if we have adjusted rows so that we know whether to add the rows to the adjusted rows table.
        boolean alreadyHasAdjustedRows = !Session.getFlowsheetAdjustedRows(m_flowsheet.getEpisodeId()).isEmpty();
        //Create a map for the rows so we can easily look up a row by its ID.
        Map<String, FlowsheetRow> rows = new HashMap<>();
        for (FlowsheetRow row : m_flowsheet.getRows())
        {
            rows.put(row.getRowId(), row);
        }

        //Set up for inflating the rows related to this flowsheet.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        m_rowViews.clear();

        //Go through all of the groups inside this flowsheet.
        for (FlowsheetRowGroup group : m_flowsheet.getDisplayRowGroups())
        {
            if (m_flowsheet.hasValidRowGroups())
            {
                //If the flowsheet is organized with groups, then add a section title.
                String groupName;
                if (group.isUngrouped())
                {
                    //If this is a naked group, please show that it is outside of any section in the title.
                    groupName = getString(R.string.wp_flowsheet_naked_group);
                }
                else
                {
                    //If this is a regular group, show the group's name in the title.
                    groupName = group.getGroupName();
                }

                //Create the newer style of section header for the flowsheets.
                TextView v = (TextView)inflater.inflate(R.layout.wp_section_header_view_holder, m_cellContainer, false);
                v.setText(groupName);
                v.setTextColor(Session.getServerQuaternaryColor());
                m_cellContainer.addView(v);

                if (!alreadyHasAdjustedRows)
                {
                    //If we have no adjusted rows yet, add dummy rows to the adjusted rows table.
                    Session.addFlowsheetAdjustedRow(m_flowsheet.getEpisodeId(), new DummyRowWithReadings(groupName));
                }
            }

            //Create some blank entries to store the systolic and diastolic rows we find along the way.
            FlowsheetRowWithReadings systolic = null;
            FlowsheetRowWithReadings diastolic = null;

            // Systolic and diastolic may come in either order; the combined row is built once both
            // have been seen in the same group, and neither is added on its own.
            for (String key : group.getRowIds())
            {
                //Creates rows for every row in this group.
                FlowsheetRowWithReadings row = new FlowsheetRowWithReadings(rows.get(key));
                // When grouping is on but a group has only one of the pair, that row gets no view
                // and no entry in m_rowsWithReadings.
                if (m_flowsheet.hasRowPair() && (row.isSystolic() || row.isDiastolic()))
                {
                    if (row.isSystolic())
                    {
                        //If this was a systolic blood pressure row, then figure out if we already have the other one waiting.
                        systolic = row;
                    }
                    else
                    {
                        //If this was a diastolic blood pressure row, then figure out if we aready have the other one waiting.
                        diastolic = row;
                    }

                    if (systolic != null && diastolic != null)
                    {
                        //if we have both, then build a two rows with readings row with blood pressure numbers.
                        FlowsheetTwoRowsWithReadings twoRows = new FlowsheetTwoRowsWithReadings(systolic, diastolic, "52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        //Add the two rows to the rows with readings.
                        m_rowsWithReadings.put(twoRows.getDisplayId(), twoRows);

                        //Add a new blank row for this blood pressure row.
                        View cellV = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, m_cellContainer, false);
                        m_rowViews.put(twoRows.getDisplayId(), cellV);
                        m_cellContainer.addView(cellV);

                        if (!alreadyHasAdjustedRows)
                        {
                            //When we have no adjusted rows, add this row with readings to the adjusted rows.
                            Session.addFlowsheetAdjustedRow(m_flowsheet.getEpisodeId(), twoRows);
                        }
                    }
                }
                else
                {
                    //If this was not a blood pressure row, just add the row as a normal row.
                    m_rowsWithReadings.put(row.getDisplayId(), row);

                    //Add the new row to the screen.
                    View cellV = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, m_cellContainer, false);
                    m_rowViews.put(row.getDisplayId(), cellV);
                    m_cellContainer.addView(cellV);

                    if (!alreadyHasAdjustedRows)
                    {
                        //If we have no adjusted rows, add this row to the adjusted rows.
                        Session.addFlowsheetAdjustedRow(m_flowsheet.getEpisodeId(), row);
                    }
                }
            }
        }

        //Adds some padding to the bottom of the scroll view if we have bottom buttons.
        if (m_flowsheet.isActiveNotSynced() || hasGoogleFitInfo())
        {
            addBottomSpacer();
        }
    }

    /**
     * Adds empty views to a flowsheet list to give room for the button that gets overlayed on top.
     */
    private void addBottomSpacer()
    {
        int bottomPadding;
        // With two stacked buttons the add readings button loses its vertical margins, and the
        // spacer reserves room for both.
        if (m_flowsheet.isActiveNotSynced() && hasGoogleFitInfo())
        {
            //If we have Google Fit and can add flowsheet readings, create enough space for 2 buttons
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.wp_room_for_two_bottom_buttons);

            //Remove the top and bottom margins of the add readings button.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_addReadingsButton.getLayoutParams();
            params.setMargins(params.getMarginStart(), 0, params.getMarginEnd(), 0);
            m_addReadingsButton.setLayoutParams(params);
        }
        else
        {
            //Create just enough space for one bottom button.
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button);
        }

        //Create the new empty text view to hold the space.
        TextView bottomSpacer = new TextView(getContext());
        bottomSpacer.setWidth(0);
        bottomSpacer.setHeight(bottomPadding);
        bottomSpacer.setFocusable(false);
        bottomSpacer.setFocusableInTouchMode(false);
        //Add it to the page as one of the data rows.
        m_cellContainer.addView(bottomSpacer);
    }
    //</editor-fold>

    //<editor-fold desc="Data Loading Methods">
    /**
     * Load all the readings for this fragment from the start date to the end date.
     *
     * @param startDate The earliest date to load readings for.
     * @param endDate   The latest date to load readings for.
     */
    private void loadReadingsInRange(Date startDate, Date endDate)
    {
        //Reset the load count to 0. This ensures we only do the load 5 times before we stop and just show what we have.
        m_loadCount = 0;

        //Load the flowsheet reading information now.
        fetchReadings(startDate, endDate, new LinkedList<FlowsheetReading>());
    }

    /**
     * Grabs all the readings for this flowsheet in a date range. Keeps asking for new ones if we hit an upper limit for how many results a request can get.
     *
     * @param startDate The date to start grabbing readings from.
     * @param endDate   The date to grab readings to.
     * @param readings  A list to fill up with flowsheet readings.
     */
    private void fetchReadings(final Date startDate, final Date endDate, final List<FlowsheetReading> readings)
    {
        if (isLoadLimitReached())
        {
            //Add to the load count until we hit the limit set in "isLoadLimitReached". If we have, store what we have found so far, print out the info dialog, and exit.
            Session.setFlowsheetReadings(m_flowsheet.getEpisodeId(), new ArrayList<>(readings));
            showContent();
            // The date passed is the current end of the narrowed range, which is how far back
            // readings were actually loaded.
            showIncompleteLoadDialog(endDate);
            return;
        }

        //Grab the readings for the given date range.
        FlowsheetRequests.getReadings(m_flowsheet.getEpisodeId(), startDate, endDate, new FlowsheetRequests.GetReadingsCallback()
        {
            @Override
            public void onSuccess(GetReadingsResponse response)
            {
                //Add all the readings we got to our full list.
                readings.addAll(0, response.getReadings());

                //Keep loading readings if we only got a partial response and there is a date where we stopped.
                Date continuationDate = response.getNextEndInstant();
                // Both conditions are needed: a partial response without a continuation date would
                // otherwise loop on the same range until the load limit is hit.
                boolean continueLoad = response.hasMoreData() && continuationDate != null;
                if (continueLoad)
                {
                    //Grab the next readings in the range.
                    fetchReadings(startDate, continuationDate, readings);
                }
                else
                {
                    //If we've grabbed all the readings in the range we're looking for, store them and notify the page.
                    Session.setFlowsheetReadings(m_flowsheet.getEpisodeId(), new ArrayList<>(readings));
                    showContent();
                    //Prompt GoogleFit connection if expected.
                    promptGoogleFitConnect();
                }
            }

            @Override
            public void onError(ServiceResult result)
            {
                //Show the error brought back by the web service so the user knows what went wrong.
                onWebServiceTaskFailed(result, true);
            }
        });
    }

    private void showContent()
    {
        //Turn off the loading animation, and turn on the page content.
        m_loadingView.setVisibility(View.GONE);
        updateButtonVisibility();
        m_rootView.setVisibility(View.VISIBLE);

        refreshRows();
    }

    /**
     * Reorganizes the readings we've found so that they're in the date ranges that they should be in.
     */
    private void refreshRows()
    {
        updateRows(null);
        // Set after the first full fill so range selections made before readings arrive are
        // ignored in onRangeSelected.
        m_initialLoadDone.set(true);
    }

    /**
     * Manages the reading placements and coloring of all the rows on the screen.
     */
    private void updateRows(TimePeriod range)
    {
        //First put the readings into the rows, stopping at the start of the range if one is given.
        fillReadings(range);

        // A null range first fills every reading to rebuild the full map and last dates, then
        // recurses once with the saved range so the views show only that range.
        if (range == null)
        {
            //If no range was given, update the rows again with the range the user has selected.
            updateRows(TimePeriod.get(TrackMyHealthHelper.loadRangePosition()));
        }
        else
        {
            //Go through each row and update the views inside the rows with all the readings we've put into each row already.
            for (String name : m_rowsWithReadings.keySet())
            {
                //Update and add readings to all the rows.
                bindRowView(m_rowViews.get(name), m_rowsWithReadings.get(name));
            }

            // After openGoogleFitLinks clears the flag, later refreshes won't reopen the links
            // page.
            if (m_tryGoogleFitSignIn)
            {
                //If we're supposed to show the GoogleFit sign in upon loading the first set of rows, show that now.
                //Opens the Google Fit connect webpage.
                openGoogleFitLinks(m_tryGoogleFitSignIn);
            }
        }
    }

    /**
     * Grabs the flowsheet readings we have loaded for this flowsheet and puts them into the flowsheet rows.
     *
     * @param range If provided, the range whose start date is where we stop adding readings. Otherwise, all readings are added and the full rows and last reading dates are saved.
     */
    private void fillReadings(TimePeriod range)
    {
        //Clear out all the old data (in case we reloaded).
        for (FlowsheetRowWithReadings row : m_rowsWithReadings.values())
        {
            row.clearReadings();
            // The combined row keeps its diastolic readings in a separate list, which must be
            // cleared too.
            if (row instanceof FlowsheetTwoRowsWithReadings)
            {
                ((FlowsheetTwoRowsWithReadings)row).clearReadings2();
            }
        }

        //Get the table of readings that shows the last reading date for each row.
        Map<String, Date> lastDates = Session.getFlowsheetLastReadings(m_flowsheet.getEpisodeId());
        if (range == null)
        {
            //If we're getting readings for every range, clear that out since we're filling in new data.
            lastDates.clear();
        }

        //Tells whether the rows use blood pressure grouping.
        boolean doBloodPressureGrouping = m_flowsheet.hasRowPair();
        List<FlowsheetReading> readings = Session.getFlowsheetReadings(m_flowsheet.getEpisodeId());
        if (readings == null)
        {
            return;
        }

        // Readings are walked from the end of the list backwards, newest first, so the break below
        // can stop as soon as one falls before the range start.
        for (int i = readings.size() - 1; i >= 0; i--)
        {
            FlowsheetReading reading = readings.get(i);
            if (range != null && reading.getInstantTaken().before(range.getStartDate()))
            {
                // This break assumes the list is ordered oldest to newest; any reading after an
                // out-of-range one would be skipped.
                break;
            }

            if (doBloodPressureGrouping && reading.isSystolic())
            {
                //If we should group blood pressure rows, then check if this is a systolic reading and add it to the combined blood pressure row.
                m_rowsWithReadings.get("52885287").addReading(reading);
            }
            else if (doBloodPressureGrouping && reading.isDiastolic())
            {
                //If we should group blood pressure rows, then check if this is a diastolic reading and add it to the combined blood pressure row.
                ((FlowsheetTwoRowsWithReadings)m_rowsWithReadings.get("52885287")).addReading2(reading);
            }
            else
            {
                //Otherwise just add the row to the row that matches the row id from the reading.
                m_rowsWithReadings.get(reading.getRowId()).addReading(reading);
            }

            // Because readings are visited newest first, the first date stored for a row is its
            // latest reading; later hits are older and must not overwrite it.
            if (!lastDates.containsKey(reading.getRowId()))
            {
                //If we didn't have a last date for this row yet, add the one we just found.
                lastDates.put(reading.getRowId(), reading.getInstantTaken());
            }
        }

        if (range == null)
        {
            //If we're reloading the readings of every date, then take all the readings we just put in and save them for future use.
            Map<String, FlowsheetRowWithReadings> fullRows = Session.getFlowsheetReadingsFullMap(m_flowsheet.getEpisodeId());
            // Only a full pass refreshes the session copy, so the full map always holds all
            // readings rather than one range's subset; hasAnyReadings relies on this.
            copyRows(m_rowsWithReadings, fullRows);
        }
    }

    /**
     * Replace the flowsheet readings in the flowsheet rows found in the flowsheet readings map.
     *
     * @param source A map of flowsheet rows to copy.
     * @param target The map in the session to put flowsheet rows in, based on their row id.
     */
    private static void copyRows(Map<String, FlowsheetRowWithReadings> source, Map<String, FlowsheetRowWithReadings> target)
    {
        //Clear out the target.
        target.clear();
        //Add all of the flowsheet rows found in the source to the target map.
        for (Map.Entry<String, FlowsheetRowWithReadings> entry : source.entrySet())
        {
            //Make a copy of the row with readings so we don't overwrite data accidentally.
            target.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * Increments the load count until we reach the limit we're looking for.
     *
     * @return true if we've reached the limit, false if we're still under it.
     */
    private boolean isLoadLimitReached()
    {
        // Post-increment means the check passes five times (counts 0 to 4) and fails on the sixth
        // call, so at most five requests run before giving up with partial data.
        return m_loadCount++ >= 5;
    }

    /**
     * Show a dialog telling the user that we couldn't load all the data in their date range, and only show a portion of what we have above a certain date.
     *
     * @param date The date that we have loaded the readings to.
     */
    private void showIncompleteLoadDialog(Date date)
    {
        // The never-show key has a session prefix, so the choice holds only for the session it was
        // made in.
        if (AppPreferences.getBooleanOrDefault(getNotShowAgainKey(), false))
        {
            //If the user told us to never show the dialog again, then exit early.
            return;
        }

        //Create the title, message and button texts we'll need to use.
        String title = getString(R.string.wp_flowsheet_incomplete_load_title);
        String message = getString(R.string.wp_flowsheet_incomplete_load_message, DateUtil.formatStyled(getContext(), date, DateUtil.DateStyle.DATE));
        String accept = getString(R.string.wp_flowsheet_too_many_readings_ok);
        String declineKey = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);

        //Finally show the dialog.
        DialogHelper.showYesNoDialog(getContext(), title, message, accept, declineKey, new DialogHelper.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
                //The close button is default behavior.
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
                //If the user opted to never show this dialog, save the preference.
                AppPreferences.setBoolean(getNotShowAgainKey(), true);
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Google Fit is prompted after the dialog closes, so the two dialogs don't
                // overlap.
                promptGoogleFitConnect();
            }
        });
    }

    /**
     * Gets a key based on this session to store whether the user wanted to never be shown this dialog.
     */
    private String getNotShowAgainKey()
    {
        return AppPreferences.buildSessionKeyPrefix() + "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_NOT_SHOW_AGAIN";
    }
    //</editor-fold>

    /**
     * Attaches the row data to the layout elements of the row view. Also updates the layout based on whether we have readings in the given range.
     *
     * @param rowView        The view for the row that inflated the layout. This will have all the views we need to bind the row data to.
     * @param rowWithReading The row to take the data to show the reading value of and show in a graph view.
     */
    private void bindRowView(View rowView, final FlowsheetRowWithReadings rowWithReading)
    {
        //Grab all the views from the row view to populate.
        TextView nameText = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_name);
        View readingSection = rowView.findViewById(R.id.wp_flowsheet_detail_reading);
        TextView readingText = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
        View readingSlash = rowView.findViewById(R.id.wp_flowsheet_detail_last_slash);
        TextView readingText2 = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
        TextView unitText = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_unit);
        LineGraphView lineGraph = (LineGraphView)rowView.findViewById(R.id.wp_flowsheet_line_graph);
        PointGraphView pointGraph = (PointGraphView)rowView.findViewById(R.id.wp_flowsheet_point_graph);
        BarGraphView barGraph = (BarGraphView)rowView.findViewById(R.id.wp_flowsheet_bar_graph);
        TextView emptyText = (TextView)rowView.findViewById(R.id.wp_flowsheet_empty);

        //Set the row name.
        nameText.setText(rowWithReading.getDisplayName());

        // Rows whose readings are all outside the range still open the detail page; only rows with
        // no readings ever go to adding readings.
        final DisplayState clickState; //Click state determines which similar states go to which destination when the row is clicked.
        if (hasData(rowWithReading))
        {
            //Show the row's latest reading and graph if we have readings in this range.
            clickState = DisplayState.DATA_DISPLAYED;
            bindReadingText(rowWithReading, readingText, readingSlash, readingText2, unitText);
            bindGraph(rowWithReading, barGraph, lineGraph, pointGraph);
            readingSection.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        else
        {
            //Otherwise, show the empty state.
            clickState = showEmptyState(rowWithReading, readingSection, barGraph, lineGraph, pointGraph, emptyText);
        }

        //Register the click listener.
        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Handle the click based on the state.
                onRowClicked(rowWithReading, clickState);
            }
        });
    }

    private boolean hasData(FlowsheetRowWithReadings rowWithReadings)
    {
        //In a single rowWithReadings.
        if (rowWithReadings.getReadingCount() != 0)
        {
            //If we have a single row and we have readings, we have data.
            return true;
        }
        else if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings)
        {
            //If we're looking at the blood pressure row, we need to check if it has data differently.
            FlowsheetTwoRowsWithReadings twoRows = (FlowsheetTwoRowsWithReadings)rowWithReadings;
            return twoRows.getReadingCount2() != 0;
        }

        return false;
    }

    private boolean hasAnyReadings(FlowsheetRowWithReadings rowWithReading)
    {
        // Checks the full-range session copy, not the current range fill, so it tells "no data in
        // this range" apart from "no data ever".
        if(rowWithReading instanceof FlowsheetTwoRowsWithReadings){
            FlowsheetRowWithReadings twoRowsWithReadings = Session.getFlowsheetReadingsFullMap(m_flowsheet.getEpisodeId()).get(rowWithReading.getDisplayId());
            // A blood pressure row counts as having data if either side has readings.
            return twoRowsWithReadings != null && (twoRowsWithReadings.getReadingCount() > 0 || ((FlowsheetTwoRowsWithReadings)twoRowsWithReadings).getReadingCount2() > 0);
        } else {
            FlowsheetRowWithReadings rowWithReadings = Session.getFlowsheetReadingsFullMap(m_flowsheet.getEpisodeId()).get(rowWithReading.getDisplayId());
            return rowWithReadings != null && rowWithReadings.getReadingCount() > 0;
        }
    }

    private void bindReadingText(FlowsheetRowWithReadings rowWithReading, TextView readingText, View readingSlash, TextView readingText2, TextView unitText)
    {
        //We'll use this if we need to add a fake reading that says there was none.
        String noReadingString = getString(R.string.wp_flowsheet_dummy_reading);

        //This reading could actually be a placeholder dummy if the row has no readings in this date range.
        FlowsheetReading reading;
        if (rowWithReading.getReadingCount() == 0)
        {
            //Use a placeholder reading if we have no real readings to show.
            reading = new DummyReading(noReadingString);
        }
        else
        {
            //If we have real readings, use the first one (the most recent one) to show the value.
            reading = rowWithReading.getReadings().get(0);
        }

        if (rowWithReading instanceof FlowsheetTwoRowsWithReadings)
        {
            //If we have a blood pressure row, show it differently than the usual row.
            FlowsheetTwoRowsWithReadings twoRowReading = (FlowsheetTwoRowsWithReadings)rowWithReading;
            //This reading could actually be a placeholder dummy if the row has no readings in this date range.
            FlowsheetReading reading2;
            if (twoRowReading.getReadingCount2() == 0)
            {
                //Use a placeholder reading if we have no real readings to show.
                reading2 = new DummyReading(noReadingString);
            }
            else
            {
                //If we have real readings, use the first one (the most recent one) to show the value.
                reading2 = twoRowReading.getReadings2().get(0);
            }

            //Show a reading only if it is at least as recent as the other one. Otherwise show the placeholder in its place.
            long time1 = (reading instanceof DummyReading ? -1L : reading.getInstantTaken().getTime());
            long time2 = (reading2 instanceof DummyReading ? -1L : reading2.getInstantTaken().getTime());
            // Equal times show both values; otherwise only the newer side shows a value and the
            // other a placeholder. Example: systolic at 10:00 and diastolic at 9:00 shows "value /
            // placeholder".
            if (time1 >= time2)
            {
                //If the first reading is later than the second reading (or they're the same time), show the first reading for the systolic reading.
                readingText.setText(reading.formatValue(true, rowWithReading.getDecimals()));
                readingText.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading.isAbnormal()));
            }
            else
            {
                //If the second reading is later than the first reading, show a dummy reading for the systolic reading.
                readingText.setText(R.string.wp_flowsheet_dummy_reading);
                readingText.setTextColor(TrackMyHealthHelper.getBlackColor(getContext()));
            }

            if (time1 > time2)
            {
                //If the first reading is later than the second reading, show a dummy reading for the second reading since it is older.
                readingText2.setText(R.string.wp_flowsheet_dummy_reading);
                readingText2.setTextColor(TrackMyHealthHelper.getBlackColor(getContext()));
            }
            else
            {
                //If the second reading is later than the first reading (or they're the same time), show the second reading for the diastolic reading.
                readingText2.setText(reading2.formatValue(true, twoRowReading.getRow2Decimals()));
                readingText2.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading2.isAbnormal()));
            }

            //Since we have blood pressure, make sure everything is shown.
            readingText.setVisibility(View.VISIBLE);
            readingSlash.setVisibility(View.VISIBLE);
            readingText2.setVisibility(View.VISIBLE);
        }
        else
        {
            //If we have a single cell row, we should only show one value.
            readingText.setText(formatReadingValue(rowWithReading));
            readingText.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading.isAbnormal()));
            readingText.setVisibility(View.VISIBLE);
            //Make sure to hide the blood pressure only UI elements.
            readingSlash.setVisibility(View.GONE);
            readingText2.setVisibility(View.GONE);
        }

        //Show the row's unit if it has one.
        String unit = rowWithReading.getUnit();
        // The blood pressure row falls back to the second row's unit when the first has none.
        if (TextHelper.isNullOrEmpty(unit) && rowWithReading instanceof FlowsheetTwoRowsWithReadings)
        {
            //If this was the blood pressure row but had no unit, then use the second row's unit.
            unit = ((FlowsheetTwoRowsWithReadings)rowWithReading).getRow2Unit();
        }

        if (!TextHelper.isNullOrEmpty(unit))
        {
            //If we have a unit to show, then show it below the reading value.
            unitText.setText(unit);
            unitText.setVisibility(View.VISIBLE);
        }
        else
        {
            //Hide the unit if there's nothing to show.
            unitText.setVisibility(View.GONE);
        }
    }

    private void bindGraph(FlowsheetRowWithReadings rowWithReading, BarGraphView barGraphView, LineGraphView lineGraphView, PointGraphView pointGraphView)
    {
        //Set up the graph and the horizontal axis based on the current date range visible.
        TimePeriod timePeriod = TimePeriod.get(TrackMyHealthHelper.loadRangePosition());

        // Year view never uses the bar graph; cumulative rows fall through to the line or point
        // graph there.
        if(timePeriod != TimePeriod.YEAR && rowWithReading.isAccumulationPeriod3())
        {
            BarData barData = FlowsheetGraphBuilder.createBarChart(rowWithReading, timePeriod.getStartDate());
            TrackMyHealthHelper.setupBarGraph(getContext(), barGraphView, barData, timePeriod);
            //Hide the prior two graphs
            lineGraphView.setVisibility(View.GONE);
            pointGraphView.setVisibility(View.GONE);
            //Show the newly set up graph.
            barGraphView.setVisibility(View.VISIBLE);
            //Mark the graph as invalid so that it's considered dirty after being hidden previously.
            barGraphView.invalidate();
        }
        else if(rowWithReading.isGraphType2()){
            //Grab the definitions for how to flesh out the line graph
            GraphDataSet[] dataSets = FlowsheetGraphBuilder.createDefaultGraphs(rowWithReading);
            //Set up the line graph based on the range and give it all the graph definitions it'll need.
            TrackMyHealthHelper.setupLineGraph(getContext(), lineGraphView, dataSets, timePeriod);
            //Hide the prior two graphs
            pointGraphView.setVisibility(View.GONE);
            barGraphView.setVisibility(View.GONE);
            //Show the newly set up graph.
            lineGraphView.setVisibility(View.VISIBLE);
            //Mark the graph as invalid so that it's considered dirty after being hidden previously.
            lineGraphView.invalidate();
        }
        else{
            //Grab the definitions for how to flesh out the point graph
                GraphDataSet[] dataSets = FlowsheetGraphBuilder.createDefaultGraphs(rowWithReading);
            //Set up the point graph based on the range and give it all the graph definitions it'll need.
            TrackMyHealthHelper.setupPointGraph(getContext(), pointGraphView, dataSets, timePeriod);
            //Hide the prior two graphs
            lineGraphView.setVisibility(View.GONE);
            barGraphView.setVisibility(View.GONE);
            //Show the newly set up graph.
            pointGraphView.setVisibility(View.VISIBLE);
            //Mark the graph as invalid so that it's considered dirty after being hidden previously.
            pointGraphView.invalidate();
        }


    }

    private DisplayState showEmptyState(FlowsheetRowWithReadings rowWithReading, View readingSection, BarGraphView barGraphView, LineGraphView lineGraphView, PointGraphView pointGraphView, TextView emptyText)
    {
        //Turn off the reading data since we have none to show.
        readingSection.setVisibility(View.GONE);
        lineGraphView.setVisibility(View.GONE);
        pointGraphView.setVisibility(View.GONE);
        barGraphView.setVisibility(View.GONE);
        //Turn the empty text on, of course.
        emptyText.setVisibility(View.VISIBLE);

        //The default empty state for this row.
        DisplayState state;
        //The resource id to pass onto the empty state, since it needs to show different text in some cases.
        int textResId;
        if (hasAnyReadings(rowWithReading))
        {
            //If the row has readings, but none in the selected date range.
            state = DisplayState.EMPTY_NO_DATA_IN_RANGE;
            textResId = R.string.wp_flowsheet_empty_reading;
        }
        else if (m_flowsheet.isActiveNotSynced())
        {
            //If this row has no readings and readings can be added, then tell the user to tap on it to add readings.
            state = DisplayState.EMPTY_TAP_TO_ADD_READINGS;
            textResId = R.string.wp_flowsheet_empty_reading_tap_to_add;
        }
        else
        {
            //If the flowsheet is read-only for this user, don't prompt them to add readings.
            state = DisplayState.EMPTY_NO_DATA;
            textResId = R.string.wp_flowsheet_empty_reading_nontappable;
        }
        //Update the Text based on the click state.
        emptyText.setText(textResId);

        return state;
    }

    /**
     * Get the most viable reading for previewing in the row view. For summed rows, adds up the readings of the most recent day. Otherwise, it just picks the first one.
     * @param rowWithReading Row to handle.
     * @return The string to preview.
     */
    private String formatReadingValue(FlowsheetRowWithReadings rowWithReading)
    {
        if(rowWithReading.isAccumulationPeriod3())
        {
            String value = "";
            //Sum the readings as we go through each one in the row and add up the values.
            double sum = 0;
            //Date of the reading we looked at last.
            Date prevReadingDate = null;

            //Grab all the readings in the row and sum them.
            for (FlowsheetReading reading : rowWithReading.getReadings())
            {
                Date readingDate = reading.getInstantTaken();
                // Readings are newest first, so this sums only the most recent day's values.
                // Example: 300 and 200 today and 500 yesterday give 500.
                if (prevReadingDate != null && !DateUtil.isSameDay(prevReadingDate, readingDate))
                {
                    //If we found a reading on a different day than the first one we found, then sum up what we've seen and return that.
                    return CurrencyFormatter.format(sum, rowWithReading.getDecimals());
                }

                //Otherwise, add to the sum and keep going.
                sum += reading.getNumericValue();
                prevReadingDate = readingDate;
            }

            // Reached when all readings share one day; with no readings the sum is 0.
            value = CurrencyFormatter.format(sum, rowWithReading.getDecimals());

            return value;
        }
        else
        {
            //Otherwise we handle the case where we show the most recent result.
            //This is the first result, which the web service has ordered to be the most recent in the range.
            FlowsheetReading reading = rowWithReading.getReadings().get(0);

            //Return the formatted value of that reading.
            return reading.formatValue(true, rowWithReading.getDecimals());
        }
    }

    /**
     * Handles a tap on a row based on what the row is showing.
     *
     * @param rowWithReading The row that was tapped.
     * @param clickState     The state the row is in.
     */
    private void onRowClicked(FlowsheetRowWithReadings rowWithReading, DisplayState clickState)
    {
        switch (clickState)
        {
            // Falls through so rows with data anywhere open the detail page.
            case EMPTY_NO_DATA_IN_RANGE:
            case DATA_DISPLAYED:

                //Show the data in a wider page if the user taps on a row that has readings.
                Intent intent = FlowsheetRowDetailActivity.createIntent(getContext(), m_flowsheet, rowWithReading.getDisplayId());
                // Uses the same request code as adding readings, so returning from the detail page
                // with RESULT_OK also refreshes rows.
                startActivityForResult(intent, FlowsheetRowDetailFragment.REQUEST_EDIT_READINGS);
                break;
            case EMPTY_TAP_TO_ADD_READINGS:
                //If we've never been given readings, and we can add readings, then go into adding them when the user tabs on a blank row.
                addReadings();
                break;
            case EMPTY_NO_DATA:
            default:
                //Do nothing when we don't have readings and the flowsheet is read-only.
                break;
        }
    }

    //<editor-fold desc="Google Fit Methods">
    private void promptGoogleFitConnect()
    {
        if (hasGoogleFitInfo())
        {
            //If we have Google Fit info, prompt the user about the new rows.
            TrackMyHealthHelper.promptSyncNewRows(getContext(), m_googleFitJobManager, m_googleFitInfo, m_rowNames, new FlowsheetActionListener()
            {
                @Override
                public void onAction()
                {
                    //Show the Google Fit connect screen.
                    openGoogleFitLinks(true);
                }

                @Override
                public void onCancel()
                {
                    //Do nothing if they decline.
                }
            });
        }
    }

    /**
     * Checks if there's any Google Fit info at all.
     *
     * @return True if there is Google Fit info, false if it is null.
     */
    private boolean hasGoogleFitInfo()
    {
        return m_googleFitInfo != null;
    }
    //</editor-fold>
}
