package com.brivitra.patientengagement.todo.changes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.ToDoHostFragment;
import com.brivitra.patientengagement.todo.models.EscalationProvider;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskChangeAction;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows details about a single to-do change.
 */
public class ToDoChangeDetailFragment extends Fragment {
    /**
     * Creates a new instance of the detail UI
     *
     * @param context The context of the patient this fragment contains changes for.
     * @param change  The change to be displayed in the detail UI
     */
    public static ToDoChangeDetailFragment newInstance(PatientContext context, ToDoChange change, boolean viewedByUser) {
        // The three keys written here must match the ones read in onCreateView and
        // getPatientContext; a mismatch yields null or false without any error.
        ToDoChangeDetailFragment fragment = new ToDoChangeDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoChangeDetailFragment.toDoChange", change);
        args.putParcelable("ToDo_PatientContext", context);
        args.putBoolean("ToDoChangeDetailFragment.viewedByUser", viewedByUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or no patient context key, and the compose-message
     * click passes that result on unchanged.
     */
    private PatientContext getPatientContext() {
        PatientContext context = null;
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            context = getArguments().getParcelable("ToDo_PatientContext");
        }
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_changes_detail_fragment, container, false);
        ToDoChange change = null;
        boolean alreadyViewedByUser = false;
        if (getArguments() != null) {
            change = getArguments().getParcelable("ToDoChangeDetailFragment.toDoChange");
            alreadyViewedByUser = getArguments().getBoolean("ToDoChangeDetailFragment.viewedByUser");
        }
        // Without a change there is nothing to show, so the fragment supplies no view at all.
        if (change == null) {
            return null;
        }

        // Brand coloring of the two headers is skipped unless an organization context, its
        // organization and that organization's theme are all available.
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            int brandColor = org.getTheme().getBrandColor();

            ((TextView)view.findViewById(R.id.wp_todo_change_why_change)).setTextColor(brandColor);
            ((TextView)view.findViewById(R.id.wp_todo_change_next_steps)).setTextColor(brandColor);
        }

        TextView changeReason = (TextView) view.findViewById(R.id.wp_todo_change_detail_why_the_change_details);
        changeReason.setText(change.getChangeReasonsText());

        // Messages are added before tasks, and each helper scans the full action list for its own
        // action type.
        addMessageSentChanges(view, change);
        addTaskChanges(view, change);

        // The flag comes only from the arguments, so every view creation with it set to false
        // repeats the saveChange call.
        if (!alreadyViewedByUser) {
            Fragment targetFragment = null;
            // Look up the host fragment by its tag
            if (getParentFragment() != null && getParentFragment().getFragmentManager() != null) {
                // The host is searched in the parent's fragment manager, so this works only when
                // the fragment is nested; with no parent, targetFragment stays null and nothing is
                // saved.
                targetFragment = getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            }

            // A fragment of any other type under that tag is ignored.
            if (targetFragment != null && targetFragment instanceof ToDoHostFragment) {
                ToDoHostFragment parentToDoFragment = (ToDoHostFragment) targetFragment;
                parentToDoFragment.saveChange(change);
            }
        }

