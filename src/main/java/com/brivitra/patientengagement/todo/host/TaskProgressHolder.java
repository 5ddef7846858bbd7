/*
 * Binds the progress card from a ChangeAction's counts and the summary's progress percentage. bind
 * picks one of three layouts: a thumbs-up message when the completed count equals a positive
 * total, a progress arc when some tasks remain, and a no-tasks line when the total is zero or
 * less. All colors come from the current time-of-day style, applied in the constructor to the
 * fixed parts and at the end of each bind to the texts and the icon.
 */
package com.brivitra.patientengagement.todo.host;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;

public class TaskProgressHolder extends TaskViewHolder<ChangeAction> {

    private TextView headerText;
    private TextView detailsText;
    private TextView noTasksText;
    private ImageView thumbsUp;
    private LinearLayout progressContainer;
    private ArcProgress progressArc;
    private LinearLayout thumbContainer;

    public TaskProgressHolder(View v) {
        super(v);
        thumbContainer = v.findViewById(R.id.thumbContainer);
        headerText = v.findViewById(R.id.wp_header_text);
        detailsText = v.findViewById(R.id.wp_details_text);
        noTasksText = v.findViewById(R.id.wp_no_tasks_text);
        thumbsUp = v.findViewById(R.id.wp_thumbs_up);

        progressContainer = v.findViewById(R.id.progressContainer);
        TextView progressTitle = v.findViewById(R.id.progressTitle);
        progressTitle.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));

        progressArc = (ArcProgress) v.findViewById(R.id.progressArc);
        progressArc.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        progressArc.setFinishedStrokeColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        progressArc.setUnfinishedStrokeColor(TimeOfDayStyle.getOverlayColor(TimeOfDayStyle.getTimeOfDay()));
        progressArc.setBottomText(v.getContext().getString(R.string.wp_todo_complete));
    }

    @Override
    public void bind(ChangeAction item, HeaderItem summary) {
        // These counts choose the layout; the arc value itself is read from summary, not computed
        // from them.
        int totalTasks = item.getTotalCount();
        int completedTasks = item.getCompletedCount();
        int remainingTasks = item.getRemainingCount();

        if (totalTasks > 0) {
            noTasksText.setVisibility(View.GONE);

            // With total 4 and completed 4 the thumbs-up layout is shown; remaining then picks the
            // message, nice work at 0 and thanks for any other value.
            if (completedTasks == totalTasks) {
                progressContainer.setVisibility(View.GONE);
                thumbContainer.setVisibility(View.VISIBLE);
                thumbsUp.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.VISIBLE);
                detailsText.setVisibility(View.VISIBLE);
                if (remainingTasks == 0) {
                    headerText.setText(R.string.wp_todo_nice_work);
                    detailsText.setText(R.string.wp_todo_tasks_completed);
                } else {
                    headerText.setText(R.string.wp_todo_thanks);
                    detailsText.setText(R.string.wp_todo_no_more_tasks);
                }

            } else {
                progressContainer.setVisibility(View.VISIBLE);

                // Rounds to a whole number, e.g. 66.6 becomes 67, so the arc and the spoken text
                // both show 67.
                float percentage = Math.round(summary.getProgressPercent());

                progressArc.setProgress(percentage);
                thumbContainer.setVisibility(View.GONE);

                // The int cast drops the fraction of the rounded float, so the accessibility text
                // reads 67 rather than 67.0.
                String on = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf((int) (percentage)));
                progressArc.setContentDescription(on);
            }

        } else {
            // Hides both the arc and the thumbs-up so only the no-tasks line remains.
            progressContainer.setVisibility(View.GONE);
            thumbContainer.setVisibility(View.GONE);
            noTasksText.setVisibility(View.VISIBLE);
            noTasksText.setText(R.string.wp_todo_no_tasks_today);
        }

        // Reapplied on each bind so a reused holder picks up the current time-of-day colors.
        headerText.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        detailsText.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        noTasksText.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        UiUtil.tintDrawable(thumbsUp.getDrawable(), TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
    }
}
