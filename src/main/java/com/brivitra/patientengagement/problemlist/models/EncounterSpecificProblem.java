/*
 * Holds one problem recorded for an encounter, filled by Gson from the annotated keys and passed
 * between Android components through a Parcel. The adapter reads the name to sort and label rows
 * and the principal flag to split this problem from the others. It reads the education flag to
 * decide whether to bind inline education, where the id serves as the key.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

/**
 * The model for the problem list. It represents a single "problem" that has been specified for this encounter.
 */
public class EncounterSpecificProblem implements Parcelable, IInlineEducationSource {
    @SerializedName("ID")
    private final String id;
    @SerializedName("Name")
    private final String name;
    @SerializedName("IsPrincipal")
    private final boolean isPrincipal;
    @SerializedName("IsResolved")
    private final boolean isResolved;
    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;

    public String getName() {
        return name;
    }

    public boolean isPrincipal() {
        return isPrincipal;
    }

    public boolean hasEducationSource() { return hasEducationSource;}

    @Override
    public InlineEducationType getType() {
        // Every problem reports the diagnoses education type, and getKey pairs that type with the
        // problem's id.
        return InlineEducationType.DIAGNOSES;
    }

    @Override
    public String getKey() {
        return id;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, and each boolean travels as
     * one byte, with any nonzero byte read as true. Reordering either side alone would shift every
     * later field.
     */
    private EncounterSpecificProblem(Parcel in) {
        id = in.readString();
        name = in.readString();
        isPrincipal = in.readByte() != 0;
        isResolved = in.readByte() != 0;
        hasEducationSource = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (isPrincipal ? 1 : 0));
        dest.writeByte((byte) (isResolved ? 1 : 0));
        dest.writeByte((byte) (hasEducationSource ? 1 : 0));
    }

    public static final Parcelable.Creator<EncounterSpecificProblem> CREATOR = new Parcelable.Creator<EncounterSpecificProblem>() {
        @Override
        public EncounterSpecificProblem createFromParcel(Parcel in) {
            return new EncounterSpecificProblem(in);
        }

        @Override
        public EncounterSpecificProblem[] newArray(int size) {
            return new EncounterSpecificProblem[size];
        }
    };
}
