package com.brivitra.patientengagement.todo.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the progress recycler view.
 */

public class ProgressAdapter extends RecyclerView.Adapter<ProgressViewHolder> {
    /**
     * Implementing classes can provide the count of tasks due for a particular task type.
     */
    public interface TaskCountProvider {
        int getTaskCount(Task.TaskType type);
    }

    private List<TaskTypeProgress> progressList = new ArrayList<>();
    private HeaderViewHolder headerHolder;
    private TaskCountProvider taskCountProvider;

    /**
     * View types for progress recycler view
     */
    public enum ViewType {
        UNKNOWN(0),
        HEADER(1),
        TO_DO_PROGRESS_CELL(2);

        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Get the ViewType associated with the provided integer value.
         * @param typeValue the integer
         * @return the view type associated, if any. Otherwise, UNKNOWN
         */
        public static ViewType fromInt(int typeValue) {
            for (ViewType type : ViewType.values()) {
                if (type.getValue() == typeValue) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Constructs the adapter with empty default rows.
     */
    public ProgressAdapter() {
        super();
        populateDefaultRows();
    }

    /**
     * Resets the row data based on the given progress response.
     *
     * @param progressResponse  the new data
     */
    public void setProgressData(TaskProgressResponse progressResponse) {
        // A null response or null list leaves the current rows in place, but observers are still
        // notified below.
        if (progressResponse != null && progressResponse.getProgressList() != null) {
            progressList.clear();
            // The row order here must match populateDefaultRows, because position 0 is always
            // OVERALL and getItemViewType turns that row into the header.
            progressList.add(progressResponse.getProgressForType(Task.TaskType.OVERALL));
            progressList.add(progressResponse.getProgressForType(Task.TaskType.GENERIC));
            progressList.add(progressResponse.getProgressForType(Task.TaskType.EDUCATION));
            progressList.add(progressResponse.getProgressForType(Task.TaskType.MAR));
            progressList.add(progressResponse.getProgressForType(Task.TaskType.QUESTIONNAIRE));
            progressList.add(progressResponse.getProgressForType(Task.TaskType.FLOWSHEET));
        }
        // notifyDataSetChanged runs even when no data was replaced, so the list is always redrawn.
        notifyDataSetChanged();
    }

    /**
     * Populates the list with empty rows
     */
    public void populateDefaultRows() {
        // This is the same six-row order as setProgressData: OVERALL first, which gives the header
        // row, and then five cells.
        progressList.clear();
        progressList.add(new TaskTypeProgress(Task.TaskType.OVERALL));
        progressList.add(new TaskTypeProgress(Task.TaskType.GENERIC));
        progressList.add(new TaskTypeProgress(Task.TaskType.EDUCATION));
        progressList.add(new TaskTypeProgress(Task.TaskType.MAR));
        progressList.add(new TaskTypeProgress(Task.TaskType.QUESTIONNAIRE));
        progressList.add(new TaskTypeProgress(Task.TaskType.FLOWSHEET));
        notifyDataSetChanged();
    }

    public void setTaskCountProvider(TaskCountProvider taskCountProvider) {
        this.taskCountProvider = taskCountProvider;
    }

    /**
     * Updates the header segmented control to enable / disable
     * its interactive elements.
     * @param enabled <c>TRUE</c> if the control should be enabled, <c>FALSE</c> otherwise.
     */
    public void setHeaderEnabled(boolean enabled) {

        if (headerHolder != null) {
            headerHolder.setSegmentsEnabled(enabled);
        }
    }

    /**
     * Set the provided date range in the header view.
     *
     * @param range the date range to select
     */
    public void setHeaderSelection(ProgressFragment.DateRange range) {
        // This throws a NullPointerException if the header has not been bound yet; callers check
        // hasHeader first.
        headerHolder.selectRange(range);
    }

    /**
     * Indicate whether this adapter contains a header.
     * @return true if so, otherwise false
     */
    public boolean hasHeader() {
        // headerHolder is only set when the header row is bound in onBindViewHolder, so this stays
        // false until the first layout pass.
        return headerHolder != null;
    }

    /**
     * Create the appropriate view holder for an item, given its view type.
     * @param parent    the parent viewGroup
     * @param viewType  the item type from get ItemViewType
     * @return ViewHolder of the correct type
     */
    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProgressViewHolder holder = null;
        switch (ViewType.fromInt(viewType)) {
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_todo_progress_header_view, parent, false);
                holder = new HeaderViewHolder(headerView, parent.getContext(), parent);
                // The header registers the count provider as its segment listener only when that
                // provider also implements SelectionListener, as ProgressFragment does.
                if (taskCountProvider instanceof SegmentedControl.SelectionListener) {
                    ((HeaderViewHolder) holder).setSelectionListener((SegmentedControl.SelectionListener) taskCountProvider);
                }
                break;
            case TO_DO_PROGRESS_CELL:
                View cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_todo_progress_cell_view, parent, false);
                holder = new ProgressCellViewHolder(cellView);
                break;
        }
        // An unrecognised view type falls through the switch and returns null.
        return holder;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     * @param progressViewHolder    the ViewHolder to update
     * @param position              position of item within the adapter's data set
     */
    @Override
    public void onBindViewHolder(ProgressViewHolder progressViewHolder, int position) {
        // Every holder receives the generic bind first; cell holders then get their title,
        // watermark and due-today count.
        TaskTypeProgress progress = progressList.get(position);
        progressViewHolder.bind(progress);

        if (progressViewHolder instanceof ProgressCellViewHolder) {
            ProgressCellViewHolder cellHolder = (ProgressCellViewHolder) progressViewHolder;
            cellHolder.bindTitle(progress);
            cellHolder.setWatermarkImage(TaskInstance.getTaskWatermark(progress.getContentType()));
            // taskCountProvider must be set before the cells are bound, or this throws a
            // NullPointerException.
            cellHolder.setDueTodayCount(taskCountProvider.getTaskCount(progress.getContentType()));
        } else if (progressViewHolder instanceof HeaderViewHolder) {
            // The most recently bound header holder is kept so later calls can enable the header
            // or change its selection.
            this.headerHolder = (HeaderViewHolder) progressViewHolder;
        }
    }

    @Override
    public int getItemCount() {
        return progressList.size();
    }

    /**
     * Gets the current cell view type
     * @param position  the position for the given cell
     * @return the view type from the view type enum
     */
    @Override
    public int getItemViewType(int position) {
        // Only OVERALL maps to the header; any unlisted content type falls back to the default
        // view type, which fromInt turns into UNKNOWN.
        switch (progressList.get(position).getContentType()) {
            case OVERALL:
                return ViewType.HEADER.getValue();
            case GENERIC:
            case MAR:
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
                return ViewType.TO_DO_PROGRESS_CELL.getValue();
            default:
                return super.getItemViewType(position);
        }
    }
}