        return view;
    }

    private void addMessageSentChanges(View view, ToDoChange change) {
        // Only MessageSentChangeAction entries are kept, in their original order, and each one
        // becomes its own row.
        List<MessageSentChangeAction> changeActions = new ArrayList<>();
        for (TaskChangeAction action : change.getActions()) {
            if (action instanceof MessageSentChangeAction) {
                changeActions.add((MessageSentChangeAction)action);
            }
        }

        LinearLayout messageContainer = (LinearLayout) view.findViewById(R.id.wp_todo_change_detail_message_sent_container);
        for (final MessageSentChangeAction action : changeActions) {
            // Each row is inflated without a parent and added to the message container at the end
            // of its loop pass.
            LinearLayout messageContainerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R
                    .layout.wp_todo_changes_details_message_action, null);
            TextView recipientTextView = (TextView) messageContainerLayout.findViewById(R.id
                    .wp_todo_change_detail_message_sent);
            final boolean sentToSpecificProvider = action.isMessageSent();
            if (sentToSpecificProvider) {
                // An empty name falls back to a default recipient message, which is shown in the
                // recipient line instead.
                String providerName = action.getEscalationProvider().getName().toString();
                if (StringUtils.isNullOrEmpty(providerName)) {
                    providerName = getContext().getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_message);
                }
                recipientTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_recipient, providerName));

                final EscalationProvider escalationProvider = action.getEscalationProvider();

                // The provider card comes from a component API looked up in the registry and is
                // placed in the recipient frame of this row.
                IMyChartRefComponentAPI refComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                View refView = refComponentAPI.getRefView(getContext(), escalationProvider.getObjectId(), escalationProvider
                        .getName(), escalationProvider.getPhotoUrl(),
                        escalationProvider.getExtraText(), escalationProvider.getOocEndDate(),
                        escalationProvider.canMessage(), false, escalationProvider.hasPhotoOnBlob(),
                        escalationProvider.isPcp(), escalationProvider.getPcpType(), escalationProvider
                                .hasPrimaryOrgFlag(),
                        escalationProvider.getName().toString(), escalationProvider
                                .getSpecialtyName().toString());
                FrameLayout refLayout = (FrameLayout) messageContainerLayout.findViewById(R.id
                        .wp_todo_change_detail_message_sent_recipient_frame);
                refLayout.addView(refView);

                TextView message = (TextView) messageContainerLayout.findViewById(R.id.wp_todo_message_button);
                // The message button appears only when the provider accepts messages and lacks the
                // primary organization flag; otherwise it is hidden.
                if (escalationProvider.canMessage() && !escalationProvider.hasPrimaryOrgFlag()) {
                    message.setVisibility(View.VISIBLE);
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The message component is looked up at click time; if it is not
                            // registered or returns no intent, the click does nothing.
                            IMessageComponentAPI messageComponentAPI = ComponentAPIProvider
                                    .getInstance().getComponentAPI(ComponentAPIKey.Message, IMessageComponentAPI.class);
                            if (messageComponentAPI != null) {
                                // The patient context is read from the arguments at click time and
                                // may be null.
                                Intent intent = messageComponentAPI.getComposeMessageIntent(getPatientContext(), getContext
                                        (), escalationProvider.getObjectId(), escalationProvider.getName(),
                                        escalationProvider.getPhotoUrl(), escalationProvider.getExtraText(),
                                        escalationProvider.getOocEndDate(), escalationProvider.canMessage(), false,
                                        escalationProvider.hasPhotoOnBlob(), escalationProvider.isPcp(),
                                        escalationProvider.getPcpType(), escalationProvider.hasPrimaryOrgFlag(),
                                        escalationProvider.getName().toString(), escalationProvider
                                                .getSpecialtyName().toString());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                } else {
                    message.setVisibility(View.GONE);
                }
            }
            else {
                // For a message not sent to a specific provider, the recipient area is hidden and
                // generic clinic text replaces the name.
                messageContainerLayout.findViewById(R.id.wp_todo_change_detail_message_sent_recipient).setVisibility(View.GONE);
                recipientTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_clinic));
            }
            messageContainer.addView(messageContainerLayout);
        }
    }

    private void addTaskChanges(View view, ToDoChange change) {
        // Tasks from every TasksAddedChangeAction are merged in action order, and actions with a
        // null list are skipped.
        List<Task> tasksAdded = new ArrayList<>();
        for (TaskChangeAction action : change.getActions()) {
            if (action instanceof TasksAddedChangeAction) {
                List<Task> list = ((TasksAddedChangeAction) action).getAddedTasks();
                if (list != null) {
                    tasksAdded.addAll(list);
                }
            }
        }

        LinearLayout taskContainer = (LinearLayout) view.findViewById(R.id.wp_todo_change_detail_task_container);
        // With no added tasks, both the tasks heading and its container are hidden.
        if (tasksAdded.size() == 0) {
            view.findViewById(R.id.wp_todo_change_detail_tasks).setVisibility(View.GONE);
            taskContainer.setVisibility(View.GONE);
        }
        else {
            for (Task task : tasksAdded) {
                // Each task gets its own TaskChangeActionItem, created with the container's
                // context and bound before its view is appended.
                ChangeActionItem<Task> changeItem = new TaskChangeActionItem(taskContainer.getContext());
                changeItem.bind(task);
                taskContainer.addView(changeItem.getView());
            }
        }
    }
}
