package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;

import java.util.Date;
import java.util.Hashtable;

/**
 * Drop-in fragment for loading progress data from the server.
 */

public class ProgressDataFragment extends Fragment  {

    /**
     * Implementing classes can get counts for all task types.
     */
    public interface TaskCountSource {

        /**
         * @return counts by task type.
         */
        Hashtable<Task.TaskType, Integer> getTaskCounts();
    }

    /**
     * Implementing classes can receive notices about progress data.
     */
    public interface ProgressDataListener {
        /**
         * Invoked when progress data for a date range has been successfully loaded.
         * @param isDataComplete <c>TRUE</c> if the data loading is finished, <c>FALSE</c> otherwise.
         * @param range the range that was loaded
         */
        void onDataLoaded(boolean isDataComplete, ProgressFragment.DateRange range);

        /**
         * Invoked when loading progress data for a date range triggered an error.
         *
         * @param isDataComplete <c>TRUE</c> if the data loading is finished, <c>FALSE</c> otherwise.
         * @param range the range that was loaded
         */
        void onDataError(boolean isDataComplete, ProgressFragment.DateRange range);
    }

    private Hashtable<ProgressFragment.DateRange, TaskProgressResponse> progressByRange;

    private Hashtable<ProgressFragment.DateRange, String> errorByRange;

    private Hashtable<Task.TaskType, Integer> countsByType;

    private int loadedCount;

    private boolean dataLoaded;

    private boolean cycleFailed;

    private TaskCountSource countSource;

    private ProgressDataListener listener;

    /**
     * Get new instance of ProgressDataFragment.
     *
     * @param patientContext  the patient context displayed by the progress view
     *
     * @return the instance of ProgressDataFragment.
     */
    public static ProgressDataFragment newInstance(PatientContext patientContext) {
        ProgressDataFragment fragment = new ProgressDataFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Get the patient context associated with this progress data.
     *
     * @return the patient context
     */
    protected PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Lifecycle method; see [Fragment#onCreate(Bundle)}.
     *
     * Note: Overridden to retain instance.
     *
     * @param savedInstanceState the saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the loaded data and counters across configuration changes.
        setRetainInstance(true);
        errorByRange = new Hashtable<>();
        progressByRange = new Hashtable<>();
     }

    /**
     * Lifecycle method; see [Fragment#onAttach(Context)}.
     *
     * Note: Overridden to attach parent.
     *
     * @param context    the fragment context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent instanceof ProgressDataListener) {
            listener = (ProgressDataListener) parent;
        } else {
            // This fails fast when the parent lacks the listener interface; with no parent at all,
            // parent.toString() throws a NullPointerException instead.
            throw new IllegalArgumentException(
                parent.toString() + " must implement " + ProgressDataListener.class.getName());
        }
        if (parent instanceof TaskCountSource) {
            countSource = (TaskCountSource) parent;
        } else {
            throw new IllegalArgumentException(
                parent.toString() + " must implement " + TaskCountSource.class.getName());
        }
    }

    /**
     * Lifecycle method; see [Fragment#onDestroy()}.
     *
     * Note: Overridden to release memory.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The maps are nulled after onDestroy; a web service callback that arrives later must stop
        // at the isFragmentGone check.
        errorByRange.clear();
        errorByRange = null;
        progressByRange.clear();
        progressByRange = null;
    }

    /**
     * Loads for a certain date range.
     *
     * @param range the range the data needs to be loaded for.
     */
    private void loadRange(final ProgressFragment.DateRange range) {
        // With no patient, nothing is requested, so loadedCount never reaches 3 for this range.
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // The current date is sent in server date format together with the day span for the range.
        String currentDate = DateUtil.formatDate(new Date(), DateUtil.DateFormatStyle.SERVER_DATE);
        ToDoServiceProvider.getInstance()
                           .getProgressData(getPatientContext(), range.getDaysForProgressRange(), currentDate)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(final Object result) {
                        handleProgressData((TaskProgressResponse) result);
                    }

                    public void handleProgressData(TaskProgressResponse result) {
                        // A late callback after removal is dropped, so it cannot touch the nulled
                        // maps or the listener.
                        if (isFragmentGone()) {
                            return;
                        }
                        progressByRange.put(range, result);
                        loadedCount++;
                        // Three ranges are loaded per cycle; the third callback to arrive, whether
                        // a success or an error, marks loading as finished.
                        boolean loadingFinished = loadedCount == 3;
                        // dataLoaded only becomes true when every range in this cycle succeeded.
                        if (loadingFinished && !cycleFailed) {
                            dataLoaded = true;
                        }
                        if (listener != null) {
                            listener.onDataLoaded(loadingFinished, range);
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (isFragmentGone()) {
                            return;
                        }
                        // An empty response is stored on error so that progressByRange is no
                        // longer empty, while errorByRange keeps the message for takeError.
                        progressByRange.put(range, new TaskProgressResponse());
                        errorByRange.put(range, getString(R.string.wp_todo_progress_error_loading_task_data));
                        dataLoaded = false;
                        cycleFailed = true;
                        loadedCount++;
                        boolean loadingFinished = loadedCount == 3;
                        if (listener != null) {
                            listener.onDataError(loadingFinished, range);
                        }
                    }
                })
                .execute();
    }

