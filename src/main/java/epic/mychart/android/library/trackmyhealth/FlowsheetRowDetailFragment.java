package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.GraphDataSet;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.PointGraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows a single flowsheet row: a graph of its readings over the selected time range, and the
 * list of all its readings, newest first, grouped by month.
 */
public class FlowsheetRowDetailFragment extends MyChartFragment
{
    private static final String ARG_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment2#ARG_FLOWSHEET";
    private static final String ARG_ROW_ID = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment2#ARG_ROW_ID";

    /**
     * The request code the add readings screen is opened with from a reading in the list.
     */
    static final int REQUEST_EDIT_READINGS = 12345;

    private Flowsheet m_flowsheet;
    private String m_rowId;
    private FlowsheetRowWithReadings m_row;

    /**
     * The list shown: readings with a month header before each month's readings.
     */
    private final List<FlowsheetReading> m_listItems = new ArrayList<>();

    private RecyclerView m_listView;
    private TextView m_emptyView;
    private LineGraphView m_lineGraphView;
    private PointGraphView m_pointGraphView;
    private BarGraphView m_barGraphView;

    /**
     * The locale in use when the fragment was created, put back by restoreLocale after a date
     * picker switched to the app's default locale.
     */
    private Locale m_locale;

    /**
     * Creates a fragment for one row of a flowsheet.
     *
     * @param flowsheet The flowsheet holding the row.
     * @param rowId The display ID of the row.
     * @return The new fragment.
     */
    public static FlowsheetRowDetailFragment newInstance(Flowsheet flowsheet, String rowId)
    {
        FlowsheetRowDetailFragment fragment = new FlowsheetRowDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FLOWSHEET, flowsheet);
        args.putString(ARG_ROW_ID, rowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_locale = Locale.getDefault();
        Bundle args = getArguments();
        if (args != null)
        {
            m_flowsheet = args.getParcelable(ARG_FLOWSHEET);
            m_rowId = args.getString(ARG_ROW_ID);
        }
        if (m_flowsheet != null)
        {
            m_row = Session.getFlowsheetReadingsFullMap(m_flowsheet.getEpisodeId()).get(m_rowId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_fragment, container, false);
        m_listView = (RecyclerView) root.findViewById(R.id.wp_flowsheet_row_detail_list);
        m_emptyView = (TextView) root.findViewById(R.id.wp_flowsheet_empty);
        m_lineGraphView = (LineGraphView) root.findViewById(R.id.wp_flowsheet_line_graph);
        m_pointGraphView = (PointGraphView) root.findViewById(R.id.wp_flowsheet_point_graph);
        m_barGraphView = (BarGraphView) root.findViewById(R.id.wp_flowsheet_bar_graph);

        m_listView.setLayoutManager(new LinearLayoutManager(getContext()));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (m_row == null)
        {
            // The row's readings are only cached while the flowsheet is open; without them there
            // is nothing to show.
            m_emptyView.setVisibility(View.VISIBLE);
            return;
        }
        buildList();
        m_listView.setAdapter(new FlowsheetReadingAdapter(this, m_flowsheet, m_row, m_listItems));
        bindGraph(TimePeriod.get(TrackMyHealthHelper.loadRangePosition()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_READINGS && resultCode == Activity.RESULT_OK)
        {
            // The edit screen updated the cached readings; the flowsheet screen reloads too.
            getActivity().setResult(Activity.RESULT_OK);
            refresh();
        }
    }

    /**
     * Shows the graph for the given time range and saves it for the next visit.
     *
     * @param timePeriod The time range to graph.
     */
    public void setRange(TimePeriod timePeriod)
    {
        TrackMyHealthHelper.saveRangePosition(timePeriod.getPosition());
        if (m_row != null && getView() != null)
        {
            bindGraph(timePeriod);
        }
    }

    /**
     * Scrolls the list to the newest reading taken on or before the end of the given day.
     *
     * @param date The day to scroll to.
     */
    public void scrollToDate(Date date)
    {
        if (m_listView == null || m_listItems.isEmpty())
        {
            return;
        }
        Date endOfDay = DateUtil.endOfDay(date);
        int position = m_listItems.size() - 1;
        for (int i = 0; i < m_listItems.size(); i++)
        {
            FlowsheetReading item = m_listItems.get(i);
            if (!(item instanceof FlowsheetReadingSectionHeader) && item.getInstantTaken() != null
                    && !item.getInstantTaken().after(endOfDay))
            {
                // Show the month header above the reading when there is one.
                position = (i > 0 && m_listItems.get(i - 1) instanceof FlowsheetReadingSectionHeader) ? i - 1 : i;
                break;
            }
        }
        ((LinearLayoutManager) m_listView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Puts back the locale in use before a date picker changed it.
     */
    public void restoreLocale()
    {
        Locale.setDefault(m_locale);
    }

    private void refresh()
    {
        m_row = Session.getFlowsheetReadingsFullMap(m_flowsheet.getEpisodeId()).get(m_rowId);
        if (m_row == null || getView() == null)
        {
            return;
        }
        buildList();
        m_listView.getAdapter().notifyDataSetChanged();
        bindGraph(TimePeriod.get(TrackMyHealthHelper.loadRangePosition()));
    }

    /**
     * Fills the list with the row's readings, newest first, each month preceded by a header. A
     * blood pressure row pairs each first reading with the second row's reading of the same
     * instant.
     */
    private void buildList()
    {
        m_listItems.clear();
        List<FlowsheetReading> readings = new ArrayList<>(m_row.getReadings());
        if (m_row instanceof FlowsheetTwoRowsWithReadings)
        {
            List<FlowsheetReading> secondReadings = ((FlowsheetTwoRowsWithReadings) m_row).getReadings2();
            for (int i = 0; i < readings.size(); i++)
            {
                FlowsheetReading first = readings.get(i);
                for (FlowsheetReading second : secondReadings)
                {
                    if (first.getInstantTaken() != null && first.getInstantTaken().equals(second.getInstantTaken()))
                    {
                        readings.set(i, new FlowsheetTwoReadings(first, second));
                        break;
                    }
                }
            }
        }

        Calendar previous = null;
        for (FlowsheetReading reading : readings)
        {
            Date taken = reading.getInstantTaken();
            if (taken == null)
            {
                continue;
            }
            Calendar current = Calendar.getInstance();
            current.setTime(taken);
            if (previous == null || previous.get(Calendar.YEAR) != current.get(Calendar.YEAR)
                    || previous.get(Calendar.MONTH) != current.get(Calendar.MONTH))
            {
                m_listItems.add(new FlowsheetReadingSectionHeader(taken));
                previous = current;
            }
            m_listItems.add(reading);
        }
        m_emptyView.setVisibility(m_listItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the graph kind that fits the row: bars for daily totals (except over a year), lines
     * for line-graph rows and points otherwise.
     */
    private void bindGraph(TimePeriod timePeriod)
    {
        m_lineGraphView.setVisibility(View.GONE);
        m_pointGraphView.setVisibility(View.GONE);
        m_barGraphView.setVisibility(View.GONE);
        if (!m_row.isNumeric())
        {
            return;
        }
        if (timePeriod != TimePeriod.YEAR && m_row.isAccumulationPeriod3())
        {
            BarData barData = FlowsheetGraphBuilder.createBarChart(m_row, timePeriod.getStartDate());
            TrackMyHealthHelper.setupBarGraph(getContext(), m_barGraphView, barData, timePeriod);
            m_barGraphView.setVisibility(View.VISIBLE);
            m_barGraphView.invalidate();
        }
        else if (m_row.isGraphType2())
        {
            GraphDataSet[] dataSets = FlowsheetGraphBuilder.createDefaultGraphs(m_row);
            TrackMyHealthHelper.setupLineGraph(getContext(), m_lineGraphView, dataSets, timePeriod);
            m_lineGraphView.setVisibility(View.VISIBLE);
            m_lineGraphView.invalidate();
        }
        else
        {
            GraphDataSet[] dataSets = FlowsheetGraphBuilder.createDefaultGraphs(m_row);
            TrackMyHealthHelper.setupPointGraph(getContext(), m_pointGraphView, dataSets, timePeriod);
            m_pointGraphView.setVisibility(View.VISIBLE);
            m_pointGraphView.invalidate();
        }
    }
}
