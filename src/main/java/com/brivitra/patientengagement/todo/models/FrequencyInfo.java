/*
 * Holds a recurrence setting for a patient-created task: a type code, a cycle length and a due
 * time in seconds. Gson fills it from JSON by the serialized field names, and it travels between
 * Android components as a Parcelable. Gson builds it with the no-arg constructor, so any field
 * missing from the JSON keeps its default. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them (cycleLength, dueTimeInSeconds, type), or the values land in the
 * wrong fields.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FrequencyInfo implements Parcelable{
    @SerializedName("Type")
    private int type = FrequencyType.RepeatInDays.getValue();
    @SerializedName("CycleLength")
    private int cycleLength = 1;
    @SerializedName("DueTimeInSeconds")
    private int dueTimeInSeconds = 12 * 60 * 60;  //half day

    private enum FrequencyType {
        RepeatInDays(1),
        WeeklySameTime(2),
        WeeklyDifferentTime(3),

        //This value is when we do not know the type.
        UNKNOWN(0);

        private int _value;

        FrequencyType(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        public void setValue(int value) {
            this._value = value;
        }

        /**
         * Linear scan over the constants comparing each int code with the long id; any id other
         * than 1, 2 or 3 (for example 5) falls through to UNKNOWN.
         */
        public static FrequencyType fromId(long id) {
            for (FrequencyType timeOfDay : values()) {
                if (timeOfDay.getValue() == id) {
                    return timeOfDay;
                }
            }
            return UNKNOWN;
        }
    }

    public int getCycleLength() {
        return cycleLength;
    }

    public void setCycleLength(int cycleLength) {
        this.cycleLength = cycleLength;
    }

    public int getDueTimeInSeconds() {
        return dueTimeInSeconds;
    }


    public void setDueTimeInSeconds(int dueTimeInSeconds) {
        this.dueTimeInSeconds = dueTimeInSeconds;
    }


    public FrequencyInfo(){

    }
    /**
     * Read order must mirror writeToParcel: cycleLength, then dueTimeInSeconds, then type.
     */
    public FrequencyInfo(Parcel in){
        cycleLength = in.readInt();
        dueTimeInSeconds = in.readInt();
        type = in.readInt();
    }

    public static final Creator<FrequencyInfo> CREATOR = new Creator<FrequencyInfo>() {
        @Override
        public FrequencyInfo createFromParcel(Parcel source) {
            return new FrequencyInfo(source);
        }

        @Override
        public FrequencyInfo[] newArray(int size) {
            return new FrequencyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cycleLength);
        out.writeInt(dueTimeInSeconds);
        // Written last, so the Parcel constructor reads it last.
        out.writeInt(type);
    }
}
