/*
 * Backs the patient-created task list in a RecyclerView: it inflates one row layout per holder,
 * binds each row from the current task list and passes row edit and delete taps on to a
 * TaskActionListener. The list is held as a plain reference that setTasks replaces and removeTask
 * changes in place. Every row event carries an adapter position, so the listener reads the task
 * back through getTask.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

public class PatientCreatedTaskAdapter extends RecyclerView.Adapter implements TaskViewHolder.TaskViewHolderListener {
    private final TaskActionListener listener;
    private List<PatientCreatedTask> tasks;

    PatientCreatedTaskAdapter(TaskActionListener listener) {
        this.listener = listener;
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wp_pct_cell, parent, false);

        return new TaskViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position check stops a bind from failing when the list is still null or has just
        // shrunk; in that case the holder keeps whatever it showed before.
        if (tasks != null && position >= 0 && position < tasks.size()) {
            ((TaskViewHolder) holder).bind(tasks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return (tasks != null) ? tasks.size() : 0;
    }

    /**
     * Null means no list has arrived yet, which is not the same as an empty list. The fragment
     * uses this to choose between its loading view and its content view.
     */
    public boolean hasTasks() {
        return tasks != null;
    }

    public void setTasks(List<PatientCreatedTask> tasks) {
        // The list itself is stored, not a copy, so a later removeTask changes the caller's list
        // as well.
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    public PatientCreatedTask getTask(int position) {
        if (position >= 0 && position < tasks.size()) {
            return tasks.get(position);
        }

        return null;
    }

    /**
     * The position must be valid, since remove is called without a range check. Calling
     * notifyItemRemoved instead of a full refresh lets the row animate out.
     */
    public void removeTask(int position) {
        tasks.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onEdit(int position) {
        if (listener != null) {
            listener.onTaskEdit(position);
        }
    }

    @Override
    public void onDelete(int position) {
        if (listener != null) {
            listener.onTaskDelete(position);
        }
    }

    interface TaskActionListener {
        void onTaskEdit(int position);
        void onTaskDelete(int position);
    }
}
