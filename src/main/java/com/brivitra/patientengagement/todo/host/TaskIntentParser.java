package com.brivitra.patientengagement.todo.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TodoEnums;

import java.util.List;

/**
 * Hosts the meds bucket task fragment and forwards its result to the to-do host fragment.
 */
public class TaskIntentParser extends Fragment implements MedsBucketTaskFragment.MedsBucketTaskHost {

    /**
     * Null until the first data change, so onStop forwards nothing if nothing changed.
     */
    private Intent resultIntent;
    private MedsBucketRetainedFragment retainedFragment;

    /**
     * All three values are read back from these argument keys, in setupFragments and
     * getPatientContext.
     */
    public static Fragment newInstance(PatientContext patientContext, MedsBucketTask task, boolean showFuture) {
        Fragment fragment = new TaskIntentParser();
        Bundle args = new Bundle();

        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data", task);
        args.putBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture", showFuture);

        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext(){
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    /**
     * Reads the task back from an intent built by onDataChanged, which uses the same key; returns
     * null when the extra is absent.
     */
    public static MedsBucketTask getTaskFromIntent(Intent intent){
        if(intent.hasExtra("ToDo.tasks.MedsBucketTaskHostFragment.data")){
            return intent.getParcelableExtra("ToDo.tasks.MedsBucketTaskHostFragment.data");
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists; pending transactions are executed there, so both children
        // are attached by the time views are created.
        setupFragments();

        // Needed so onPrepareOptionsMenu is called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_medsbuckettaskhostfragment, container, false);
        View root = view.findViewById(R.id.wp_root);

        // The theme background applies only when the context, organization and theme are all
        // present; otherwise the layout's own color stays.
        if(getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null){
            root.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.wp_todo_medscoach_title);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Nothing is forwarded when resultIntent was never set.
        if(resultIntent != null) {
            Fragment parent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");

            if (parent != null && parent instanceof TaskHostListener) {
                ((TaskHostListener) parent).onTaskHostResult(TodoEnums.TaskHostType.MEDS_BUCKET_TASK_HOST, TodoEnums.ResultCode.OK, resultIntent);
            }
        }
    }

    private void setupFragments(){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // After a recreation the retained child is found here with its loaded task, so loadTask is
        // not run again and the task from arguments does not replace it.
        retainedFragment = (MedsBucketRetainedFragment) fm.findFragmentByTag(".todo.MedsBucketRetainedFragment");

        if(retainedFragment == null) {
            retainedFragment = MedsBucketRetainedFragment.newInstance(getPatientContext());

            // initial population
            if (getArguments() != null) {
                MedsBucketTask task = getArguments().getParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data");
                retainedFragment.loadTask(task, getContext());
            }
        }

        boolean showFuture = getArguments() != null && getArguments().getBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture");

        // With no task loaded, the activity, which must implement IComponentHost, is told of an
        // error and finished.
        if(retainedFragment.getTask() == null){
            ((IComponentHost) getActivity()).handleWebServiceError((WebServiceFailedException)null);
            getActivity().finish();
        }

        // Reuses the bucket fragment by tag, so a restored instance is not added twice.
        MedsBucketTaskFragment bucket = (MedsBucketTaskFragment) fm.findFragmentByTag(MedsBucketTaskFragment.getFragmentTag());

        if (null == bucket) {
            bucket = MedsBucketTaskFragment.newInstance(getPatientContext(), showFuture);
        }
        if (!bucket.isAdded()) {
            transaction.add(R.id.wp_todo_medbucket_details_fragment, bucket, MedsBucketTaskFragment.getFragmentTag());
        }
        // Added without a container because the retained fragment has no view.
        if(!retainedFragment.isAdded()){
            transaction.add(retainedFragment, ".todo.MedsBucketRetainedFragment");
        }

        // commit only when something was added
        if(!transaction.isEmpty()){
            // Executing at once makes the children available right after setupFragments returns.
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears every item from the menu.
        menu.clear();
    }

    /**
     * Fills the field by tag only when it is still null.
     */
    private void ensureRetainedFragment(){
        if(this.retainedFragment == null){
            this.retainedFragment = (MedsBucketRetainedFragment) getFragmentManager().findFragmentByTag(".todo.MedsBucketRetainedFragment");
        }
    }

    /**
     * Returns null when no retained fragment is found.
     */
    @Override
    public MedsBucketTask getTask() {
        ensureRetainedFragment();
        return this.retainedFragment == null ? null : this.retainedFragment.getTask();
    }

    @Override
    public HeaderItem getFooter() {
        ensureRetainedFragment();
        return this.retainedFragment == null ? null : this.retainedFragment.getFooter();
    }

    /**
     * Each change replaces the intent, so the one sent in onStop holds the latest task.
     */
    @Override
    public void onDataChanged() {
        // store the modified task as the result data
        resultIntent = new Intent();
        resultIntent.putExtra("ToDo.tasks.MedsBucketTaskHostFragment.data", getTask());
    }

    @Override
    public void onTasksViewed(List<TaskInstance> instances) {
        this.retainedFragment.markViewed(instances);
    }
}
