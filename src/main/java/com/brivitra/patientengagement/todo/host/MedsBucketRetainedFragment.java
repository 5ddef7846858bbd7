/*
 * Keeps the meds bucket task, its footer model and the set of task instances already reported as
 * viewed, in a view-less fragment that survives activity recreation. The host calls loadTask once
 * to store the task, fill the footer and stamp a footer date. Views then read the same task and
 * footer through getTask and getFooter. markViewed checks instances against the shared viewed set
 * and sends only newly seen ones to the to-do service, with the outcome ignored.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskViewRecord;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Headless retained fragment that keeps the meds bucket task and its footer model.
 */
public class MedsBucketRetainedFragment extends Fragment {

    /**
     * Null until loadTask runs, so getTask returns null before then.
     */
    private MedsBucketTask task;
    private HeaderItem footer;
    /**
     * Lives as long as the retained fragment, so instances seen before an activity recreation are
     * not sent again; membership uses TaskInstance equals and hashCode.
     */
    private HashSet<TaskInstance> viewedInstances = new HashSet<>();

    /**
     * The patient context travels in the arguments bundle, so it is restored along with the
     * fragment.
     */
    public static MedsBucketRetainedFragment newInstance(PatientContext patientContext) {
        MedsBucketRetainedFragment fragment = new MedsBucketRetainedFragment();
        Bundle args = new Bundle();

        args.putParcelable("ToDo_PatientContext", patientContext);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the key is absent; markViewed treats that as a
     * reason to send nothing.
     */
    private PatientContext getPatientContext(){
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps task, footer and the viewed set across configuration
        // changes instead of rebuilding them from arguments.
        setRetainInstance(true);
    }

    /**
     * The task must not be null, since its instance and group task lists are read right away;
     * context is needed for the footer warning string.
     */
    public void loadTask(MedsBucketTask task, Context context){
        this.task = task;

        getFooter().populate(getPatientContext(), null, null, null, null, this.task.getInstances(), this.task.getMedsGroupTasks(), null);

        // The footer date is the first instance's effective due time, or else the first group
        // task's scheduled date. With no instances and one group task at 8:00, the date is 8:00.
        // If both lists are empty, no footer date is set.
        if(this.task.getInstances().size() >= 1){
            Date footerDate = this.task.getInstances().get(0).getEffectiveDueTime();
            getFooter().setFooterDate(footerDate, DateSectionItem.create(footerDate, context.getString(R.string.wp_todo_medscoach_footer_warning)));
        }else if(this.task.getMedsGroupTasks().size() >= 1){
            Date footerDate = this.task.getMedsGroupTasks().get(0).getScheduledDate();
            getFooter().setFooterDate(footerDate, DateSectionItem.create(footerDate, context.getString(R.string.wp_todo_medscoach_footer_warning)));
        }

        // Runs after populate and the date step, whether or not a footer date was set.
        getFooter().setContext(context, getPatientContext());
    }

    /**
     * Lazily created, so this never returns null and loadTask and all readers share one
     * HeaderItem.
     */
    public HeaderItem getFooter(){
        if(this.footer == null){
            this.footer = new HeaderItem();
        }

        return this.footer;
    }

    public MedsBucketTask getTask(){
        return task;
    }

    public void markViewed(List<TaskInstance> instances){

        // With no patient, nothing is recorded, so the same instances can still be reported by a
        // later call.
        if(getPatientContext() == null || getPatientContext().getPatient() == null){
            return;
        }

        List<TaskViewRecord> viewedList = new ArrayList<>();

        for (TaskInstance instance:
                instances) {
            // An instance repeated in the list, or seen on an earlier call, is added only once.
            if(!viewedInstances.contains(instance)){
                viewedInstances.add(instance);
                viewedList.add(new TaskViewRecord(instance, TaskViewRecord.ViewAction.TASK_INSTANCE_VIEWED));
            }
        }

        // No request when every instance was already seen.
        if(viewedList.size() < 1){
            return;
        }

        // Instances were added to the set before this call, so a failed request is not retried for
        // them.
        ToDoServiceProvider.getInstance().logTaskInstances(getPatientContext(), viewedList)
                .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse result) {
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException typedException) {
                        // errors are ignored
                    }
                })
                .execute();
    }
}
