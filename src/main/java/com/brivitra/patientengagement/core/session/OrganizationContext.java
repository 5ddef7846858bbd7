/*
 * Root of the context hierarchy: stores only an organization id and resolves live objects on
 * demand through the ContextProvider singleton, so a context survives parceling while its data
 * stays in the provider. Subclasses add user, patient and encounter ids and append them to the
 * parcel after this one.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

public class OrganizationContext implements Parcelable {
    String organizationId;

    OrganizationContext(){

    }

    OrganizationContext(String organizationId){
        this.organizationId = organizationId;
    }

    public List<IPEUser> getUsers(){
        return ContextProvider.getInstance().getUsers(this.getOrganization());
    }

    /**
     * Returns null unless this id matches the provider's current organization, for example after
     * switching organizations or clearing.
     */
    public IPEOrganization getOrganization(){
        return ContextProvider.getInstance().findOrganization(this.organizationId);
    }

    @Override
    public boolean equals (Object other){
        if(other == null){
            return false;
        }else if(other.getClass().equals(OrganizationContext.class)){
            return (StringUtils.areEqual(((OrganizationContext) other).organizationId, this.organizationId));
        }else{
            return false;
        }
    }

    @Override
    public int hashCode(){
        // A null id hashes to 0; equal ids give equal hashes, matching equals.
        return organizationId == null ? 0 : organizationId.hashCode();
    }

    ///Parcelable Methods

    OrganizationContext(Parcel in) {
        organizationId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel in) {
            return new OrganizationContext(in);
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
