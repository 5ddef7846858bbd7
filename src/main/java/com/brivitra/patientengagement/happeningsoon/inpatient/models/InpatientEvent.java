/*
 * Timeline event model that Gson builds from a response and that travels as a Parcelable, for
 * example inside fragment arguments. It supplies the ITimelineEvent display values: an icon and
 * title chosen from the event type, and time and day labels that TimeTextFormatter builds from the
 * start and end instants and the date precision. The parcel constructor and writeToParcel must
 * read and write the same fields in the same order.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.DateSpecificity;
import com.brivitra.patientengagement.happeningsoon.utilities.TimeTextFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientEvent implements Parcelable, ITimelineEvent {

    @SerializedName("EventId")
    private String eventId;

    @SerializedName("DisplayName")
    private String displayName;

    @SerializedName("StartInstant")
    private Date startInstant;

    @SerializedName("EndInstant")
    private Date endInstant;

    @SerializedName("Precision")
    private DateSpecificity precision;

    @SerializedName("Type")
    private EventType type;

    /**
     * Parcelable creator that rebuilds each event through the private parcel constructor.
     */
    public static final Creator<InpatientEvent> CREATOR = new Creator<InpatientEvent>() {
        @Override
        public InpatientEvent createFromParcel(Parcel in) {
            return new InpatientEvent(in);
        }

        @Override
        public InpatientEvent[] newArray(int size) {
            return new InpatientEvent[size];
        }
    };

    private InpatientEvent(Parcel in) {
        this.eventId = in.readString();
        this.displayName = in.readString();
        this.startInstant = new Date(in.readLong());
        this.endInstant = new Date(in.readLong());

        // A written 0 marks an absent end instant, so it becomes null again; an end lying exactly
        // at the epoch would also come back as null.
        if (this.endInstant.getTime() == 0) {
            this.endInstant = null;
        }

        // Enums travel as their string form and are restored with valueOf, so each written string
        // must be a constant's name; precision and type must be non-null when writing.
        String dateSpecificity = in.readString();
        this.precision = DateSpecificity.valueOf(dateSpecificity);
        String eventType = in.readString();
        this.type = EventType.valueOf(eventType);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(displayName);
        // startInstant is required here; only endInstant has an encoding for null.
        dest.writeLong(startInstant.getTime());
        if (endInstant != null) {
            dest.writeLong(endInstant.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(precision.toString());
        dest.writeString(type.toString());
    }

    public String getEventId() { return eventId; }

    public String getDisplayName() { return displayName; }

    public Date getStartInstant() { return startInstant; }

    public Date getEndInstant() { return endInstant; }

    public EventType getType() { return type; }

    @Override
    public Drawable getIcon(Context context) {
        int icon = 0;

        switch (type) {
            case USER_EVENT:
                icon = R.drawable.event_user;
                break;
            case MEDICATION_ADMINISTRATION:
                icon = R.drawable.event_medication;
                break;
            case NURSING_TASK:
                icon = R.drawable.event_nursing;
                break;
            case SURGERY:
                icon = R.drawable.event_surgery;
                break;
            case APPOINTMENT:
            case HOV_APPOINTMENT:
                icon = R.drawable.event_schedule;
                break;
        }

        // Resource ids are positive, so an icon of 0 means no case set one and null is returned.
        if (icon > 0) {
            return AppCompatResources.getDrawable(context, icon);
        }
        return null;
    }

    @Override
    public String getTitle(Context context) {
        // Medication events share one fixed localized title instead of their own display name.
        if (type == EventType.MEDICATION_ADMINISTRATION) {
            return context.getString(R.string.wp_happening_soon_medications);
        }
        return getDisplayName();
    }

    @Override
    public String getSubtitle(Context context) {
        return TimeTextFormatter.formatTime(startInstant, precision, context);
    }

    @Override
    public String getTimeLabel(Context context) {
        // A missing end, or one not later than the start, gives a single time; start 9:00 with end
        // 9:00 shows one time, while end 10:00 gives a span.
        if (endInstant == null || !endInstant.after(startInstant)) {
            return TimeTextFormatter.formatTime(startInstant, precision, context);
        }
        return TimeTextFormatter.formatTimeSpan(startInstant, endInstant, precision, context);
    }

    @Override
    public String getDayLabel(Context context) {
        return TimeTextFormatter.formatDay(startInstant, context);
    }
}
