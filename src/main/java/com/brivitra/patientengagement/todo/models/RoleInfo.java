/*
 * Bundles a contact's role details: a relationship, a PCP type and a specialty, each its own
 * Parcelable. Gson fills them from nested JSON objects, and the parcel methods write and read all
 * three in one fixed order so the object can cross Android component boundaries. The getters
 * return the stored objects directly.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

public class RoleInfo implements Parcelable{
    //Information about the relationship of the contact to the patient
    @SerializedName("Relationship")
    private Relationship relationship;
    //Provides additional information about a PCP's type
    @SerializedName("PCPType")
    private PcpType pcpType;

    //Provides additional information about a physician's specialty
    @SerializedName("Specialty")
    private Specialty specialty;

    public RoleInfo(){};

    /**
     * readParcelable gives back null wherever writeParcelable stored a null, so any role part that
     * is absent stays null after the round trip.
     */
    public RoleInfo(Parcel in){
        relationship = in.readParcelable(Relationship.class.getClassLoader());
        pcpType = in.readParcelable(PcpType.class.getClassLoader());
        specialty = in.readParcelable(Category.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        // Order must stay relationship, PCP type, specialty to match the Parcel constructor.
        out.writeParcelable(relationship, flags);
        out.writeParcelable(pcpType, flags);
        out.writeParcelable(specialty, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoleInfo> CREATOR = new Creator<RoleInfo>() {

        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    public Relationship getRelationship(){
        return relationship;
    }

    public PcpType getPcpType(){
        return pcpType;
    }

    public Specialty getSpecialty(){
        return specialty;
    }
}
