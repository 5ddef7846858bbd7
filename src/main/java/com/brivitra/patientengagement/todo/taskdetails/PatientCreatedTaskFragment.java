/*
 * Shows the patient's own to-do tasks and handles creating, editing and deleting them. onCreate
 * starts a load through PatientCreatedTaskViewModel and observes its LiveData, and each result
 * fills PatientCreatedTaskAdapter and switches between the loading, empty and list views. Create
 * and edit both open TaskDetailsFragment through the host, with this fragment as its target, and
 * the editor reports back through onTaskHostResult, which triggers a reload. A delete first asks
 * for confirmation, then removes the row at once and calls the service, and it reloads if the call
 * fails. On stop, the fragment tells its own target fragment whether anything changed.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.host.TaskHostListener;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TodoEnums;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;

import java.lang.ref.WeakReference;

/**
 * Represents a list of patient-created to-do tasks with the ability to create and edit new tasks.
 */
public class PatientCreatedTaskFragment extends Fragment implements View.OnClickListener, Observer<PatientCreatedTaskViewModel.TaskListResult>, PatientCreatedTaskAdapter.TaskActionListener, TaskHostListener {

    /**
     * Held weakly so the fragment does not keep its activity alive. It is set in onAttach, which
     * fails there if the activity is not an IComponentHost.
     */
    private WeakReference<IComponentHost> hostReference;
    private PatientCreatedTaskAdapter taskAdapter;
    private PatientCreatedTaskViewModel viewModel;
    /**
     * Set by a delete or by an OK result from the editor. onStop uses it to choose between
     * reporting OK and CANCEL.
     */
    private boolean taskChanged;
    /**
     * True only between onCreateView and onDestroyView. showLoading and showContent check it
     * because the view fields are stale or null outside that window, and load results can arrive
     * at any time.
     */
    private boolean viewCreated;

    private View taskContainer;
    private View loadingView;
    private View createButton;
    private TextView emptyView;


    @Override
    public void onChanged(PatientCreatedTaskViewModel.TaskListResult result) {
        onTaskListLoaded(result);
    }

    public static PatientCreatedTaskFragment newInstance(PatientContext patientContext) {
        PatientCreatedTaskFragment fragment = new PatientCreatedTaskFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }

        hostReference = new WeakReference<>((IComponentHost)context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(PatientCreatedTaskViewModel.class);

        // Every later loadTasks call reuses the same LiveData, so this single observer also
        // receives the results of later reloads. Without patient context nothing loads, and the
        // loading view stays up.
        if (getPatientContext() != null) {
            // start loading the task list
            viewModel.loadTasks(getPatientContext()).observe(this, this);
        }

        // Created once per fragment instance, not per view, so the loaded list survives when the
        // view is destroyed and rebuilt.
        taskAdapter = new PatientCreatedTaskAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_pct_fragment, container, false);

