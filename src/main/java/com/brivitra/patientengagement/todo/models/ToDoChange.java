/*
 * Represents one to-do change record with its instant, date text, id, reasons, viewed flag and
 * actions. The actions list is built by one of two paths. After Gson fills changeActions,
 * resolveActions must be called to build it; the Parcel constructor rebuilds it directly.
 * getActionsOfType and writeToParcel both read actions, so one of these paths must run first.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToDoChange implements Parcelable {
    @SerializedName("ChangeInstant")
    private Date changeInstant;
    @SerializedName("ChangeDAT")
    private String changeDate;
    @SerializedName("ChangeID")
    private String changeId;
    @SerializedName("ChangeActions")
    private List<TaskChangeInfo> changeActions;
    @SerializedName("ChangeReason")
    private List<String> changeReasons;
    @SerializedName("ViewedByUser")
    private boolean viewedByUser;

    /**
     * Not mapped from JSON; built by resolveActions or by the Parcel constructor.
     */
    private List<TaskChangeAction> actions;

    public ToDoChange() { }

    public ToDoChange(Parcel in) {
        changeId = in.readString();
        changeDate = in.readString();
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        viewedByUser = flags[0];
        // Reading always yields a Date, since a long is written unconditionally; changeInstant
        // must therefore be non-null when writing.
        changeInstant = new Date(in.readLong());
        changeReasons = new ArrayList<>();
        in.readStringList(changeReasons);

        // Only task-added and message-sent actions cross the parcel, in two typed lists. After
        // reading, all added-task actions come before all message actions, whatever their earlier
        // order.
        List<TasksAddedChangeAction> tasksAdded = new ArrayList<>();
        List<MessageSentChangeAction> messagesSent = new ArrayList<>();

        in.readTypedList(tasksAdded, TasksAddedChangeAction.CREATOR);
        in.readTypedList(messagesSent, MessageSentChangeAction.CREATOR);

        actions = new ArrayList<>();
        actions.addAll(tasksAdded);
        actions.addAll(messagesSent);
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(changeId);
        dest.writeString(changeDate);
        dest.writeBooleanArray(new boolean[]{viewedByUser});
        dest.writeLong(changeInstant.getTime());
        dest.writeStringList(changeReasons);

        List<TasksAddedChangeAction> tasksAdded = getActionsOfType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messagesSent = getActionsOfType(MessageSentChangeAction.class);
        dest.writeTypedList(tasksAdded);
        dest.writeTypedList(messagesSent);
    }

    public static final Parcelable.Creator<ToDoChange> CREATOR = new Parcelable.Creator<ToDoChange>() {
        @Override
        public ToDoChange createFromParcel(Parcel in) {
            return new ToDoChange(in);
        }

        @Override
        public ToDoChange[] newArray(int size) {
            return new ToDoChange[size];
        }
    };

    public void resolveActions() {
        actions = new ArrayList<>();
        // Replaces any earlier actions and keeps the order of changeActions; changeActions must be
        // non-null.
        for (int i = 0; i < changeActions.size(); i++) {
            actions.add(changeActions.get(i).createAction());
        }
    }

    public List<TaskChangeAction> getActions() {
        return actions;
    }

    public Date getChangeInstant() {
        return changeInstant;
    }

    public String getChangeReasonsText() {
        StringBuilder builder = new StringBuilder();
        // Joins the reasons with newlines, so [a, b] gives a and b on separate lines and an empty
        // list gives an empty string; changeReasons must be non-null.
        for (String reason : changeReasons) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(reason);
        }
        return builder.toString();
    }

    public String getChangeId() {
        return changeId;
    }

    public String getChangeDate() {
        return changeDate;
    }

    public boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }

    public<T extends TaskChangeAction> List<T> getActionsOfType(Class<T> type) {
        List<T> actionsOfType = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            // isInstance also accepts subclasses of the requested type, and that check backs the
            // unchecked cast.
            if (type.isInstance(actions.get(i))) {
                actionsOfType.add((T)actions.get(i));
            }
        }
        return actionsOfType;
    }
}
