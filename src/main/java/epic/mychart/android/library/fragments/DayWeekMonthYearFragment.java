/*
 * Lets the user pick a day, week, month or year period from a row of tabs, and shows the date
 * range that period covers. The starting period comes from the arguments set by newInstance.
 * onCreateView inflates the layout, shows the day text, then builds the tabs and selects the
 * starting one. Each tab selection updates selectedPeriod, rewrites the range text and reports the
 * period to the host, which must implement PeriodListener. Every range ends at the today date
 * taken in onCreate.
 */
package epic.mychart.android.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

/**
 * A fragment to facilitate choosing a time period.
 */
public class DayWeekMonthYearFragment extends MyChartFragment
{
    private TabLayout tabLayout;
    private TextView textView;

    /**
     * Captured once in onCreate. Because the instance is retained, it is not refreshed when the
     * view is recreated, so all ranges end on that date.
     */
    private Date today;

    private PeriodListener listener;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    private TimePeriod selectedPeriod;

    public static DayWeekMonthYearFragment newInstance(TimePeriod defaultSelectedPeriod)
    {
        DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();

        Bundle args = new Bundle();
        // Only the period's position is stored. onCreate turns it back into a TimePeriod with
        // TimePeriod.get.
        args.putInt("epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_DEFAULT_WHICH", defaultSelectedPeriod.getPosition());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof PeriodListener)
        {
            listener = (PeriodListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() +  " must implement " + PeriodListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps selectedPeriod and today across configuration changes, while the views
        // and the tab listener are rebuilt with each new view.
        setRetainInstance(true);

        Bundle args = getArguments();

        if (args != null)
        {
            selectedPeriod = TimePeriod.get(args.getInt("epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_DEFAULT_WHICH"));
        }

        today = new Date();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_day_week_month_year, container, false);
        textView = (TextView) v.findViewById(R.id.wp_day_week_month_year_text);
        textView.setTextColor(getThemeColor());

        // Init textview with the day period
        showPeriod(TimePeriod.DAY);

        // The tabs are set up after the DAY text is shown, so selecting the starting tab can
        // replace that text.
        tabLayout = (TabLayout) v.findViewById(R.id.wp_day_week_month_year_tablayout);
        setupTabs();

        return v;
    }


    @Override
    public void onDestroyView()
    {
        // The listener must come off the old TabLayout, because each new view adds a fresh set of
        // tabs and a fresh listener.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        super.onDestroyView();
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    public void selectTab(int which)
    {
        // Does nothing before the view exists. which must be 0 to 3, the positions of the four
        // tabs.
        if (tabLayout != null)
        {
            tabLayout.getTabAt(which).select();
        }
    }

    private void notifyPeriodSelected(TimePeriod period)
    {
        listener.onPeriodSelected(period);
    }

    private void showPeriod(TimePeriod period)
    {
        String text;
        // DAY shows only today's date. WEEK and MONTH show a from-to range that starts at
        // DateUtil's start of last week or month. Any other period shows the range from the start
        // of last year, always with the year.
        switch (period)
        {
            case DAY:
                text = DateUtil.formatStyled(getContext(), today, DateUtil.DateStyle.LONG_WITHOUT_YEAR);
                break;
            case WEEK:
                DateUtil.DateStyle style = DateUtil.DateStyle.LONG_WITHOUT_YEAR;
                Date startDate = DateUtil.startOfLastWeek();
                // When DateUtil.isSameYear rejects the start date, the year is shown on both ends,
                // so a range that began in an earlier year shows the year on both dates.
                if (!DateUtil.isSameYear(startDate))
                {
                    style = DateUtil.DateStyle.LONG;
                }
                String fromText = DateUtil.formatStyled(getContext(), startDate, style);
                String toText = DateUtil.formatStyled(getContext(), today, style);
                text = getString(R.string.wp_day_week_month_year_from_to, fromText, toText);
                break;
            case MONTH:
                DateUtil.DateStyle monthStyle = DateUtil.DateStyle.LONG_WITHOUT_YEAR;
                Date monthStartDate = DateUtil.startOfLastMonth();
                if (!DateUtil.isSameYear(monthStartDate))
                {
                    monthStyle = DateUtil.DateStyle.LONG;
                }
                String monthFromText = DateUtil.formatStyled(getContext(), monthStartDate, monthStyle);
                String monthToText = DateUtil.formatStyled(getContext(), today, monthStyle);
                text = getString(R.string.wp_day_week_month_year_from_to, monthFromText, monthToText);
                break;
            default:
                String yearFromText = DateUtil.formatStyled(getContext(), DateUtil.startOfLastYear(), DateUtil.DateStyle.LONG);
                String yearToText = DateUtil.formatStyled(getContext(), today, DateUtil.DateStyle.LONG);

                text = getString(R.string.wp_day_week_month_year_from_to, yearFromText, yearToText);
                break;
        }

        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    private void setupTabs()
    {
        tabLayout.setBackground(ViewUtil.createSecondaryBackground(getContext()));
        tabLayout.setSelectedTabIndicatorColor(getThemeColor());
        int disabledColor = UiCompat.getColorFromContext(getContext(), R.color.wp_button_disable);
        tabLayout.setTabTextColors(disabledColor, getThemeColor());

        // Tab order comes from getTabTitleIds, so a tab's position is what onTabSelected hands to
        // TimePeriod.get.
        for (int tabStringResourceId : getTabTitleIds())
        {
            tabLayout.addTab(tabLayout.newTab().setText(tabStringResourceId));
        }

        tabSelectedListener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // The period is read from the selected position rather than from the tab argument,
                // then stored, shown and reported in that order.
                TimePeriod period = TimePeriod.get(tabLayout.getSelectedTabPosition());
                selectedPeriod = period;
                showPeriod(period);
                notifyPeriodSelected(period);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        };

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Selecting the starting tab after the listener is added lets a non-day start rewrite the
        // text and notify the host. The tabs were added before the listener, so the first tab's
        // automatic selection reported nothing.
        selectTab(selectedPeriod.getPosition());
    }

    private int[] getTabTitleIds()
    {
        // Right-to-left layouts get the titles in reverse order, with year first.
        if (MyChartManager.isRightToLeft())
        {
            return new int[]
            {
                    R.string.wp_day_week_month_year_tab_year,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_day
            };
        }
        else
        {
            return new int[]
            {
                    R.string.wp_day_week_month_year_tab_day,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_year
            };
        }
    }

    private int getThemeColor()
    {
        return Session.getServerLinkColor();
    }

    public interface PeriodListener
    {
        void onPeriodSelected(TimePeriod period);
    }
}