    /**
     * Load data for all date ranges, if not already loaded.
     */
    public void loadData() {
        // This reloads on the first call, or when a finished cycle had an error; otherwise the
        // cached data is reused.
        if (progressByRange.isEmpty() || (!dataLoaded && loadedCount == 3)) {
            // The clear happens before the three requests so that loadedCount and the map start
            // the new cycle together.
            progressByRange.clear();
            errorByRange.clear();
            cycleFailed = false;
            loadedCount = 0;
            loadRange(ProgressFragment.DateRange.LAST_WEEK);
            loadRange(ProgressFragment.DateRange.LAST_MONTH);
            loadRange(ProgressFragment.DateRange.LAST_THREE_MONTHS);
        }
        // Counts are refreshed on every call, even when no reload happens.
        refreshCounts();
    }

    /**
     * Get progress data for a particular range.
     *
     * @param range the date range to request data for
     * @return loaded data, if available
     */
    public TaskProgressResponse getProgressData(ProgressFragment.DateRange range) {
        if (progressByRange.containsKey(range)) {
            return progressByRange.get(range);
        }
        return null;
    }

    /**
     * Indicate whether all data is loaded.
     * @return true if loaded, otherwise false
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Get number of tasks due for a particular type
     * @param type the task type to query
     *
     * @return the number of tasks of that type
     */
    public int getTaskCount(Task.TaskType type) {
        // This assumes refreshCounts has run; before that, countsByType is null and this throws a
        // NullPointerException.
        return countsByType.get(type);
    }

    /**
     * Set whether all data is loaded.
     * @param dataLoaded a boolean indicating whether the data is loaded.
     */
    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * Get loading error for a particular range, if any.
     * This also removes the error.
     * @param range the range to retrieve error
     * @return an error string
     */
    public String takeError(ProgressFragment.DateRange range) {
        if (errorByRange.containsKey(range)) {
            String error = errorByRange.get(range);
            // The error is removed once read, so each error is shown only once.
            errorByRange.remove(range);
            return error;
        }
        return null;
    }

    /**
     * Refreshes task counts from the count source, defaulting missing types to zero.
     */
    private void refreshCounts() {
        // The map returned by the source is edited in place, so missing types are filled with 0.
        countsByType = countSource.getTaskCounts();
        for (Task.TaskType type : Task.TaskType.values()) {
            if (!countsByType.containsKey(type)) {
                countsByType.put(type, 0);
            }
        }
    }

    private boolean isFragmentGone() {
        // The fragment counts as gone when it is being removed, detached, or not yet added.
        return isRemoving() || isDetached() || !isAdded();
    }
}
