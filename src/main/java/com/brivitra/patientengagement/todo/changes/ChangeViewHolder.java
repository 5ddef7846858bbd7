/*
 * Renders one to-do change row. It rebuilds a container of sub-views from the change's actions and
 * shows an unread marker tinted with the organization theme. All task-added actions are grouped
 * into a single item placed first. Each message-sent action then gets its own item after it.
 * Clicks are attached to the container, not to the whole row view.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;

import java.util.List;

public class ChangeViewHolder extends BaseViewHolder<ToDoChange> {
    private LinearLayout container;
    private View unreadView;
    private PatientContext patientContext;

    @Override
    public void bind(ToDoChange item) {
        bindChange(item);
    }

    public ChangeViewHolder(View view, PatientContext context) {
        super(view);
        container = (LinearLayout) view.findViewById(R.id.wp_todo_change_container);
        unreadView = view.findViewById(R.id.wp_unread_view);
        patientContext = context;
    }

    public void bindChange(ToDoChange change) {
        // Holders are recycled, so views left over from the previously bound change must be
        // cleared first; otherwise each bind would add more items to the same row.
        container.removeAllViews();

        List<TasksAddedChangeAction> taskActions = change.getActionsOfType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messageActions = change.getActionsOfType(MessageSentChangeAction.class);

        if (taskActions.size() > 0) {
            TasksAddedChangeActionItem item = new TasksAddedChangeActionItem(container.getContext());
            item.bind(taskActions);
            container.addView(item.getView());
        }

        for (MessageSentChangeAction msg : messageActions) {
            MessageSentChangeActionItem item = new MessageSentChangeActionItem(container.getContext());
            item.bind(msg);
            container.addView(item.getView());
        }

        // Each link of the chain is checked because the patient context, organization or theme may
        // be absent; in that case the marker keeps the background from its layout.
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            unreadView.setBackgroundColor(patientContext.getOrganization().getTheme().getHighlightColor());
        }

        // INVISIBLE rather than GONE keeps the marker's space in the layout, so read and unread
        // rows line up the same way.
        unreadView.setVisibility(change.isViewedByUser() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        container.setOnClickListener(clickListener);
    }
}
