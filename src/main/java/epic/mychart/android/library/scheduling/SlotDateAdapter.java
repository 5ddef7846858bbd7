package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows one row per DaySchedule, drawn from the list passed in; the adapter keeps that list by
 * reference, so changes to it appear on the next bind.
 */
public class SlotDateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return createSlotDateViewHolder(viewGroup, viewType);
    }

    ////
    /// SlotDate View Holder
    ///
    private class SlotDateViewHolder extends RecyclerView.ViewHolder
    {
        FrameLayout containerView;
        View progressView;
        TextView dateView;
        TextView dayOfWeekView;
        View indicatorView;

        public SlotDateViewHolder(View rowView)
        {
            super(rowView);
            containerView = rowView.findViewById(R.id.wp_slotdatehorizontal_container);
            progressView = rowView.findViewById(R.id.wp_slotdatehorizontal_progressView);
            dayOfWeekView = rowView.findViewById(R.id.wp_slotdatehorizonta_dayofweek);
            dateView = rowView.findViewById(R.id.wp_slotdate_horizontal_dateinmonth);
            indicatorView = rowView.findViewById(R.id.wp_slotdate_horizontal_indicator);
        }
    }

    private Context context;
    private List<DaySchedule> days;
    /**
     * -1 matches no position, so no row is drawn as selected until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    /**
     * Filled lazily by getMonthIndex from the first day's month and never changed afterwards.
     */
    private int firstMonth = -1;


    /**
     * Creates a new SlotDateAdapter
     * @param context The context in which to inflate rows.
     */
    public SlotDateAdapter(Context context, List<DaySchedule> days)
    {
        this.context = context;
        this.days = days;
    }

    /**
     * Creates a SlotDateViewHolder for the given view.
     * @param parent The view that will be the parent to this generated view holder.
     * @param viewType The type of view that is to be generated.
     * @return A new SlotDateViewHolder instance wrapping a newly inflated row.
     */
    public SlotDateViewHolder createSlotDateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_sch_slot_date_horizontal, parent, false);
        return new SlotDateViewHolder(rowView);
    }

    /**
     * Updates the contents of the SlotDateViewHolder to correspond to the stored DaySchedule object at the given position.
     * @param holder An instance of the SlotDateViewHolder to update.
     * @param position The position of the given holder and its mapped item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SlotDateViewHolder viewerHolder = (SlotDateViewHolder) holder;
        DaySchedule day = days.get(position);

        Date dayDate = day.getDate();

        //Setup the view with the date and day of week
        viewerHolder.dateView.setText(DateUtil.formatPattern(dayDate, "d"));
        viewerHolder.dayOfWeekView.setText(DateUtil.formatPattern(dayDate, "E"));
        // Loading swaps the indicator for the progress view; every other state hides the progress
        // view.
        updateProgressVisibility(viewerHolder, days.get(position));

        //Setup the content description and the colors depending on the date
        String contentDescription = DateUtil.formatWithStyle(context, dayDate, DateUtil.DateStyle.DAY_WITH_RELATIVE_DATE, TimeZone.getDefault());
        DaySchedule.Availability availability = days.get(position).getAvailability();
        // Unavailable days announce the no-time string wrapped around the date description.
        contentDescription = availability == DaySchedule.Availability.Unavailable ? context.getResources().getString(R.string.wp_no_time_label, contentDescription) : contentDescription;
        viewerHolder.containerView.setContentDescription(contentDescription);

        // Zero means no resource, so a state that sets none of these leaves the drawable empty.
        int indicatorResId = 0;
        int backgroundResId = 0;
        int textColorId = 0;
        int dayOfWeekColorId = 0;
        if (days.get(position).getAvailability() == DaySchedule.Availability.Unavailable)
        {
            if (DateUtil.isWeekend(dayDate))
            {
                indicatorResId = R.drawable.wp_slot_circle_empty_wknd;
                textColorId = R.color.wp_schedule_weekend_date;
                dayOfWeekColorId = R.color.wp_schedule_weekend_date;
            }
            else
            {
                indicatorResId = R.drawable.wp_slot_circle_empty;
                textColorId = R.color.wp_schedule_unselected_date;
                dayOfWeekColorId = R.color.wp_schedule_unselected_date;
            }
            // The selected-empty drawable is set here first so its GradientDrawable can get the
            // accent stroke; the later call at the end sets the same resource.
            if (position == selectedPosition)
            {
                indicatorResId = R.drawable.wp_slot_circle_selected_empty;
                backgroundResId = R.drawable.wp_slot_circle_selected_empty;
                viewerHolder.dateView.setBackgroundResource(backgroundResId);
                ((GradientDrawable) viewerHolder.dateView.getBackground()).setStroke(2, Session.getServerAccentColor());

            }
        }
        else
        {
            // Reached for Available, Loading and Unknown alike; Unknown only clears the indicator
            // below, and Loading keeps the available styling.
            if (DateUtil.isWeekend(dayDate))
            {
                indicatorResId  = R.drawable.wp_slot_circle_available_wknd;
                textColorId = R.color.wp_schedule_weekend_date;
                dayOfWeekColorId = R.color.wp_schedule_weekend_date;
            }
            else
            {
                indicatorResId = R.drawable.wp_slot_circle_available;
                textColorId = R.color.wp_schedule_unselected_date;
                dayOfWeekColorId = R.color.wp_schedule_unselected_date;
            }

            if (days.get(position).getAvailability() == DaySchedule.Availability.Unknown)
            {
                // Unknown days get no indicator circle, though they keep the available text
                // colours.
                indicatorResId = 0;
            }

            // The selected state overrides the indicator, background and date text colour, but the
            // day-of-week colour keeps the weekend or weekday value.
            if (position == selectedPosition)
            {
                indicatorResId = R.drawable.wp_slot_circle_selected;
                backgroundResId = R.drawable.wp_slot_circle_selected;
                textColorId = R.color.wp_schedule_selected_date;
                viewerHolder.dateView.setBackgroundResource(backgroundResId);
                ((GradientDrawable) viewerHolder.dateView.getBackground()).setColor(Session.getServerAccentColor());
            }
        }

        //Apply the text colors and backgrounds chosen above
        viewerHolder.dayOfWeekView.setTextColor(ContextCompat.getColor(context, dayOfWeekColorId));
        viewerHolder.dateView.setTextColor(ContextCompat.getColor(context, textColorId));
        // Applied for every row so a recycled holder loses a selected background from an earlier
        // bind; backgroundResId is 0 unless the row is selected.
        viewerHolder.dateView.setBackgroundResource(backgroundResId);
        viewerHolder.indicatorView.setBackgroundResource(indicatorResId);
    }

    /**
     * Updates the progress visibility of the given SlotDateViewHolder depending on if the provided DaySchedule object has a Loading state.
     * @param viewHolder The given SlotDateViewHolder to update.
     * @param day The given DaySchedule object assigned to the given view holder.
     */
    public void updateProgressVisibility(SlotDateViewHolder viewHolder, DaySchedule day) {
        // Every case except Loading falls into the default branch.
        switch (day.getAvailability()) {
            case Loading:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.progressView.setVisibility(View.VISIBLE);
                break;
            case Available:
            case Unavailable:
            case Unknown:
            default:
                viewHolder.indicatorView.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return days.size();
    }


    /**
     * Gets the DaySchedule associated with the given position
     * @param position The position where the day schedule is located.
     * @return The DaySchedule object stored at the given position.
     */
    public DaySchedule getDay(int position)
    {
        //Return the DaySchedule at the given position
        return days.get(position);
    }

    /**
     * Sets the position of the selected day.
     * @param selectedPosition The adapter position of the selected day.
     */
    public void setSelectedPosition(int selectedPosition)
    {
        //Set the selectedPosition variable
        this.selectedPosition = selectedPosition;
    }

    /**
     * Returns the position of the first day in the given month as an index in the adapter.
     * @param month The month to check.
     * @return The position of the first day in the given month. If the given month is in the past, this will equate to the first position in the
     *      adapter.
     */
    public int getMonthIndex(int month)
    {
        // Returns 0 on an empty list so days.get(0) is never reached.
        if (days.isEmpty())
        {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(days.get(0).getDate());

        //If our first month hasn't been initialized yet, initialize it to the month of the first day
        if (firstMonth < 0)
        {
            // Only the first call seeds firstMonth; later calls keep comparing against that
            // month.
            initFirstMonth(calendar);
        }

        return computeMonthIndex(month, calendar);
    }

    /**
     * Computes the position of the given month as an index in the adapter using the provided calendar instance.
     * @param month The given month to check.
     * @param calendar The calendar instance to use while performing this operation.
     * @return The position of the first day in the given month. If the given month is in the past, this will equate to the first position in the
     *      adapter.
     */
    private int computeMonthIndex(int month, Calendar calendar)
    {
        if (days.isEmpty())
        {
            return 0;
        }

        //If our first month is less than or equals to the month we want to get, we're looking ahead a few months.  otherwise, we
        //need to get the next year as well
        if (firstMonth <= month)
        {
            // The year comes from the calendar passed in, which holds the first scheduled day.
            calendar.set(calendar.get(Calendar.YEAR), month, 1);
        }
        else
        {
            calendar.set(calendar.get(Calendar.YEAR) + 1, month, 1);
        }

        //Set a second calendar to the date of the first day of the schedule.
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(days.get(0).getDate());

        //Use our calendar's dates to check which comes first, and calculate the days between the "soon" and "later" dates
        Date soon = calendar.getTime();
        Date later = currentDate.getTime();
        // Day count between the first of the target month and the first scheduled day, minus one,
        // with Integer.MAX_VALUE as the cap argument.
        int monthIndex = DateUtil.daysBetween(calendar.getTime(), currentDate.getTime(), Integer.MAX_VALUE) - 1;

        // A month that starts before the first scheduled day maps to position 0.
        return (soon.compareTo(later) < 0) ? 0 : monthIndex;
    }

    /**
     * Stores the month of the first day in the adapter.
     * @param calendar The calendar instance to use for reading the month.
     */
    private void initFirstMonth(Calendar calendar)
    {
        //Set the calendar to the first day's date and get the month
        calendar.setTime(days.get(0).getDate());
        firstMonth = calendar.get(Calendar.MONTH);
    }
}
