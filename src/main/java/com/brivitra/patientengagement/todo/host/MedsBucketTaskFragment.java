/*
 * Shows a meds bucket's title, date and task list, plus a "mark as taken" button, reading the task
 * and footer from its parent fragment through MedsBucketTaskHost. onAttach binds the host, then
 * onCreateView builds the header and the list. Changes in the list come back through
 * onDataChanged, which notifies the host and refreshes the button. Task instances on screen are
 * reported to the host as viewed whenever scrolling settles or the list turns visible.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.List;

public class MedsBucketTaskFragment extends Fragment implements ToDoListAdapter.DataChangedListener {

    /**
     * Set in onAttach; every read of the task and footer goes through it.
     */
    private MedsBucketTaskHost host;
    private RecyclerView recyclerView;
    private ToDoListAdapter adapter;
    private BottomButton markAllButton;

    /**
     * showFuture is read back from these arguments in setupRecyclerView and is false when there
     * are no arguments.
     */
    public static MedsBucketTaskFragment newInstance(PatientContext patientContext, boolean showFuture) {
        MedsBucketTaskFragment fragment = new MedsBucketTaskFragment();
        Bundle args = new Bundle();

        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture", showFuture);

        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext(){
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the parent fragment, not the activity; any other parent makes attach
        // throw.
        Fragment parent = getParentFragment();
        if (parent instanceof MedsBucketTaskHost) {
            this.host = (MedsBucketTaskHost) parent;
        } else {
            throw new ClassCastException(parent.toString()
                    + " must implement " + MedsBucketTaskHost.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wp_todo_medsbuckettask_fragment, container, false);

        // The background is tinted by time of day before the host check, so it applies even when
        // nothing else is bound.
        view.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));

        // Without a task or footer from the host, no view is returned and the header, list and
        // button are never set up.
        if(host == null || host.getTask() == null || host.getFooter() == null){
            return null;
        }

        bindHeader(view);

        setupRecyclerView(view);

        return view;
    }

    private void bindHeader(View root){
        TextView titleLabel = (TextView) root.findViewById(R.id.wp_meds_bucket_name);
        TextView subtitleLabel = (TextView) root.findViewById(R.id.wp_meds_bucket_date); //this only displays the date

        // The reminder group's name goes into the title string; the subtitle carries only the task
        // date in short month, date and year form.
        String bucketName = TodoHelper.getReminderGroupName(host.getTask().getNotificationGroup(), getContext());
        String title = getString(R.string.wp_todo_medscoach_medication_title, bucketName);
        String date = DateUtil.formatDate(host.getTask().getDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR);
        String subtitle = getString(R.string.wp_todo_medscoach_medication_subtitle_date, date);

        titleLabel.setText(title);
        subtitleLabel.setText(subtitle);

        titleLabel.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        subtitleLabel.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
    }

    private void setupRecyclerView(View root){
        recyclerView = (RecyclerView) root.findViewById(R.id.wp_meds_bucket_recyclerview);
        LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayout);

        boolean showFuture = (getArguments() != null) ? getArguments().getBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture") : false;

        // This fragment, the task's mandatory flag and showFuture go into the adapter, and the
        // host's footer becomes its model, so the list renders from the retained footer.
        adapter =
                new ToDoListAdapter(
                        null, this, getPatientContext()
                        , true, host.getTask().isMandatory(), showFuture
                        , false
                        , false);
        // Routes adapter changes to onDataChanged, which keeps the host's result and the button
        // label current.
        adapter.setDataChangedListener(this);
        adapter.setModel(this.host.getFooter());

        recyclerView.setAdapter(adapter);

        markAllButton = (BottomButton) root.findViewById(R.id.wp_meds_bucket_markallastaken_button);

        markAllButton.setOnClickListener(markAllClickListener);
        markAllButton.setRecyclerView(recyclerView);

        // mark the visible tasks as viewed once scrolling stops
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only the settled state reports, so items passed over during a fling are not
                // marked as viewed.
                if(newState != RecyclerView.SCROLL_STATE_IDLE){
                    return;
                }

                MedsBucketTaskFragment.this.markVisibleAsViewed(MedsBucketTaskFragment.this.recyclerView);
            }
        });

        // the tag holds the last seen visibility of the list
        recyclerView.setTag(View.INVISIBLE);
        // Layout passes happen often, so the tag holding the last seen visibility limits reporting
        // to the change into VISIBLE. With tag INVISIBLE and the list VISIBLE, items are marked
        // and the tag becomes VISIBLE, so the next pass marks nothing.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(MedsBucketTaskFragment.this.recyclerView.getVisibility() == View.VISIBLE && (int) MedsBucketTaskFragment.this.recyclerView.getTag() != View.VISIBLE){
                    MedsBucketTaskFragment.this.markVisibleAsViewed(MedsBucketTaskFragment.this.recyclerView);
                }

                MedsBucketTaskFragment.this.recyclerView.setTag(MedsBucketTaskFragment.this.recyclerView.getVisibility());
            }
        });

        // Made visible after the listener is set up, so the first layout pass counts as the change
        // to visible and the initial rows are reported.
        recyclerView.setVisibility(View.VISIBLE);

        // Sets the button's starting state before any data change arrives.
        updateMarkAllButton();
    }

    private View.OnClickListener markAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.completeMarTasks();
        }
    };

    @Override
    public void onDataChanged() {
        // we modified the model, reset the intent data and update the UI
        if(this.host.getTask() != null){
            // The host only records a result when it has a task.
            this.host.onDataChanged();
        }

        updateMarkAllButton();
    }

    private void updateMarkAllButton(){
        // Hidden by default; shown only when bulk actions are enabled for the patient and the task
        // is pending, not finished and has at least one required item incomplete.
        markAllButton.setVisibility(View.GONE);

        if(TodoHelper.isAssignedTasksActionEnabled(getPatientContext()) && this.host != null && this.host.getTask() != null
                && this.host.getTask().isPending() && !host.getTask().isFinished() && host.getTask().countRequiredIncomplete() > 0){

            // The label count comes from countIncomplete(true), not from the required count tested
            // above; with 3 such items the text is built with "3".
            int incompleteMedications = host.getTask().countIncomplete(true);
            markAllButton.setText(getString(R.string.wp_todo_medscoach_marknumtaken_button, String.valueOf(incompleteMedications)));

            markAllButton.setVisibility(View.VISIBLE);
        }
    }

    private void markVisibleAsViewed(RecyclerView recyclerView){
        List<TaskInstance> visible = TodoHelper.getVisibleTaskInstances(recyclerView);

        // A null or empty result produces no host call.
        if(visible == null || visible.size() <= 0){
            return;
        }

        host.onTasksViewed(visible);
    }

    /**
     * Contract the parent fragment must meet: it supplies the task and footer and receives change
     * and viewed notices.
     */
    interface MedsBucketTaskHost {
        MedsBucketTask getTask();
        HeaderItem getFooter();
        void onDataChanged();
        void onTasksViewed(List<TaskInstance> instances);
    }

    /**
     * Used both to find an existing instance in the child manager and as the tag when adding it.
     */
    public static String getFragmentTag() { return "ToDo.tasks.MedsBucketTaskFragment"; }
}
