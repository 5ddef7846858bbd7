/*
 * Describes one notification group: a numbered, titled bucket of tasks with a default time and an
 * optional personalized time. Gson fills it from JSON, it travels as a Parcelable, and two groups
 * are equal when their numbers match. TimeOfDay maps numeric IDs to named time slots, and any ID
 * it does not know maps to OTHER.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationGroup implements Parcelable {
    @SerializedName("Number")
    private long number;
    @SerializedName("Title")
    private String title;
    @SerializedName("Abbreviation")
    private String abbreviation;
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();
    @SerializedName("DefaultTime")
    private Date defaultTime;
    @SerializedName("PersonalizedTime")
    private Date personalizedTime;

    /**
     * IDs run from 1 to 7, plus 99; fromId maps any other ID (for example 8) to OTHER.
     */
    public enum TimeOfDay {
        MORNING(1),
        MIDDAY(2),
        AFTERNOON(3),
        EVENING(4),
        BEDTIME(5),
        AS_NEEDED(6),
        ANYTIME(7),
        OTHER(99);

        private final long _id;

        TimeOfDay(long id) {
            this._id = id;
        }

        public long getId() {
            return this._id;
        }

        public static TimeOfDay fromId(long id) {
            for (TimeOfDay timeOfDay : values()) {
                if (timeOfDay.getId() == id) {
                    return timeOfDay;
                }
            }
            return OTHER;
        }
    }

    public NotificationGroup() {

    }

    public NotificationGroup(Parcel in) {
        number = in.readLong();
        title = in.readString();
        abbreviation = in.readString();
        // Appends the parcelled tasks to the list created by the field initializer.
        in.readTypedList(tasks, Task.CREATOR);
        // defaultTime is parcelled as epoch milliseconds, so it must be non-null when
        // writeToParcel runs; reading always produces a non-null Date.
        defaultTime = new Date(in.readLong());
        // personalizedTime may be null, so it is parcelled as a serializable.
        personalizedTime = (Date) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(number);
        dest.writeString(title);
        dest.writeString(abbreviation);
        dest.writeTypedList(tasks);
        // Must stay in step with the constructor, which reads the millis before the serializable
        // personalized time.
        dest.writeLong(defaultTime.getTime());
        dest.writeSerializable(personalizedTime);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }

        // The instanceof test also accepts subclasses.
        if(!(obj instanceof NotificationGroup)) {
            return false;
        }

        NotificationGroup that = (NotificationGroup) obj;

        // Only the number matters, so groups with different titles or tasks but the same number
        // are equal.
        return this.getNumber() == that.getNumber();
    }

    public long getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public Date getPersonalizedTime() {
        return personalizedTime;
    }

    public void setPersonalizedTime(Date personalizedTime) {
        this.personalizedTime = personalizedTime;
    }

    public Date getDefaultTime() {
        return defaultTime;
    }

    public static final Creator<NotificationGroup> CREATOR = new Creator<NotificationGroup>() {
        @Override
        public NotificationGroup createFromParcel(Parcel source) {
            return new NotificationGroup(source);
        }

        @Override
        public NotificationGroup[] newArray(int size) {
            return new NotificationGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
