package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.shared.ProgressBar;

import java.text.NumberFormat;

/**
 * View holder for a cell in the progress recycler view.
 */

public class ProgressCellViewHolder extends ProgressViewHolder<TaskTypeProgress> {
    private final static int PROGRESS_BACKGROUND_COLOR = Color.rgb(222, 245, 226);
    private final static int PROGRESS_FILL_COLOR = Color.rgb(83, 204, 110);

    private TextView titleText;
    private TextView fractionText;
    private TextView dueTodayText;
    private LinearLayout dueTodayContainer;
    private ImageView watermarkImage;
    private ProgressBar progressBar;

    /**
     * Constructs the cell view holder for a given view in the recycler view.
     *
     * @param itemView  the corresponding view
     */
    public ProgressCellViewHolder(View itemView) {
        super(itemView);

        //Initialize background
        itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));

        dueTodayContainer = (LinearLayout) itemView.findViewById(R.id.wp_todo_progress_cell_due_today);
        dueTodayText = (TextView) itemView.findViewById(R.id.wp_progress_cell_due_today_text);
        fractionText = (TextView) itemView.findViewById(R.id.wp_todo_progress_fraction_text);
        titleText = (TextView) itemView.findViewById(R.id.wp_todo_progress_title_category);
        watermarkImage = (ImageView) itemView.findViewById(R.id.wp_todo_progress_category_watermark_image);
        progressBar = (ProgressBar) itemView.findViewById(R.id.wp_todo_progress_cell_progress_bar);
        // The progress bar colors are set once here, because holders are reused across rows.
        progressBar.setColors(Color.LTGRAY, PROGRESS_BACKGROUND_COLOR, PROGRESS_FILL_COLOR);
    }

    /**
     * Loads the given data into this view.
     *
     * @param progress  data with which to display the cell
     */
    public void bindProgress(TaskTypeProgress progress) {
        progressBar.setPercent(progress.getProgress());
        // A zero total shows the no-tasks subtitle in gray instead of a fraction such as 0/0.
        if (progress.getTotal() == 0) {
            fractionText.setText(R.string.wp_todo_progress_subtitle_no_tasks);
            fractionText.setContentDescription(null);

            fractionText.setTextColor(Color.LTGRAY);
            titleText.setTextColor(Color.LTGRAY);
        } else {
            fractionText.setText(formatFraction(progress));
            // The content description is only set when there are tasks; otherwise it is cleared so
            // a recycled view does not keep the description from its earlier row.
            fractionText.setContentDescription(accessibilityLabel(progress));

            //Reset colors
            titleText.setTextColor(Color.BLACK);
            fractionText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Binds the appropriate title to the cell given the task progress data.
     *
     * @param progress  the task progress for the given cell
     */
    public void bindTitle(TaskTypeProgress progress) {
        titleText.setText(titleFor(progress));
    }

    public void setWatermarkImage(int image) {
        watermarkImage.setImageResource(image);
    }

    public void setDueTodayCount(int count) {
        LinearLayout.LayoutParams params;
        // For a positive count, the number is formatted for the locale, so 1200 becomes "1,200"
        // under a US locale.
        if (count > 0) {
            NumberFormat formatter = NumberFormat.getInstance();
            String countString = formatter.format(count);
            countString = dueTodayText.getContext().getString(R.string.wp_todo_progress_tasks_due_today, countString);
            dueTodayText.setText(countString);
            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            dueTodayContainer.setVisibility(View.VISIBLE);
        } else {
            // Zero-size layout params along with INVISIBLE collapse the container so it takes no
            // space.
            params = new LinearLayout.LayoutParams(0, 0);
            dueTodayContainer.setVisibility(View.INVISIBLE);
        }
        dueTodayContainer.setLayoutParams(params);
    }

    private String formatFraction(TaskTypeProgress progress) {
        return StringUtils.formatFraction(progress.getCompleted(), progress.getTotal());
    }

    /**
     * Gets the string to use for voice over/accessibility
     *
     * @param progress  the task progress for the given cell
     * @return  the formatted completion ratio
     */
    private String accessibilityLabel(TaskTypeProgress progress) {
        // The raw counts are passed as plain strings here, not the formatted fraction, so screen
        // readers read the two numbers.
        return dueTodayText.getContext()
                .getString(R.string.wp_todo_progress_completion_accessibility_label,
                String.valueOf(progress.getCompleted()),
                String.valueOf(progress.getTotal()));
    }

    /**
     * Gets the title associated with a given progress information.
     *
     * @param progress  the task progress for the given cell
     *
     * @return  the title, based on the progress type
     */
    private String titleFor(TaskTypeProgress progress) {
        String title;
        Context context = titleText.getContext();
        switch (progress.getContentType()) {
            case OVERALL:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_overall);
                break;
            case GENERIC:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
                break;
            case MAR:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_medications);
                break;
            case FLOWSHEET:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_flowsheets);
                break;
            case EDUCATION:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_education);
                break;
            case QUESTIONNAIRE:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_questionnaires);
                break;
            // Any type not listed above falls back to the general title.
            default:
                title = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
            }
        return title;
    }

    @Override
    public void bind(TaskTypeProgress bindingData) {
        bindProgress(bindingData);
    }
}
