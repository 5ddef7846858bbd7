/*
 * A Task created by the patient, adding the date of the next due instance and a FrequencyInfo
 * recurrence setting. Parcel data is the Task fields followed by the nullable date and the
 * FrequencyInfo. clone and deepCopy both copy by writing to a Parcel and reading it back, which
 * rebuilds the nested FrequencyInfo instead of sharing it.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientCreatedTask extends Task implements Parcelable, Cloneable {
    @SerializedName("NextDueInstance")
    private Date nextDueInstance;

    @SerializedName("FrequencyInfo")
    private FrequencyInfo frequencyInfo;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to deepCopy, so it never throws CloneNotSupportedException despite the
        // declaration.
        return deepCopy();
    }

    public PatientCreatedTask() {
    }

    public PatientCreatedTask(FrequencyInfo frequencyInfo) {
        this.setFrequencyInfo(frequencyInfo);
    }

    public PatientCreatedTask(Parcel in) {
        super(in);
        nextDueInstance = TodoHelper.readNullableDate(in);
        // Uses FrequencyInfo's class loader to rebuild the object written by writeParcelable.
        frequencyInfo = in.readParcelable(FrequencyInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        TodoHelper.writeNullableDate(out, nextDueInstance);
        out.writeParcelable(frequencyInfo, flags);
    }

    public static final Creator<PatientCreatedTask> CREATOR = new Creator<PatientCreatedTask>() {
        @Override
        public PatientCreatedTask createFromParcel(Parcel source) {
            return new PatientCreatedTask(source);
        }

        @Override
        public PatientCreatedTask[] newArray(int size) {
            return new PatientCreatedTask[size];
        }
    };

    /**
     * Returns next {@link com.brivitra.patientengagement.todo.models.TaskInstance} due.
     *
     * @return {@link java.util.Date}
     */
    public Date getNextDueInstance() {
        return nextDueInstance;
    }

    public FrequencyInfo getFrequencyInfo() {
        return frequencyInfo;
    }

    public void setFrequencyInfo(FrequencyInfo frequencyInfo) {
        this.frequencyInfo = frequencyInfo;
    }

    public boolean isSingleOccurrence() {
        // True only when getOccurrences returns exactly 1.
        return getOccurrences() == 1;
    }

    public PatientCreatedTask deepCopy() {
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        // Rewinds to the start before reading; otherwise the read would begin at the end of the
        // data just written.
        p.setDataPosition(0);
        PatientCreatedTask createdTask = PatientCreatedTask.CREATOR.createFromParcel(p);
        // Returns the Parcel to the pool only after the copy has been fully read from it.
        p.recycle();
        return createdTask;
    }
}
