package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class EVisit implements Parcelable {

    @Keep
    public enum EVisitStatus {
        NOT_YET_SUBMITTED,
        SUBMITTED,
        UNDER_REVIEW,
        NEW_MESSAGE,
        READ_MESSAGE,
        DELETED_RESPONSE;
    }

    // region API Properties

    @SerializedName("ReasonForVisitId")
    private String _reasonForVisitId;

    @SerializedName("ReasonForVisit")
    private String _reasonForVisit;

    @SerializedName("HasUnreadResponse")
    private boolean _hasUnreadResponse;

    @SerializedName("HasResponsibleProvider")
    private boolean _hasResponsibleProvider;

    @SerializedName("HasAnyResponse")
    private boolean _hasAnyResponse;

    @SerializedName("HasDeletedResponse")
    private boolean _hasDeletedResponse;

    @SerializedName("IsProviderInitiated")
    private boolean _isProviderInitiated;

    /**
     * Gets the reason for the eVisit as Id indicated
     */
    public String getReasonForVisitId() {
        return _reasonForVisitId;
    }

    /**
     * Sets the reason for the eVisit as Id indicated
     */
    public void setReasonForVisitId(String reasonForVisitId) {
        _reasonForVisitId = reasonForVisitId;
    }

    /**
     * Gets the reason for the eVisit as chosen by user
     */
    public String getReasonForVisit() {
        return _reasonForVisit;
    }

    /**
     * Sets the reason for the eVisit as chosen by user
     */
    public void setReasonForVisit(String reasonForVisit) {
        _reasonForVisit = reasonForVisit;
    }

    /**
     * Gets the flag value indicating whether there is an unread response available
     */
    public Boolean hasUnreadResponse() {
        // The primitive field is boxed here, so this never returns null.
        return _hasUnreadResponse;
    }

    /**
     * Sets the flag value indicating whether there is an unread response available
     */
    public void setHasUnreadResponse(Boolean value) {
        // Passing null throws NullPointerException when it is unboxed into the primitive field.
        // The same applies to the other Boolean setters.
        _hasUnreadResponse = value;
    }

    /**
     * Gets the flag value indicating whether there is any response available
     */
    public Boolean hasAnyResponse() {
        return _hasAnyResponse;
    }

    /**
     * Sets the flag value indicating whether there is any response available
     */
    public void setHasAnyResponse(Boolean value) {
        _hasAnyResponse = value;
    }

    /**
     * Gets the flag value indicating whether responsible provider exists
     */
    public Boolean hasResponsibleProvider() {
        return _hasResponsibleProvider;
    }

    /**
     * Sets the flag value indicating whether responsible provider exists
     */
    public void setHasResponsibleProvider(Boolean value) {
        _hasResponsibleProvider = value;
    }

    /**
     * Gets the flag value indicating whether deleted response exists
     */
    public Boolean hasDeletedResponse() {
        return _hasDeletedResponse;
    }

    /**
     * Sets the flag value indicating whether deleted response exists
     */
    public void setHasDeletedResponse(Boolean value) {
        _hasDeletedResponse = value;
    }

    /**
     * Gets the flag value indicating whether eVisit was initiated by provider
     */
    public Boolean isProviderInitiated() {
        return _isProviderInitiated;
    }

    /**
     * Sets the flag value indicating whether eVisit was initiated by provider
     */
    public void setIsProviderInitiated(Boolean value) {
        _isProviderInitiated = value;
    }


    /**
     * Gets the EVisit status based on the object data, and the ECheckIn status
     */
    public EVisitStatus getEVisitStatus(boolean isECheckInDone) {
        // Checks run in priority order: an unread response outranks any response, which outranks a
        // deleted response, then an assigned provider, then a completed e-check-in. Reordering
        // them changes the status shown when several flags are true.
        if (hasUnreadResponse()) {
            return EVisit.EVisitStatus.NEW_MESSAGE;
        } else if (hasAnyResponse()) {
            return EVisit.EVisitStatus.READ_MESSAGE;
        } else if (hasDeletedResponse()) {
            return EVisitStatus.DELETED_RESPONSE;
        } else if (hasResponsibleProvider()) {
            return EVisit.EVisitStatus.UNDER_REVIEW;
        } else if (isECheckInDone) {
            return EVisit.EVisitStatus.SUBMITTED;
        }

        return EVisit.EVisitStatus.NOT_YET_SUBMITTED;

    }

    // endregion

    // region Parcelable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // strings first
        dest.writeString(_reasonForVisitId);
        dest.writeString(_reasonForVisit);

        // booleans
        boolean[] boolArray = new boolean[5];
        // The index positions must stay the same as in the Parcel constructor: unread, provider,
        // any, deleted, provider-initiated.
        boolArray[0] = _hasUnreadResponse;
        boolArray[1] = _hasResponsibleProvider;
        boolArray[2] = _hasAnyResponse;
        boolArray[3] = _hasDeletedResponse;
        boolArray[4] = _isProviderInitiated;
        dest.writeBooleanArray(boolArray);

    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<EVisit> CREATOR = new Parcelable.Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel parcelToRead) {
            return new EVisit(parcelToRead);
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };

    /**
     * Creates an eVisit from parcel
     *
     * @param src Parcel to read values from
     */
    public EVisit(@NonNull Parcel src) {
        // strings first
        _reasonForVisitId = src.readString();
        _reasonForVisit = src.readString();

        // booleans
        boolean[] boolArray = new boolean[5];
        src.readBooleanArray(boolArray);
        _hasUnreadResponse = boolArray[0];
        _hasResponsibleProvider = boolArray[1];
        _hasAnyResponse = boolArray[2];
        _hasDeletedResponse = boolArray[3];
        _isProviderInitiated = boolArray[4];
    }

    public EVisit() {
    }
    // endregion

}