        taskContainer = rootView.findViewById(R.id.wp_pct_recycler_view_container);
        RecyclerView recyclerView = rootView.findViewById(R.id.wp_pct_recycler_view);
        createButton = rootView.findViewById(R.id.wp_pct_create_button);
        loadingView = rootView.findViewById(R.id.wp_pct_loadingView);
        emptyView = rootView.findViewById(R.id.wp_pct_emptyView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(taskAdapter);
        viewCreated = true;

        // Each link in the organization chain is checked before the theme colors are applied. If
        // any link is missing, the layout's own colors stay.
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBackgroundColor());
            emptyView.setTextColor(organization.getTheme().getTextColor());
        }

        // When the view is rebuilt, for example on returning from the editor, a list the adapter
        // already holds is shown at once instead of the spinner.
        if (taskAdapter.hasTasks()) {
            showContent();
        } else {
            showLoading();
        }

        createButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
            // Undoes the NO_HIDE_DESCENDANTS set in openTaskEditor, so this list becomes reachable
            // to accessibility services again once it is back on screen.
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Report the result that was achieved to the target fragment

        Fragment targetFragment = getTargetFragment();
        // The result is sent on every stop, not only on the final close. It is OK if any task was
        // deleted or saved during this session, and CANCEL otherwise.
        if (targetFragment != null && targetFragment instanceof TaskHostListener) {
            if (taskChanged) {
                ((TaskHostListener) targetFragment).onTaskHostResult(TodoEnums.TaskHostType.PATIENT_CREATED_TASK, TodoEnums.ResultCode.OK, null);
            } else {
                ((TaskHostListener) targetFragment).onTaskHostResult(TodoEnums.TaskHostType.PATIENT_CREATED_TASK, TodoEnums.ResultCode.CANCEL, null);
            }
        }
    }

    private void showLoading() {
        if (!viewCreated) {
            return;
        }

        taskContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
    }

    private void showContent() {
        if (!viewCreated) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);
        // An empty list is a valid result. It shows the empty text instead of the list, and the
        // create button stays visible.
        if (taskAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            taskContainer.setVisibility(View.GONE);
        } else {
            taskContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Callback invoked from the viewmodel when tasks have loaded
     * @param result Result that contains the loaded task list (or errored)
     */
    public void onTaskListLoaded(PatientCreatedTaskViewModel.TaskListResult result) {
        if (result != null) {
            if (result.isError()) {
                if (getActivity() != null) {
                    ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }

                // A failed load leaves the screen by popping the back stack, after a toast if the
                // fragment is still attached.
                getFragmentManager().popBackStack();
            } else {
                taskAdapter.setTasks(result.getTasks());
                showContent();
            }
        }
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            // The key matches the one written in newInstance; any other argument bundle yields
            // null.
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wp_pct_create_button) {
            // create a new single-occurrence task with a default frequency
            PatientCreatedTask task = new PatientCreatedTask(new FrequencyInfo());
            // A new task starts with a default FrequencyInfo and one occurrence, which is the
            // editor's starting point.
            task.setOccurrences(1);
            openTaskEditor(task);
        }
    }

    private void openTaskEditor(PatientCreatedTask task) {
        // Hides this list from accessibility services while the editor sits on top of it; onResume
        // restores it.
        getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        Fragment fragment = TaskDetailsFragment.newInstance(getPatientContext(), task);
        // Setting this fragment as the target is how the editor's onTaskHostResult reaches
        // onTaskHostResult here.
        fragment.setTargetFragment(this, 0);

        if (hostReference != null && hostReference.get() != null) {
            hostReference.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Callback from adapter when selecting an existing task for editing
     * @param position Position of task in list
     */
    @Override
    public void onTaskEdit(int position) {
        PatientCreatedTask task = taskAdapter.getTask(position);
        // A null task means the position was invalid, for example a holder that had no adapter
        // position yet, so the tap is ignored. The editor gets a deep copy so its changes do not
        // touch the listed task; the list is reloaded after an OK result instead.
        if (task != null) {
            // open the editor with a copy of the selected task
            openTaskEditor(task.deepCopy());
        }
    }

    /**
     * Callback from adapter when selecting an existing task for deletion
     * @param position Position of task in list
     */
    @Override
    public void onTaskDelete(final int position) {
        final PatientCreatedTask task = taskAdapter.getTask(position);
        // Both the position and the task are captured for the dialog, so the confirm button
        // deletes the row that was tapped.
        if (task != null && getPatientContext() != null) {
            // confirm deletion
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.wp_todo_patientcreatedtask_delete_title)
                    .setMessage(getContext().getString(R.string.wp_todo_patientcreatedtask_delete_body, task.getTitle()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.wp_todo_patientcreatedtask_delete_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteTask(position, task);
                            }
                        }
                    })
                    .setNegativeButton(R.string.wp_todo_patientcreatedtask_delete_cancel, null)
                    .show();
        }
    }

    /**
     * The row is removed and the screen updated before the server answers. Both a false success
     * flag and a transport error go to onDeleteFailed, which reloads the real list from the
     * server.
     */
    private void deleteTask(final int position, PatientCreatedTask task) {
        // optimistically remove the task
        taskAdapter.removeTask(position);
        taskChanged = true;
        showContent();

        // Send the delete to the server
        ToDoServiceProvider.getInstance().discontinuePatientCreatedTask(getPatientContext(), task)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        onDeleteResponse((SuccessResponse) result);
                    }

                    public void onDeleteResponse(SuccessResponse result) {
                        // Only the success flag is checked here. The success toast is skipped if
                        // the fragment has already been detached.
                        if (!result.isSuccess()) {
                            // handle failure
                            onDeleteFailed();
                        } else if (getActivity() != null) {
                            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        // handle failure
                        onDeleteFailed();
                    }
                }).execute();
    }

    /**
     * Callback from the task editor when it is closed.
     * @param hostType Type of host that returned the result
     * @param resultCode Result code indicating the action that was performed
     * @param data (optional) arguments that the task returned
     */
    @Override
    public void onTaskHostResult(TodoEnums.TaskHostType hostType, TodoEnums.ResultCode resultCode, Intent data) {

        // PatientCreatedTask has returned an OK result code which indicates the caller should
        // refresh
        if (hostType == TodoEnums.TaskHostType.PATIENT_CREATED_TASK && resultCode == TodoEnums.ResultCode.OK) {

            // Start refreshing the task list since it has likely changed
            showLoading();
            // The returned LiveData is ignored because it is the same instance already observed in
            // onCreate, so the fresh list arrives through onChanged.
            viewModel.loadTasks(getPatientContext());
            taskChanged = true;
        }
    }

    /**
     * Reloading replaces the optimistic removal with the list the server actually has, which
     * brings back a row that could not be deleted.
     */
    private void onDeleteFailed() {
        // handle failure
        // 1) alert the user
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_fail, Toast.LENGTH_LONG).show();
        }

        // 2) invalidate/re-refresh the to-do task list to show the
        // actual list
        viewModel.loadTasks(getPatientContext());
    }
}
