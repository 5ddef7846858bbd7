/*
 * Shows appointment slots day by day: a horizontal strip of dates, a list of the selected day's
 * slots, and month arrows. onCreate reads the search criteria written by createIntent and builds
 * one shared SlotLoader. Selecting a date points the loader at that day and either starts a load
 * or redraws from the cached DaySchedule; results return through DateSelectionListener into
 * displayData. displayData fills the list only from the first response, then loads following days
 * ahead until 7 days with slots or 21 responses, and while initializing it skips unavailable days.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.ItemResultCallback;
import epic.mychart.android.library.custominterfaces.RecyclerItemListener;
import epic.mychart.android.library.customobjects.RecyclerTapListener;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class SlotsViewActivity extends TitledMyChartActivity
{
    /**
     * Number of days in the date strip, computed in onCreate with 180 passed to daysBetween as the
     * limit.
     */
    private long dayCount;
    private HashMap<String, ArrayList<String>> providerIds;
    private Date startDate;
    private long reasonIndex;
    private Provider provider;

    /**
     * One DaySchedule per shown day; index x is both position x in the date strip and day x after
     * startDate. It is returned as retained data, so loaded availability can be handed back after
     * recreation.
     */
    private final ArrayList<DaySchedule> dates = new ArrayList<DaySchedule>();
    /**
     * Backing list of slotAdapter; displayData replaces its contents with the selected day's
     * slots.
     */
    private final ArrayList<Slot> slots = new ArrayList<Slot>();
    private View slotList;
    private View emptyView;
    private View loadingView;
    private SlotAdapter slotAdapter;
    private SlotDateAdapter dateAdapter;
    private RecyclerView dateRecycler;
    private LinearLayoutManager dateLayoutManager;
    private ImageView previousMonthButton;
    private ImageView nextMonthButton;

    /**
     * True from onCreate until a day that is not Unavailable is shown or the user taps a date;
     * while it is true, displayData moves past unavailable days.
     */
    private boolean initializing = false;
    private SlotLoader slotLoader;
    /**
     * Count of displayData calls since the last selectDate: 0 marks the response for the selected
     * day, and higher values mark look-ahead loads for later days.
     */
    private int responseCount = 0;
    /**
     * Number of those responses whose day had at least one slot; look-ahead stops once it reaches
     * 7.
     */
    private int slotDayCount = 0;
    private static final String positionKey = null;
    /**
     * First visible date restored from saved state; initDateList applies it once and then resets
     * it to NO_POSITION.
     */
    private int pendingScrollPosition = RecyclerView.NO_POSITION;
    /**
     * Turned off around scrolls done by code in previousMonth, nextMonth and date taps, so those
     * scrolls do not show the end-of-range snackbar.
     */
    private boolean endOfRangeSnackbarEnabled = true;
    private boolean hasMoreDates; // True when the requested range is longer than the 180 days shown.
    private ScheduleStartActivity.ScheduleOrigin origin;

    /**
     * Index into dates of the selected day, saved across recreation under "bundle.selected_date".
     */
    private int selectedPosition = 0;
    /**
     * Keys shared by createIntent when writing extras and onCreate when reading them; both sides
     * must use the same constant.
     */
    private static final String intent_extra_provider_ids= "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider_ids";
    private static final String intent_extra_start_date= "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_start_date";
    private static final String intent_extra_end_date = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_end_date";
    private static final String intent_extra_reason_index = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_reason_index";
    private static final String intent_extra_provider = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotsViewActivity.EXTRA_ORIGIN";

    /**
     * Creates a new intent to launch this activity with the appropriate arguments.
     */
    public static Intent createIntent(Context context, HashMap<String, ArrayList<String>> providerIds, Date startDate, Date endDate, long reasonIndex, Provider provider, ScheduleStartActivity.ScheduleOrigin startOrigin)
    {
        Intent intent = new Intent(context, SlotsViewActivity.class);
        // providerIds and the dates go in as Serializable extras and provider as a Parcelable,
        // matching the getSerializableExtra and getParcelableExtra reads in onCreate.
        intent.putExtra(intent_extra_provider_ids, providerIds);
        intent.putExtra(intent_extra_start_date, startDate);
        intent.putExtra(intent_extra_end_date, endDate);
        intent.putExtra(intent_extra_reason_index, reasonIndex);
        intent.putExtra(intent_extra_provider, provider);
        intent.putExtra(EXTRA_ORIGIN, startOrigin);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        Intent i = getIntent();
        this.providerIds = (HashMap<String, ArrayList<String>>)i.getSerializableExtra(intent_extra_provider_ids);
        this.startDate = (Date)i.getSerializableExtra(intent_extra_start_date);
        Date endDate = (Date)i.getSerializableExtra(intent_extra_end_date);
        // -1 is the fallback when the intent carries no reason index.
        this.reasonIndex = i.getLongExtra(intent_extra_reason_index, -1);
        this.provider = i.getParcelableExtra(intent_extra_provider);
        this.origin = (ScheduleStartActivity.ScheduleOrigin)i.getSerializableExtra(EXTRA_ORIGIN);
        // The loader starts without a day; setDay assigns one before each load and on restore.
        slotLoader = new SlotLoader(this.reasonIndex, null, false, this.providerIds);
        // Example: a 200-day range builds 180 dates, and because the unlimited count below exceeds
        // 180, hasMoreDates enables the end-of-range snackbar.
        dayCount = DateUtil.daysBetween(startDate, endDate, 180);
        if (DateUtil.daysBetween(startDate, endDate, Integer.MAX_VALUE) > 180)
        {
            hasMoreDates = true;
        }
        // Intent data, the loader and this flag are set before super.onCreate, so they are ready
        // for anything the base class calls during creation.
        initializing = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Before layout, findFirstVisibleItemPosition returns NO_POSITION (-1), so start is
        // clamped to 0 to keep dates.get in range; a negative end is handled in updateMonthLabel.
        int start = dateLayoutManager.findFirstVisibleItemPosition() < 0 ? 0 : dateLayoutManager.findFirstVisibleItemPosition();
        int end = dateLayoutManager.findLastVisibleItemPosition();
        updateMonthLabel(start, end);
    }

    public void onDataChanged(DaySchedule day)
    {
        displayData();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_sch_slots_view;
    }

    @Override
    protected void loadData()
    {
        // force makes selectDate load even though selectedPosition already equals the index, as
        // with 0 on first launch or a restored position.
        selectDate(selectedPosition, true);
    }

    @Override
    protected void saveState(Bundle outState)
    {
        outState.putInt("bundle.selected_date", selectedPosition);
        outState.putInt(SlotsViewActivity.positionKey, dateLayoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        selectedPosition = savedInstanceState.getInt("bundle.selected_date");
        pendingScrollPosition = savedInstanceState.getInt(SlotsViewActivity.positionKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object getRetainedData()
    {
        return dates;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean restoreRetainedData(Object o)
    {
        // Restored days replace the list so loaded availability is kept, and the loader is pointed
        // at the restored selected day; the result is true whenever dates holds any days, and a
        // null or empty object leaves dates unchanged.
        if (o != null)
        {
            Collection<DaySchedule> days = (Collection<DaySchedule>) o;
            if(!days.isEmpty())
            {
                dates.clear();
                dates.addAll(days);
                slotLoader.setDay(dates.get(selectedPosition));
            }
        }
        return !dates.isEmpty();
    }

    @Override
    protected void setupViews()
    {
        setTitle(R.string.wp_slotsview_title);
        findViewById(R.id.SlotsView_Container).setBackgroundColor(Session.getServerSenaryColor());
        loadingView = findViewById(R.id.SlotsView_Loading);
        loadingView.setVisibility(View.VISIBLE);
        // slotList is looked up before initDateList runs, because the snackbar built there is
        // anchored on it.
        slotList = findViewById(R.id.SlotsView_SlotList);
        emptyView = findViewById(R.id.SlotsView_Empty);
        previousMonthButton = (ImageView) findViewById(R.id.SlotsView_PreviousMonth);
        ViewUtil.tintDrawableWithBrand(previousMonthButton.getDrawable());
        nextMonthButton = (ImageView) findViewById(R.id.SlotsView_NextMonth);
        ViewUtil.tintDrawableWithBrand(nextMonthButton.getDrawable());
        initDateList();
        initSlotList();
    }

    private void initSlotList()
    {
        slotAdapter = new SlotAdapter(this, slots);
        ListView listView = (ListView) slotList;
        listView.setAdapter(slotAdapter);
        // The list starts hidden; displayData shows it once a day is ready, and the empty view
        // stands in when the day has no slots.
        listView.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped row is highlighted before review opens; FLAG_ACTIVITY_FORWARD_RESULT
                // sends the review screen's result back to the caller of this activity.
                slotAdapter.setSelectedIndex(position);
                Slot slot = slotAdapter.getItem(position);
                Intent i = SlotReviewActivity.createIntent(SlotsViewActivity.this, slot, reasonIndex, providerIds, origin);
                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(i);
            }
        });
    }

    private void initDateList()
    {
        // Skipped when the list already holds days, so restored days are kept; each new day is
        // startDate plus x days.
        if (dates.isEmpty())
        {
            for (int x = 0; x < dayCount; x++)
            {
                DaySchedule ds = new DaySchedule(DateUtil.addDays(startDate, x));
                dates.add(ds);
            }
        }
        final Snackbar snackbar = Snackbar.make(slotList, R.string.wp_more_scheduling_dates, Snackbar.LENGTH_SHORT);
        dateRecycler = (RecyclerView) findViewById(R.id.SlotsView_dateRecycle);
        dateRecycler.setHasFixedSize(true);
        dateLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        dateRecycler.setLayoutManager(dateLayoutManager);
        dateAdapter = new SlotDateAdapter(this, dates);
        dateRecycler.setAdapter(dateAdapter);
        dateRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int stage)
            {
                super.onScrollStateChanged(recyclerView, stage);
                // Shown when scrolling comes to rest at the right end of the strip and the range
                // was cut to 180 days.
                if (hasMoreDates && endOfRangeSnackbarEnabled && stage == RecyclerView.SCROLL_STATE_IDLE && !dateRecycler.canScrollHorizontally(1))
                {
                    snackbar.show();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                int start = dateLayoutManager.findFirstVisibleItemPosition();
                int end = dateLayoutManager.findLastVisibleItemPosition();
                updateMonthLabel(start, end);
            }
        });
        dateRecycler.addOnItemTouchListener(new RecyclerTapListener(this, dateRecycler, new RecyclerItemListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // A tap ends the initial auto-advance, and the snackbar is switched off around the call so
                // its scrolling does not trigger the end-of-range snackbar.
                initializing = false;
                endOfRangeSnackbarEnabled = false;
                selectDate(position, false);
                endOfRangeSnackbarEnabled = true;
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
            }

            @Override
            public void onItemPress(View view, int position)
            {
            }
        }));
        if (pendingScrollPosition >= 0)
        {
            dateLayoutManager.scrollToPositionWithOffset(pendingScrollPosition, 0);
            pendingScrollPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected void displayData()
    {
        // This is the day last passed to setDay, which during look-ahead is a later day rather
        // than the selected one.
        DaySchedule ds = slotLoader.getDay();
        // Only the first response after a selection fills the slot list; later responses only
        // refresh the date strip.
        if (responseCount == 0)
        {
            slots.clear();
            slots.addAll(ds.getSlots());
            slotAdapter.notifyDataSetChanged();
        }
        responseCount++;
        if (!ds.getSlots().isEmpty())
        {
            // During initialization, the strip scrolls to the selected day once the first day with
            // slots is found.
            if (initializing && slotDayCount == 0)
            {
                dateRecycler.smoothScrollToPosition(selectedPosition);
            }
            slotDayCount++;
        }
        // While initializing, an unavailable day moves the selection forward one day. Example: if
        // days 0 and 1 are Unavailable, the selection steps to 1 and then to 2.
        if (ds.getAvailability() == DaySchedule.Availability.Unavailable && initializing)
        {
            selectDate(selectedPosition + 1, false);
        }
        else
        {
            initializing = false;
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // responseCount has already been incremented, so response n loads selectedPosition +
            // n. Example: with day 3 selected, the first response loads day 4 and the next loads
            // day 5, until 7 days have slots or 21 responses arrive.
            if (slotDayCount < 7 && responseCount < 21)
            {
                loadSlotsForDay(selectedPosition + responseCount, null);
            }
        }
        dateAdapter.notifyDataSetChanged();
    }

    private void selectDate(int idx, boolean force)
    {
        // An out-of-range index, such as stepping past the last day while skipping unavailable
        // days, only reveals the list and hides the loading view.
        if (idx < dateAdapter.getItemCount() && idx >= 0)
        {
            DaySchedule ds = dateAdapter.getDay(idx);
            if (selectedPosition != idx || force)
            {
                // A change made by the user clears the highlighted slot; forced loads and the
                // initial auto-advance keep it.
                if (!force && !initializing)
                {
                    slotAdapter.setSelectedIndex(-1);
                }
                // Resetting both counters restarts the look-ahead window in displayData for the
                // new day.
                responseCount = 0;
                slotDayCount = 0;
                selectedPosition = idx;
                slotLoader.cancelLoad();
                dateAdapter.setSelectedPosition(idx);
                if (dates.get(idx)!=null)
                {
                    ((TextView) emptyView).setText(this.getString(R.string.wp_slotsview_empty_with_date,DateUtil.formatStyled(this, dates.get(idx).getDate(), DateUtil.DateStyle.DATE)));
                }
                slotList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                loadSlotsForDay(idx, ds);
                dateAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void loadSlotsForDay(int idx, DaySchedule ds)
    {
        if (idx < dateAdapter.getItemCount() && idx >= 0)
        {
            if (ds == null)
            {
                ds = dateAdapter.getDay(idx);
            }
            slotLoader.setDay(ds);
            // An Unknown day is marked Loading before the request, so a second call does not start
            // another request for it. A day already Loading is left alone, which ends a look-ahead
            // chain, and a day with a known result is shown at once through displayData.
            if (ds.getAvailability() == DaySchedule.Availability.Unknown)
            {
                ds.setAvailability(DaySchedule.Availability.Loading);
                slotLoader.loadSlots(this, new DateSelectionListener());
            }
            else if (ds.getAvailability() != DaySchedule.Availability.Loading)
            {
                displayData();
            }
        }
        else
        {
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void updateMonthLabel(int start, int end)
    {
        // Compares the months of the first date, the last date and the first visible date to
        // choose which arrows show and whether the label names one month or two, as in
        // "March/April".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dates.get(0).getDate());
        int startMonth = calendar.get(Calendar.MONTH);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(dates.get(dates.size() - 1).getDate());
        int endMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(dates.get(start).getDate());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        TextView label = (TextView) findViewById(R.id.SlotsView_MonthText);
        label.setTextColor(Session.getServerAccentColor());

        if(month == startMonth && year == startYear)
        {
            previousMonthButton.setVisibility(View.INVISIBLE);
            previousMonthButton.setEnabled(false);
        }
        else
        {
            previousMonthButton.setVisibility(View.VISIBLE);
            previousMonthButton.setEnabled(true);
        }

        // The next arrow hides when the first visible day is in the last month or the last date is
        // visible.
        if(month != endMonth && end != dates.size() - 1)
        {
            nextMonthButton.setVisibility(View.VISIBLE);
            nextMonthButton.setEnabled(true);
        }
        else
        {
            nextMonthButton.setVisibility(View.INVISIBLE);
            nextMonthButton.setEnabled(false);
        }

        String atStart = DateUtil.formatPattern(calendar.getTime(), "MMMM");
        if (end < 0)
        {
            label.setText(atStart);
        }
        else
        {
            calendar.setTime(dates.get(end).getDate());
            if (month == calendar.get(Calendar.MONTH))
            {
                label.setText(atStart);
            }
            else
            {
                label.setText(atStart + "/" + DateUtil.formatPattern(calendar.getTime(), "MMMM"));
                // When the visible span crosses a month boundary and the first visible day is not
                // day 0, the previous arrow is shown even if that day is in the first month.
                if(start > 0)
                {
                    previousMonthButton.setVisibility(View.VISIBLE);
                    previousMonthButton.setEnabled(true);
                }
            }
        }
    }

    public void previousMonth(View v)
    {
        endOfRangeSnackbarEnabled = false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dates.get(0).getDate());
        int startMonth = calendar.get(Calendar.MONTH);
        int startYear = calendar.get(Calendar.YEAR);
        int start = dateLayoutManager.findFirstVisibleItemPosition() >= 0 ? dateLayoutManager.findFirstVisibleItemPosition() : 0;
        calendar.setTime(dates.get(start).getDate());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int end = dateLayoutManager.findLastVisibleItemPosition() >= 0 ? dateLayoutManager.findLastVisibleItemPosition() : 0;
        calendar.setTime(dates.get(end).getDate());
        int lastMonth = calendar.get(Calendar.MONTH);

        // Nothing happens when the first visible day is in the first month. If the visible span
        // stays in one month, the target is the month before, with (month + 11) % 12 turning 0
        // (January) into 11 (December); if it spans two months, the target is the first visible
        // day's month.
        if(!(month == startMonth && year == startYear))
        {
            if(month == lastMonth)
            {
                month = (month + 11) % 12;
            }
            scrollToMonth(month);
        }
        endOfRangeSnackbarEnabled = true;
    }

    public void nextMonth(View v)
    {
        endOfRangeSnackbarEnabled = false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dates.get(dates.size() - 1).getDate());
        int lastMonth = calendar.get(Calendar.MONTH);
        int start = dateLayoutManager.findFirstCompletelyVisibleItemPosition() >= 0 ? dateLayoutManager.findFirstCompletelyVisibleItemPosition() : 0;
        calendar.setTime(dates.get(start).getDate());
        int month = calendar.get(Calendar.MONTH);

        // Moves forward only when the first fully visible day is not in the last month and the
        // last date is not fully visible; (month + 1) % 12 turns 11 into 0.
        if(!(month == lastMonth || dateLayoutManager.findLastCompletelyVisibleItemPosition() == dates.size() - 1))
        {
            month = (month + 1) % 12;
            scrollToMonth(month);
        }
        endOfRangeSnackbarEnabled = true;
    }

    private void scrollToMonth(Integer month)
    {
        int position = dateAdapter.getMonthIndex(month);
        int first = dateLayoutManager.findFirstCompletelyVisibleItemPosition();
        // The strip is snapped to the first fully visible day, then scrolled by the first child's
        // width times the day difference. Example: 100 px cells, first 10 and target 40 give 3000
        // px.
        dateLayoutManager.scrollToPositionWithOffset(first, 0);
        if(first <= position)
        {
            int offset = dateRecycler.getChildAt(0).getWidth() * (position - first);
            dateRecycler.smoothScrollBy(offset, 0);
            selectDate(position, false);
        }
        else
        {
            // Targets before the first fully visible day use smoothScrollToPosition instead of a
            // pixel offset.
            dateRecycler.smoothScrollToPosition(position);
            selectDate(position, false);
        }
    }

    /**
     * Routes each load result into displayData, which reads the day from slotLoader rather than
     * from the callback argument.
     */
    private class DateSelectionListener implements ItemResultCallback
    {
        @Override
        public void onResult(Object o)
        {
            onDataChanged((DaySchedule) o);
        }
    }
}
