package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;

import java.util.ArrayList;

/**
 * Overall progress and date selection view
 *
 */
public class HeaderViewHolder extends ProgressViewHolder<TaskTypeProgress> {
    private ArcProgress arcProgress;
    private SegmentedControl segmentedControl;
    private TaskTypeProgress overallProgress;

    /**
     * Constructor for the header cell
     *
     * @param itemView View for the header
     * @param context  the context in which to resolve string IDs
     * @param parent   the parent view group
     */
    public HeaderViewHolder(View itemView, Context context, ViewGroup parent) {
        super(itemView);

        segmentedControl = (SegmentedControl) itemView.findViewById(R.id.wp_header_segmented_control_id);
        // The segments are added in DateRange value order, so the segment index equals
        // DateRange.getValue().
        setupSegments(context);
        arcProgress = (ArcProgress) itemView.findViewById(R.id.wp_todo_progress_header_arc);
        arcProgress.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        arcProgress.setFinishedStrokeColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        arcProgress.setUnfinishedStrokeColor(TimeOfDayStyle.getOverlayColor(TimeOfDayStyle.getTimeOfDay()));

        arcProgress.setBottomText(itemView.getContext().getString(R.string.wp_todo_complete));
    }

    /**
     * Updates the arc with the given task progress object.
     *
     * @param progress  the progress to display in the arc
     */
    public void bindProgress(TaskTypeProgress progress) {
        // Only OVERALL progress updates the arc; other types are ignored.
        if (progress.getContentType() == Task.TaskType.OVERALL) {
            overallProgress = null;
            overallProgress = progress;
            updateArc(overallProgress);
        }
    }

    /**
     * Updates the overall progress display to use the given data.
     * @param progress the progress to use
     */
    private void updateArc(TaskTypeProgress progress) {
        int percentComplete;
        String accessibilityText;
        if (progress.getContentType() == Task.TaskType.OVERALL) {
            overallProgress = progress;
            // The progress value is a fraction, so 0.456 is shown as 46 percent after rounding.
            percentComplete = Math.round(progress.getProgress() * 100);
            arcProgress.setProgress(percentComplete);
            accessibilityText = itemView.getContext()
                .getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf(percentComplete));
            arcProgress.setContentDescription(accessibilityText);
        } else {
            // A non-OVERALL value resets the arc to a fresh empty OVERALL progress.
            overallProgress = new TaskTypeProgress(Task.TaskType.OVERALL);
            arcProgress.setProgress(overallProgress.getProgress());
        }
    }

    /**
     * Activate / deactivate listeners for the view.
     *
     * @param enabled <c>TRUE</c> if the views should respond to changes, <c>FALSE</c> otherwise.
     */
    public void setSegmentsEnabled(boolean enabled) {
        if (enabled) {
            // The listeners are detached while data loads, so segment taps are ignored until the
            // header is enabled.
            segmentedControl.attachListeners();
        } else {
            segmentedControl.detachListeners();
        }
    }

    /**
     * Select a particular date range in the header view.
     *
     * @param range the range to select
     */
    public void selectRange(ProgressFragment.DateRange range) {
        // This relies on the DateRange value matching the segment index; UNKNOWN would pass -1.
        segmentedControl.setSelection(range.getValue());
    }

    public void setSelectionListener(SegmentedControl.SelectionListener listener) {
        segmentedControl.setHandler(listener);
    }

    /**
     * Configures the segmented control.
     *
     * @param context   the context in which to resolve string IDs
     */
    private void setupSegments(Context context) {
        segmentedControl.setTintColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        segmentedControl.setOffColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));

        ArrayList<String> segmentList = new ArrayList<>();
        segmentList.add(context.getString(R.string.wp_todo_progress_range_last_week));
        segmentList.add(context.getString(R.string.wp_todo_progress_range_last_month));
        segmentList.add(context.getString(R.string.wp_todo_progress_range_last_three_months));

        segmentedControl.setSegments(segmentList);
    }

    @Override
    public void bind(TaskTypeProgress bindingData) {
        bindProgress(bindingData);
    }
}
