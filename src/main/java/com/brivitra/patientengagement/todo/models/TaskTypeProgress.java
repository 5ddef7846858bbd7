/*
 * Holds completed and total counts for one task content type, filled from JSON or from a TaskType,
 * and sends them through a Parcel as three ints in field order. getProgress turns the two counts
 * into a fraction.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.models.Task.TaskType;
import com.google.gson.annotations.SerializedName;

public class TaskTypeProgress implements Parcelable {
    @SerializedName("ContentType")
    private int contentType;
    @SerializedName("Complete")
    private int completed = 0;
    @SerializedName("Total")
    private int total = 0;

    public TaskTypeProgress() {
    }

    public TaskTypeProgress(Parcel in) {
        contentType = in.readInt();
        completed = in.readInt();
        total = in.readInt();
    }
    
    public TaskTypeProgress(TaskType contentType) {
        // Stores the type's long value narrowed to int; getContentType maps it back through
        // TaskType.fromCategoryValue.
        this.contentType = (int) contentType.getLongValue();
        this.completed = 0;
        this.total = 0;
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contentType);
        dest.writeInt(completed);
        dest.writeInt(total);
    }

    public static final Parcelable.Creator<TaskTypeProgress> CREATOR = new Parcelable.Creator<TaskTypeProgress>() {
        @Override
        public TaskTypeProgress createFromParcel(Parcel in) {
            return new TaskTypeProgress(in);
        }

        @Override
        public TaskTypeProgress[] newArray(int size) {
            return new TaskTypeProgress[size];
        }
    };

    public TaskType getContentType() {
        return TaskType.fromCategoryValue(contentType);
    }

    public int getCompleted() {
        return completed;
    }

    public int getTotal() {
        return total;
    }

    public float getProgress() {
        // No tasks at all reads as zero progress, and completions with a zero total give NaN
        // instead of dividing. Otherwise the counts are divided, so 3 of 4 gives 0.75.
        if (total == 0 && completed == 0) {
            return 0f;
        }
        else if (total == 0) {
            return Float.NaN;
        }
        return (float)completed/(float)total;
    }
}
