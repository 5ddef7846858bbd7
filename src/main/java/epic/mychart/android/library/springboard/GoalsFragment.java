/*
 * Shows a list of goals one per page in a ViewPager, with a row of dots that marks the current
 * page. newInstance copies the goals into the arguments. onCreate reads them into the goals list
 * once and reverses the list for right-to-left layouts, so index 0 is always the left-most page.
 * onViewCreated then builds the pager adapter over that list. The dots and a page change listener
 * are only set up for two or more goals; the listener fills the dot at the selected index and
 * updates the indicator's content description.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Fragment which displays its goals in a view pager and provides an indicator.
 */
public class GoalsFragment extends MyChartFragment {
    /**
     * Arguments key holding the copied goal list that onCreate reads.
     */
    private static final String ARG_GOALS = ".springboard.WPPatientGoalsFragment#goals";

    public static GoalsFragment newInstance(Collection<Goal> goals) {
        GoalsFragment gf = new GoalsFragment();
        Bundle args = new Bundle();
        // putParcelableArrayList takes an ArrayList, so the incoming collection is copied into one
        // before storing.
        args.putParcelableArrayList(ARG_GOALS, new ArrayList<Goal>(goals));

        gf.setArguments(args);
        return gf;
    }

    /**
     * Filled in onCreate; after the right-to-left reversal, its order is the order handed to the
     * pager adapter and used for the dots.
     */
    private final ArrayList<Goal> goals = new ArrayList<>(5);
    /**
     * True unless the wp_is_right_to_left resource is set. It decides the list order, the starting
     * page and which dot starts full.
     */
    private boolean isLeftToRight;

    public GoalsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLeftToRight = !getResources().getBoolean(R.bool.wp_is_right_to_left);
        // If our goal list is empty, get the list from the arguments.
        if(goals.isEmpty()) {
            Bundle args = getArguments();
            if (args != null) {
                ArrayList<Goal> g = args.getParcelableArrayList(ARG_GOALS);
                // The reversal only runs right after filling an empty list, so the list is
                // reversed once. For goals A, B, C in a right-to-left layout, the list becomes C,
                // B, A.
                goals.addAll(g);
                // Reverse to ensure 0 is the index of the left-most item.
                if (!isLeftToRight)
                    Collections.reverse(goals);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_spr_patient_goals_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply styles
        TextView title = (TextView)view.findViewById(R.id.wp_fragment_pt_goals_title);
        title.setTextColor(Session.getServerQuaternaryColor());
        title.setBackgroundColor(Session.getServerSenaryColor());

        // Apply pager
        ViewPager pager = (ViewPager)view.findViewById(R.id.wp_fragment_pt_goals_pager);
        // The adapter is built over the list as ordered in onCreate.
        GoalPagerAdapter adapter = new GoalPagerAdapter(getChildFragmentManager(), goals);
        pager.setAdapter(adapter);

        // If not l-t-r, start the pager on the last item.
        if(isLeftToRight)
            pager.setCurrentItem(0, false);
        else if(adapter.getCount() > 0)
            pager.setCurrentItem(adapter.getCount() - 1, false);

        // Don't add indicator for 1 item
        if (goals.size() > 1) {
            // Add dot indicators.
            final LinearLayout indicator = (LinearLayout) view.findViewById(R.id.wp_fragment_pt_goals_indicator);
            // The indicator is only made visible in this branch, that is for two or more goals.
            indicator.setVisibility(View.VISIBLE);

            // Determine dot sizes in pixels.
            Resources res = getResources();
            // Dimensions are rounded to whole pixels; each dot is a dotSide square with dotMargin
            // on all four sides.
            int dotMargin = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_margin));
            int dotSide = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_side));

            // Add a dot for each goal and set its margins.
            for (int i=0; i<goals.size(); i++) {
                ImageView dot = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSide, dotSide);
                lp.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
                dot.setLayoutParams(lp);
                int resource;
                // The starting full dot matches the starting page: index 0 for left-to-right, and
                // the last index for right-to-left, where the list was reversed. With four goals
                // in right-to-left, dot 3 starts full.
                if (isLeftToRight && i == 0 || !isLeftToRight && i == goals.size() - 1)
                    resource = R.drawable.wp_dot_indicator_full_bk;
                else
                    resource = R.drawable.wp_dot_indicator_empty_bk;
                dot.setImageResource(resource);
                // Each dot is tinted with the server accent colour.
                dot.setColorFilter(Session.getServerAccentColor());
                indicator.addView(dot);
            }

            // The initial description reports page 1 of the goal count; the listener below
            // replaces it on each page change.
            indicator.setContentDescription(getAccessibilityText(1));

            // Listen each time the pager moves then change indicator.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    indicator.setVisibility(View.VISIBLE);
                    for (int i=0; i<indicator.getChildCount(); i++) {
                        // Child i is the dot added for goals index i, so it is compared directly
                        // with the selected pager position. Every other dot is reset to empty.
                        if (i == position) {
                            // Full dot for item that is selected
                            ImageView dot = (ImageView) indicator.getChildAt(i);
                            dot.setImageResource(R.drawable.wp_dot_indicator_full_bk);
                        } else {
                            // Empty dot for other items
                            ImageView dot = (ImageView) indicator.getChildAt(i);
                            dot.setImageResource(R.drawable.wp_dot_indicator_empty_bk);
                        }
                    }

                    // Announce for accessibility switching "on page x of n"
                    indicator.setContentDescription(getAccessibilityText(position + 1));
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Fills the wp_fragment_goals_accessibility format with the one-based page number and the goal
     * count, for example 2 and 5 for the second of five goals.
     */
    private CharSequence getAccessibilityText(int pageNum) {
        return getContext().getString(R.string.wp_fragment_goals_accessibility, pageNum, goals.size());
    }
}
