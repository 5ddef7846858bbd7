/*
 * Shows a task's comments as the label of a task description row, filled through the OrderCallback
 * bindTask method.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.OrderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;

public class TaskDescriptionViewHolder extends RecyclerView.ViewHolder implements OrderCallback {
    private View itemView;
    private TextView labelView;

    public TaskDescriptionViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bindViews();
    }

    private void bindViews() {
        labelView = itemView.findViewById(R.id.event_details_task_label);
    }

    @Override
    public void bindTask(InpatientTask task, EncounterContext encounterContext) {
        // The task must be non-null; only its comments text is shown, and a null comment shows an
        // empty label.
        labelView.setText(task.getComments());
    }
}
