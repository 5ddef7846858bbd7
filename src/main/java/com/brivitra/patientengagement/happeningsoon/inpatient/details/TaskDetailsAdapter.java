/*
 * Lays out the details of one inpatient task as a short list of optional rows. Until setTask
 * supplies the task, the list holds only the event header. Afterwards it holds a frequency row, a
 * comments row and a status row, each only when the task has that data, in that fixed order.
 * getItemCount and getItemViewType apply the same three checks in the same order, and
 * onCreateViewHolder maps the resulting view types to layouts. Binding goes by holder type, so a
 * holder matching several checks receives each binding.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.OrderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.EventDetailsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InpatientTaskViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskDescriptionViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

class TaskDetailsAdapter extends RecyclerView.Adapter {

    private InpatientEvent mEvent;
    /**
     * Null until setTask; it decides both the row count and each row's type.
     */
    private InpatientTask mTask;
    private ProviderCallback mListener;
    private EncounterContext mEncounterContext;
    private Context mContext;

    TaskDetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, ProviderCallback listener) {
        mEncounterContext = encounterContext;
        mContext = context;
        mEvent = event;
        mListener = listener;
    }

    /**
     * Refreshes the whole list, since the set of rows depends on which task fields are present.
     */
    void setTask(InpatientTask task) {
        mTask = task;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // View types: 0 event header, 1 comments, 2 status, 3 frequency. getItemViewType must
        // return the same numbers.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.event_details_task_description, parent, false);
            return new TaskDescriptionViewHolder(view);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.event_details_task_status, parent, false);
            return new InpatientTaskViewHolder(view);
        } else if (viewType == 3) {
            view = inflater.inflate(R.layout.event_details_task_frequency, parent, false);
            return new EventDetailsViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof EventDetailsHeaderViewHolder) {
            EventDetailsHeaderViewHolder headerHolder = (EventDetailsHeaderViewHolder)holder;
            headerHolder.bind(mEvent);
        }

        // Any holder implementing OrderCallback gets the task, independently of the checks below.
        if (holder instanceof OrderCallback) {
            ((OrderCallback)holder).bindTask(mTask, mEncounterContext);
        }

        if (holder instanceof EventDetailsViewHolder) {
            // The theme stays null without an organization context or organization.
            IPETheme theme = null;
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
            }
            ((EventDetailsViewHolder)holder).bindEvent(mEvent, mTask,theme);
        }

        if (holder instanceof InpatientTaskViewHolder) {
            ((InpatientTaskViewHolder)holder).bind(mTask, mEncounterContext, mListener);
        }
    }

    @Override
    public int getItemCount() {
        if (mTask == null) {
            // only the event header until the task is loaded
            return 1;
        }
        // Once the task exists, the event header is no longer counted. For example, empty
        // frequency text, non-empty comments and a complete task give 2 rows.
        int count = 0;
        if (!StringUtils.isNullOrEmpty(mTask.getFrequencyText(mContext))) {
            count++;
        }

        if (!StringUtils.isNullOrEmpty(mTask.getComments())) {
            count++;
        }

        // A completed task always gets a status row, and an incomplete one only when it has a
        // status, so there is at most one status row.
        if (mTask.getIsComplete()) {
            count++;
        } else if (mTask.getStatus() != null) {
            count++;
        }

        return count;

    }

    @Override
    public int getItemViewType(int position) {
        if (mTask == null) {
            // the event header
            return 0;
        }

        // basePosition is the position of the next present row; each present field claims it and
        // then advances it. With the example above, position 0 is comments (type 1) and position 1
        // is status (type 2).
        int basePosition = 0;

        if (!StringUtils.isNullOrEmpty(mTask.getFrequencyText(mContext))) {
            if (position == basePosition) {
                return 3;
            }
            basePosition++;
        }

        if (!StringUtils.isNullOrEmpty(mTask.getComments())) {
            if (position == basePosition) {
                return 1;
            }
            basePosition++;
        }

        if (mTask.getIsComplete()) {
            if (position == basePosition) {
                return 2;
            }
        } else if (mTask.getStatus() != null) {
            if (position == basePosition) {
                return 2;
            }
        }
        // Returned for positions with no row; onCreateViewHolder rejects it.
        return -1;
    }

}
