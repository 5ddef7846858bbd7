/*
 * Gson fills the encounter and onboarding message from the "Encounter" and "OnboardingMessage"
 * keys, and the object is passed between Android components as a Parcelable. getTheme derives the
 * theme from the encounter's context id and falls back to NowContext.None when there is no
 * encounter.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** Defines the complete representation of a MyChart Now instance. */
public class NowInfo implements Parcelable {

    @SerializedName("Encounter")
    private NowEncounter encounter;

    @SerializedName("OnboardingMessage")
    private String onboardingMessage;

    /**
     * This constructor is reachable only through CREATOR. The reads must follow the order of
     * writeToParcel, encounter first and then the message; swapping them would misread the parcel.
     */
    private NowInfo(Parcel in) {
        this.encounter = in.readParcelable(NowEncounter.class.getClassLoader());
        this.onboardingMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.encounter, flags);
        dest.writeString(this.onboardingMessage);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static final Creator<NowInfo> CREATOR = new Creator<NowInfo>() {
        @Override
        public NowInfo createFromParcel(Parcel in) {
            return new NowInfo(in);
        }

        @Override
        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public NowEncounter getEncounter() { return encounter; }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public String getOnboardingMessage() { return onboardingMessage; }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public NowContext getTheme(){
        if(encounter != null){
            return encounter.getContextId();
        } else {
            return NowContext.None;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
