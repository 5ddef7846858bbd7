/*
 * Shows one goal, passed in through the fragment arguments by newInstance, as a card with its
 * latest reading, the goal text and the date of that reading. onCreate reads the goal back from
 * the arguments. onCreateView picks a horizontal layout for blood pressure, weight and result
 * component goals and a vertical layout for every other type, then fills in the reading, text and
 * date views. getReadingText turns the first reading into display text. In the horizontal layout,
 * a one-shot layout listener caps the reading's width once the row has been measured. No view is
 * created when CurrencyFormatter.isLoggedIn returns false.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.clinical.Reading;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;

/**
 * Fragment to show a single goal with its associated readings.
 */
public class GoalFragment extends MyChartFragment {
    /**
     * Bundle key under which newInstance stores the goal and onCreate reads it back, so both sides
     * must use this same constant.
     */
    private static final String ARG_GOAL = ".springboard.WPPatientGoalFragment#ARG_GOAL";
    
    /**
     * Parcels the goal into the arguments. The framework can then recreate the fragment through
     * the no-argument constructor and still find the same goal in onCreate.
     */
    public static GoalFragment newInstance(Goal goal) {
        GoalFragment gf = new GoalFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GOAL, goal);
        gf.setArguments(args);
        return gf;
    }
    
    /**
     * Set in onCreate from the arguments; onCreateView and getReadingText both read it without a
     * null check.
     */
    private Goal goal;

    /**
     * Empty public constructor the framework needs to recreate the fragment; the goal itself
     * arrives through newInstance and the arguments.
     */
    public GoalFragment() {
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
        Bundle args = getArguments();
        if(args != null){
            goal = args.getParcelable(ARG_GOAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not logged in, the fragment shows nothing, and returning null here skips every view
        // lookup below.
        if (!CurrencyFormatter.isLoggedIn()) {
            return null;
        }

        View v;
        Goal.GoalType goalType = goal.getGoalType();
        // Only these three goal types use the horizontal row that needs a width cap; the vertical
        // layout used for all others sizes the reading with weights.
        if (goalType == Goal.GoalType.BLOOD_PRESSURE || goalType == Goal.GoalType.WEIGHT || goalType == Goal.GoalType.RESULT_COMPONENT) {
            v = inflater.inflate(R.layout.wp_spr_patient_goals_item_fragment, container, false);

            // Listen for layout so we can set maxWidth on the reading TextView
            LinearLayout root = (LinearLayout)v.findViewById(R.id.wp_fragment_pt_goals_item_root);
            TextView reading = (TextView)v.findViewById(R.id.wp_fragment_pt_goals_reading);
            GoalLayoutListener listener = new GoalLayoutListener(root, reading);
            // The cap depends on the row's measured width, which is only known after layout, so it
            // is set from a layout listener instead of here.
            root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } else {
            v = inflater.inflate(R.layout.wp_spr_patient_goals_vertical_item_fragment, container, false);
        }

        // Get first reading
        Reading firstReading = null;
        // Only the reading at index 0 is shown. An empty list leaves firstReading null, and the
        // colour, text and date steps below each handle that.
        if(goal.getReadings().size() > 0) {
            firstReading = goal.getReadings().get(0);
        }
        TextView readingView = (TextView)v.findViewById(R.id.wp_fragment_pt_goals_reading);

        // Apply reading
        String valueText = getReadingText(firstReading);
        // Green needs all three of these: a reading, non-null display text, and compliance class
        // COMPLIANT. Any other case, including a missing reading, gets the non-compliant colour.
        if (firstReading != null && valueText != null && Reading.ComplianceClass.COMPLIANT.equals(firstReading.getComplianceClass())) {
            // Compliant reading in green text
            readingView.setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_goal_compliant));
        } else {
            // Blue text for non-compliant/"on track"/other or missing reading
            readingView.setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_goal_noncompliant));
        }
        // Covers both a missing reading and an empty value, replacing them with the no-reading
        // string after the colour has already been chosen.
        if (TextHelper.isNullOrEmpty(valueText)) {
            valueText = getString(R.string.wp_fragment_pt_goal_noreading);
        }
        // applyBidi is given the final text, so the placeholder string passes through it as well
        // as real reading values.
        readingView.setText(TextHelper.applyBidi(getContext(), valueText));

        // Apply goal detail text
        TextView goalText = (TextView)v.findViewById(R.id.wp_fragment_pt_goals_text);
        goalText.setText(goal.getDisplayText(getContext()));

        // Apply date
        TextView dateView = (TextView)v.findViewById(R.id.wp_fragment_pt_goals_date);
        // The date line is only formatted when there is a first reading with a date; otherwise the
        // no-readings string takes its place.
        if (firstReading != null && firstReading.getDate() != null) {
            String dateString = DateUtil.formatStyled(getContext(), firstReading.getDate(), DateUtil.DateStyle.DATE);
            dateView.setText(
                    getContext().getString(R.string.wp_fragment_pt_goals_lastreporteddate, dateString));
        } else {
            dateView.setText(R.string.wp_fragment_pt_goals_noreadings);
        }

        return v;
    }

    /**
     * Returns null when there is no reading or its value is null or empty. For numeric goals, the
     * raw value is shown unchanged. For other goals, the values 0 through 4 map to the not on
     * track, on track, improving, no change and worsening strings, and any other value falls back
     * to the reading's value title. For example, a non-numeric goal with value "2" shows the
     * improving string.
     */
    private String getReadingText(Reading reading) {
        if (reading == null || TextHelper.isNullOrEmpty(reading.getValue())) {
            return null;
        } else if (goal.getComplianceType() == Goal.ComplianceType.NUMERIC) {
            return reading.getValue();
        } else if (goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
            if ("0".equals(reading.getValue())) {
                return getString(R.string.wp_fragment_pt_goals_not_on_track);
            } else if ("1".equals(reading.getValue())) {
                return getString(R.string.wp_fragment_pt_goals_on_track);
            } else if ("2".equals(reading.getValue())) {
                return getString(R.string.wp_fragment_pt_goals_improving);
            } else if ("3".equals(reading.getValue())) {
                return getString(R.string.wp_fragment_pt_goals_no_change);
            } else if ("4".equals(reading.getValue())) {
                return getString(R.string.wp_fragment_pt_goals_worsening);
            } else {
                return reading.getValueTitle();
            }
        }

        return reading.getValue();
    }

    /**
     * Listener to set maxWidth on the reading in a horizontal goal item to ensure it doesn't take up too much space. This is not necessary for the vertical layout, which uses weight.
     */
    private class GoalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The row whose width sets the cap and whose observer the listener removes itself from.
         */
        private LinearLayout layout;
        private TextView textView;
        public GoalLayoutListener(LinearLayout layout, TextView textView) {
            this.layout = layout;
            this.textView = textView;
        }

        @Override
        public void onGlobalLayout() {
            // Caps the reading at 35% of the row; for example a 1000 px row gives a 350 px
            // maximum. The listener is removed on its first call, since setMaxWidth asks for another layout.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int widthLimit = (int) (layout.getWidth() * .35);
            textView.setMaxWidth(widthLimit);
        }
    }

}
