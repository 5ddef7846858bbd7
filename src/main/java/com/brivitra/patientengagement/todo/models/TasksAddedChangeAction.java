/*
 * A change action listing the tasks added to the to-do list, carried between components as a
 * Parcel that holds the inherited change type's int value followed by the typed task list.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.models.TaskChangeAction.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class TasksAddedChangeAction extends TaskChangeAction implements Parcelable {

    private List<Task> addedTasks;

    public TasksAddedChangeAction(){}

    public TasksAddedChangeAction(ChangeType type, List<Task> addedTasks) {
        super(type);
        this.addedTasks = addedTasks;
    }

    public TasksAddedChangeAction(Parcel in) {
        // Sets the inherited type field directly, because this constructor does not go through
        // super(type).
        type = ChangeType.fromInt(in.readInt());
        // Reading always produces a list, empty when none were written.
        addedTasks = new ArrayList<>();
        in.readTypedList(addedTasks, Task.CREATOR);
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be set before writing, since its int value is taken unconditionally.
        dest.writeInt(type.getValue());
        dest.writeTypedList(addedTasks);
    }

    public static final Parcelable.Creator<TasksAddedChangeAction> CREATOR = new Parcelable.Creator<TasksAddedChangeAction>() {
        @Override
        public TasksAddedChangeAction createFromParcel(Parcel in) {
            return new TasksAddedChangeAction(in);
        }

        @Override
        public TasksAddedChangeAction[] newArray(int size) {
            return new TasksAddedChangeAction[size];
        }

    };

    public List<Task> getAddedTasks() {
        return addedTasks;
    }
}
