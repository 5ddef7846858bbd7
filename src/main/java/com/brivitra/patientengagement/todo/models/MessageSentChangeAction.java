/*
 * A TaskChangeAction that also records whether a message was sent and which EscalationProvider was
 * involved. It serializes the inherited change type as its integer value, then the sent flag, then
 * the provider, and the Parcel constructor reads the three back in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSentChangeAction extends TaskChangeAction implements Parcelable {

    private boolean messageSent;
    /**
     * Has package-private access, unlike messageSent.
     */
    EscalationProvider escalationProvider;

    public MessageSentChangeAction() {
    }

    public MessageSentChangeAction(ChangeType type,
                                   boolean messageSent,
                                   EscalationProvider escalationProvider) {
        super(type);
        this.messageSent = messageSent;
        this.escalationProvider = escalationProvider;
    }

    public MessageSentChangeAction(Parcel parcel) {
        // Does not call a Parcel-reading parent constructor; it rebuilds the inherited type from
        // its int code, so the parent's parcel layout is not used here.
        this.type = ChangeType.fromInt(parcel.readInt());
        boolean[] arrBool = new boolean[1];
        parcel.readBooleanArray(arrBool);
        messageSent = arrBool[0];
        // Reads the provider with EscalationProvider's class loader, mirroring writeParcelable; a
        // null provider written there reads back as null.
        escalationProvider = parcel.readParcelable(EscalationProvider.class.getClassLoader());
    }

    public boolean isMessageSent() {
        return messageSent;
    }

    public EscalationProvider getEscalationProvider() {
        return escalationProvider;
    }

    public static final Creator<MessageSentChangeAction> CREATOR = new Creator<MessageSentChangeAction>() {
        @Override
        public MessageSentChangeAction createFromParcel(Parcel source) {
            return new MessageSentChangeAction(source);
        }

        @Override
        public MessageSentChangeAction[] newArray(int size) {
            return new MessageSentChangeAction[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.getValue());
        dest.writeBooleanArray(new boolean[]{messageSent});
        dest.writeParcelable(escalationProvider, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
