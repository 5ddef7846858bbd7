/*
 * Holds one task row and fills its title, due time, repetition text, next due date and description
 * from a PatientCreatedTask. Clicks on the delete button go to the listener's onDelete. Clicks on
 * the edit button or the row itself go to onEdit, and each call carries the holder's current
 * adapter position.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.util.TodoHelper;

public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    interface TaskViewHolderListener {
        void onEdit(int position);
        void onDelete(int position);
    }

    private final TextView titleView;
    private final TextView timeView;
    private final TextView repetitionView;
    private final TextView dateView;
    private final TextView descriptionView;

    private final TaskViewHolderListener listener;
    /**
     * The id of the row's root view, so a tap on the row itself can be told apart from the two
     * button taps in onClick.
     */
    private final int viewId;

    TaskViewHolder(View itemView, TaskViewHolderListener listener) {
        super(itemView);

        this.listener = listener;

        viewId = itemView.getId();
        titleView = itemView.findViewById(R.id.pctTitle);
        timeView = itemView.findViewById(R.id.pctTime);
        repetitionView = itemView.findViewById(R.id.pctRepetition);
        dateView = itemView.findViewById(R.id.pctDate);
        descriptionView = itemView.findViewById(R.id.pctDescription);

        ImageView editButton = itemView.findViewById(R.id.pctEdit);
        ImageView deleteButton = itemView.findViewById(R.id.pctDelete);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The row, edit and delete views all share this holder as their click listener, and
        // onClick tells them apart by view id.
        itemView.setOnClickListener(this);
    }

    public void bind(PatientCreatedTask task) {
        titleView.setText(task.getTitle());

        // Without frequency info the time and repetition views are cleared, because holders are
        // recycled.
        if (task.getFrequencyInfo() != null) {
            timeView.setText(DateUtil.formatDate(TodoHelper.secondsToTime(task.getFrequencyInfo().getDueTimeInSeconds()),
                                                                 DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));

            // A single-occurrence task shows no repetition text, because there is nothing to
            // repeat.
            if (task.isSingleOccurrence()) {
                repetitionView.setText("");
            } else {
                repetitionView.setText(TodoHelper.getRecurrenceDescription(itemView.getContext(), task));
            }
        } else {
            timeView.setText("");
            repetitionView.setText("");
        }

        if (task.getNextDueInstance() != null) {
            dateView.setText(itemView.getContext().getString(R.string.wp_todo_patientcreatedtask_nextduedate,
                             DateUtil.formatDate(task.getNextDueInstance(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        } else {
            // With no next due instance, the row shows the done text instead of a date.
            dateView.setText(R.string.wp_todo_patientcreatedtask_done);
        }

        descriptionView.setText(task.getDescription());
    }

    @Override
    public void onClick(View view) {
        // The position is read at click time, so it reflects rows moved or removed since the bind.
        // It can be -1 while a layout is pending, and the adapter's getTask then returns null.
        if (view.getId() == R.id.pctDelete) {
            if (listener != null) {
                listener.onDelete(getAdapterPosition());
            }
        } else if (view.getId() == R.id.pctEdit || view.getId() == viewId) {
            if (listener != null) {
                listener.onEdit(getAdapterPosition());
            }
        }
    }
}
