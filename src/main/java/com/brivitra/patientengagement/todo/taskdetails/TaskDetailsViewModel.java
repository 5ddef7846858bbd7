/*
 * Keeps the task being edited across view re-creation, plus a saving flag that, once set by a
 * successful submit while the fragment was detached, makes the fragment pop itself on its next
 * resume.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

/**
 * View model for managing state of the {@link TaskDetailsFragment}
 */
public class TaskDetailsViewModel extends ViewModel {
    private PatientCreatedTask task;
    private boolean saving;

    public boolean isSaving() {
        return saving;
    }

    public void setSaving(boolean saving) {
        this.saving = saving;
    }

    public PatientCreatedTask getTask() {
        return task;
    }

    public void setTask(PatientCreatedTask task) {
        this.task = task;
    }
}
