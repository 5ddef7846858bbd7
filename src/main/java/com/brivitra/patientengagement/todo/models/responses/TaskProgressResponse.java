package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Per content type progress as returned by the server.
 */
public class TaskProgressResponse {
    @SerializedName("ProgressList")
    private List<TaskTypeProgress> progressList;

    public TaskProgressResponse() {
        progressList = new ArrayList<>();
    }

    public List<TaskTypeProgress> getProgressList() {
        return progressList;
    }

    /**
     * Returns the progress for the given content type, or an empty progress entry if the list
     * contains none for it.
     */
    public TaskTypeProgress getProgressForType(Task.TaskType contentType) {
        // Returns the first match, so a duplicate entry for the same type is never seen.
        for (int i = 0; i < progressList.size(); i++) {
            if (progressList.get(i).getContentType() == contentType) {
                return progressList.get(i);
            }
        }
        // A missing type yields a fresh placeholder entry instead of null; it is not added to the
        // list.
        return new TaskTypeProgress(contentType);
    }
}
