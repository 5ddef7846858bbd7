package com.brivitra.patientengagement.happeningsoon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

import java.util.ArrayList;

public class TimelineSection implements Parcelable {
    public static final Creator<TimelineSection> CREATOR;

    private ArrayList<? extends ITimelineEvent> events;
    private String title;
    private Boolean past;

    public TimelineSection(ArrayList<? extends ITimelineEvent> events, String title, Boolean past) {
        this.events = events;
        this.title = title;
        this.past = past;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: events, then title, then the
     * past byte.
     */
    private TimelineSection(Parcel in) {
        events = new ArrayList<>();
        // Uses the interface's class loader to rebuild the list items; the concrete event classes
        // must be loadable through it.
        in.readList(events, ITimelineEvent.class.getClassLoader());
        title = in.readString();
        // A stored null can't be told apart from false after this read; any nonzero byte means
        // past.
        past = in.readByte() != 0;
    }

    public ArrayList<? extends ITimelineEvent> getEvents() {
        return events;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isPast() {
        return past;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(events);
        dest.writeString(title);
        // Unboxing past throws if it is null, so sections must be built with a non-null value.
        dest.writeByte((byte) (past ? 1 : 0));
    }

    static {
        // Uses a raw Creator, so createFromParcel and newArray return Object; callers see them
        // through the typed CREATOR field.
        CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Object[] newArray(int i) {
                return createArray(i);
            }

            public TimelineSection readFromParcel(Parcel parcel) {
                return new TimelineSection(parcel);
            }

            public TimelineSection[] createArray(int i) {
                return new TimelineSection[i];
            }
        };
    }
}
