/*
 * Loads the patient's own to-do tasks and publishes them, sorted, through one LiveData that is
 * kept for the life of the ViewModel. loadTasks hands the request to a TaskLoader, by default the
 * to-do web service. A successful response is sorted by due time and then by title, and posted as
 * a TaskListResult; a failure is posted as an error result with no list. Repeated calls reuse the
 * same LiveData, so an existing observer sees every reload.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.responses.TaskListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ViewModel that fetches the user's patient-created to-do task list
 */
public class PatientCreatedTaskViewModel extends ViewModel {
    /**
     * Created lazily and never replaced, so observers attached after the first loadTasks keep
     * receiving each later result.
     */
    private MutableLiveData<TaskListResult> liveResult;

    public LiveData<TaskListResult> loadTasks(PatientContext patientContext) {
        return loadTasks(patientContext, new DefaultTaskLoader());
    }

    /**
     * The TaskLoader parameter lets the fetch be swapped out; the one-argument overload uses the
     * web-service loader.
     */
    public LiveData<TaskListResult> loadTasks(PatientContext patientContext, TaskLoader taskLoader) {
        // Create the container for the task list and then fire the service request
        if (liveResult == null) {
            liveResult = new MutableLiveData<>();
        }

        // The fetch runs asynchronously, so the LiveData returned here may still be empty when the
        // caller subscribes.
        fetchTasks(patientContext, taskLoader);

        return liveResult;
    }

    private void fetchTasks(PatientContext patientContext, TaskLoader taskLoader) {
        taskLoader.fetch(patientContext,
                        new OnWebServiceCompleteListener<TaskListResponse>() {
                            @Override
                            public void onWebServiceComplete(TaskListResponse result) {
                                handleResponse(result);
                            }

                            public void handleResponse(TaskListResponse result) {
                                sortAndPublish(result.getTasks());
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException ex) {
                                // postValue is used so the service callbacks can publish from any
                                // thread; the value reaches observers on the main thread.
                                liveResult.postValue(new TaskListResult(true));
                            }
                        });
    }

    /**
     * Sorts incoming task list before publishing
     * @param tasks Loaded task list, may be null
     */
    private void sortAndPublish(List<PatientCreatedTask> tasks) {

        // set up the live data object
        if (liveResult == null) {
            liveResult = new MutableLiveData<>();
        }

        // ensure non-null
        if (tasks == null) {
            // A missing list is published as an empty one, so observers see an empty list rather
            // than a null one.
            tasks = new ArrayList<>();
        }

        // Order is ascending due time in seconds, then a case-insensitive title compare on ties,
        // with tasks that have no frequency info last. For example, due times 3600 and 7200 put
        // the 3600 task first, and two tasks both at 28800 titled "b" and "A" come out as "A",
        // then "b".
        Collections.sort(tasks, new Comparator() {
            @Override
            public int compare(Object x, Object y) {
                return compareTasks((PatientCreatedTask)x, (PatientCreatedTask)y);
            }

            public int compareTasks(PatientCreatedTask left, PatientCreatedTask right) {
                // Equal tasks short-circuit to 0 before any field is read.
                if (left.equals(right)) {
                    return 0;
                }

                // Two tasks that both lack frequency info compare as 0 and keep their incoming
                // order, because the sort is stable.
                if (right.getFrequencyInfo() == null) {
                    // tasks without frequency info sort last
                    return left.getFrequencyInfo() == null ? 0 : -1;
                }

                if (left.getFrequencyInfo() == null) {
                    return 1;
                }

                int compare = Integer.compare(left.getFrequencyInfo().getDueTimeInSeconds(),
                                              right.getFrequencyInfo().getDueTimeInSeconds());

                // If either title is null, tasks with equal due times stay at 0 and keep their
                // incoming order.
                if (compare == 0 && left.getTitle() != null && right.getTitle() != null) {
                    compare = left.getTitle().compareToIgnoreCase(right.getTitle());
                }

                return compare;
            }
        });

        // publish the task list
        liveResult.postValue(new TaskListResult(tasks));
    }

    /**
     * The contract for fetching tasks. The implementation must call exactly one of the two
     * listeners for a result to be published.
     */
    public interface TaskLoader {
        void fetch(PatientContext patientContext, OnWebServiceCompleteListener<TaskListResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);
    }

    private class DefaultTaskLoader implements TaskLoader {
        @Override
        public void fetch(PatientContext patientContext, OnWebServiceCompleteListener<TaskListResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
            ToDoServiceProvider.getInstance().getPatientCreatedTasks(patientContext)
                    .setOnCompleteListener(onWebServiceCompleteListener)
                    .setOnErrorListener(onWebServiceErrorListener)
                    .execute();
        }
    }

    /**
     * An inner class, so it can only be built through a ViewModel instance. An error result has a
     * null task list, and a success result has isError false.
     */
    public class TaskListResult {
        private List<PatientCreatedTask> tasks;
        private boolean failed;

        TaskListResult(List<PatientCreatedTask> tasks) {
            this.tasks = tasks;
        }

        TaskListResult(boolean failed) {
            this.failed = failed;
        }

        public List<PatientCreatedTask> getTasks() {
            return tasks;
        }

        public boolean isError() {
            return failed;
        }
    }
}
