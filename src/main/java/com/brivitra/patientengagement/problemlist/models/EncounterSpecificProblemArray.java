/*
 * Wraps the problem array found under the ProblemList key of a Gson-parsed response, and passes it
 * through a Parcel as a typed array whose elements are rebuilt by the element CREATOR.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The model for the problem list which implements {@link Parcelable}.
 * It holds an array of the items in the problem list.
 */
public class EncounterSpecificProblemArray implements Parcelable {
    @SerializedName("ProblemList")
    private final EncounterSpecificProblem[] problemList;

    public EncounterSpecificProblem[] getProblemList() {
        return problemList;
    }

    private EncounterSpecificProblemArray(Parcel in) {
        // createTypedArray mirrors the writeTypedArray call below, so it reads back the array
        // length and then each element through EncounterSpecificProblem's own parcel order.
        problemList = in.createTypedArray(EncounterSpecificProblem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(problemList, flags);
    }

    public static final Parcelable.Creator<EncounterSpecificProblemArray> CREATOR = new Parcelable.Creator<EncounterSpecificProblemArray>() {
        @Override
        public EncounterSpecificProblemArray createFromParcel(Parcel in) {
            return new EncounterSpecificProblemArray(in);
        }

        @Override
        public EncounterSpecificProblemArray[] newArray(int size) {
            return new EncounterSpecificProblemArray[size];
        }
    };
}
