package com.brivitra.patientengagement.todo.component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.ToDoHostFragment;
import com.brivitra.patientengagement.todo.host.ToDoHostFragment.Tab;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;

/**
 * The {@link Fragment} used to present the To Do component.
 */

public class ToDoComponentHostFragment extends Fragment {

    /**
     * create a new instance of the To Do Component Host Fragment
     * @param patientContext the patient information we're going to use to present the Component
     * @param showToDoChange -- true if the to do changes statement is to be shown and false if it's not to be shown
     * @return the created fragment with patient information inside of it
     */
    public static Fragment newInstance(PatientContext patientContext, boolean showToDoChange) {
        // Empty strings mean no task to focus on; the overdue flag stays off so the changes tab
        // wins.
        return createFragment(patientContext, showToDoChange, "", "", false);
    }

    /**
     * create a new instance of the To Do Component Host Fragment
     * @param patientContext the patient information that will be used to present the Component
     * @param taskId the task id for what To Do portion to focus on
     * @param taskInstant the instant of the To-Do item
     * @return the created fragment with the patient information inside of it
     */
    public static Fragment newInstance(PatientContext patientContext, String taskId, String taskInstant) {
        // Opens on the given task; neither the changes tab nor the overdue list is used.
        return createFragment(patientContext, false, taskId, taskInstant, false);
    }

    /**
     * Creates a new instance of the To Do component Host Fragment
     *
     * @param patientContext the patient information that will be used to present the Component
     * @return the created fragment with the patient information inside of it
     */
    public static Fragment newInstance(PatientContext patientContext) {
        // The plain entry point opens the overdue items by default.
        return createFragment(patientContext, false, "", "", true);
    }

    /**
     * Creates a new instance of the To-Do component Host Fragment
     * @param patientContext The patient information that will be used to present the component
     * @param shouldDisplayToDoChanges A boolean value that holds whether we should show the To Do changes statement or not
     * @param taskId The id of the To Do item that we're focusing on
     * @param taskInstant The instant of the To Do item who's information we're focusing on
     * @param navigateToOverdue Whether the overdue To Do items should be opened
     * @return a Fragment with these values stored in its arguments
     */
    private static Fragment createFragment(PatientContext patientContext, boolean shouldDisplayToDoChanges, String taskId, String taskInstant, boolean navigateToOverdue) {
        // Values go into the arguments bundle, not fields, so they survive the fragment being
        // recreated by the system.
        Fragment componentFragment = new ToDoComponentHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        bundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange", shouldDisplayToDoChanges);
        bundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID", taskId);
        bundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant", taskInstant);
        bundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue", navigateToOverdue);
        componentFragment.setArguments(bundle);
        return componentFragment;
    }

    /**
     * Returns null when arguments or the context key are missing; callers must check before use.
     */
    private PatientContext getPatientContext() {
        return getArguments() != null && getArguments().containsKey("ToDo_PatientContext") ? (PatientContext) getArguments().getParcelable("ToDo_PatientContext") : null;
    }

    /**
     * Runs the code that should run when the activity referenced from the fragment is created
     * @param savedInstanceState the last state that this activity had before it was destroyed
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These defaults apply when a key is absent, matching what the plain newInstance would
        // store.
        boolean shouldDisplayToDoChanges = false;
        String taskID = "";
        String taskInstant = "";
        boolean shouldNavigateToOverdue = false;
        if (getArguments() != null) {
            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.showToDoChange")) {
                shouldDisplayToDoChanges = getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange");
            }

            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID")) {
                taskID = getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID");
            }

            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant")) {
                taskInstant = getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant");
            }

            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue")) {
                shouldNavigateToOverdue = getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue");
            }

        }
        // show the To Do host fragment, opened on the changes tab, the overdue items or the requested task
        if (getFragmentManager() != null) {
            // Looking up by tag reuses a host fragment already attached, for example after a
            // configuration change, instead of stacking a second one.
            Fragment fragment = (ToDoHostFragment) getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (fragment == null) {
                // The changes tab takes priority over the overdue list, which takes priority over
                // a requested task.
                if (shouldDisplayToDoChanges) {
                    fragment = ToDoHostFragment.newInstance(getPatientContext(), Tab.TODO_CHANGES_ACTIVITY);
                } else if (shouldNavigateToOverdue) {
                    fragment = ToDoHostFragment.newInstance(getPatientContext());
                } else {
                    fragment = ToDoHostFragment.newInstance(getPatientContext(), Tab.TODO_ACTIVITY, taskID, taskInstant, false);
                }
            }

            // Adding an already added fragment would fail, so it is only added when new or
            // detached.
            if (!fragment.isAdded()) {
                getFragmentManager().beginTransaction()
                        .add(R.id.wp_component_frame, fragment, "ToDo.tasks.ToDoHostFragment")
                        .commit();
            }
        }
        // The theme is applied only when the organization is known; otherwise the current style is
        // kept.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            TimeOfDayStyle.setTheme(getPatientContext().getOrganization().getTheme(), getContext());
        }

    }


}
