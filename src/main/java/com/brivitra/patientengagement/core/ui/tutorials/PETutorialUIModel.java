/*
 * Holds a tutorial's id, its step list and a runtime patient context, and lets the steps travel
 * between Android components as a Parcelable. Gson fills the id and the steps from the JSON keys
 * tutorialId and tutorialSteps. Callers set the patient context afterwards. The parcel round trip
 * through writeToParcel, CREATOR and the private constructor carries only the step list.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An object containing the data for a tutorial.
 */
public class PETutorialUIModel implements Parcelable {
    @SerializedName("tutorialId")
    private String tutorialId;
    //Not part of JSON parsing.
    private PatientContext patientContext;
    @SerializedName("tutorialSteps")
    private List<PETutorialStepUIModel> tutorialSteps;

    PETutorialUIModel(@NonNull List<PETutorialStepUIModel> tutorialSteps) {
        this.tutorialSteps = tutorialSteps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads back exactly this one typed list, so any field
        // added here must also be read there, in the same order.
        dest.writeTypedList(tutorialSteps);
    }

    @NonNull
    List<PETutorialStepUIModel> getTutorialSteps() {
        return tutorialSteps;
    }

    public String getTutorialId() {
        return tutorialId;
    }

    public void setPatientContext(@Nullable PatientContext currentPatientContext) {
        patientContext = currentPatientContext;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    private PETutorialUIModel(Parcel source) {
        tutorialSteps = source.createTypedArrayList(PETutorialStepUIModel.CREATOR);
    }

    public static final Parcelable.Creator<PETutorialUIModel> CREATOR = new Parcelable.Creator<PETutorialUIModel>() {
        public PETutorialUIModel createFromParcel(Parcel source) {
            return new PETutorialUIModel(source);
        }

        public PETutorialUIModel[] newArray(int size) {
            return new PETutorialUIModel[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
}
