/*
 * Adds a user id to the organization-level context and resolves the live user and that user's
 * patients through ContextProvider. Its selectable-person list combines the user and those
 * patients. Equality uses organization and user ids, with hashing inherited from
 * OrganizationContext, which uses organizationId alone.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserContext extends OrganizationContext implements Parcelable {
    String userId;

    UserContext(){

    }

    UserContext(String organizationId, String userId){
        super(organizationId);
        this.userId = userId;
    }

    public IPEUser getUser(){
        IPEOrganization currentOrg = this.getOrganization();
        if(currentOrg != null){
            return ContextProvider.getInstance().findUser(currentOrg.getOrganizationId(), this.userId);
        }else {
            return null;
        }
    }

    /**
     * Null when organization or user no longer resolves, or when no patient list was set for the
     * user.
     */
    public List<IPEPatient> getPatients(){
        return ContextProvider.getInstance().getPatients(this.getOrganization(), this.getUser());
    }

    /**
     * The user comes first, and only when it has no patient of its own; the user's patient list
     * follows. Example: a user without its own patient and two listed patients gives three
     * persons. Never returns null.
     */
    public List<IPEPerson> getSelectablePersons(){
        List<IPEPerson> persons = new ArrayList<>();

        final IPEUser user = getUser();
        if (user != null && user.getPatient() == null){
            persons.add(user);
        }

        final List<IPEPatient> patients = getPatients();
        if (patients != null && patients.size() > 0){
            persons.addAll(patients);
        }

        return persons;
    }

    public boolean hasMultiplePersons(){
        return (getSelectablePersons().size() > 1);
    }

    public boolean equals (Object other){
        if(other == null){
            return false;
        } else if(other.getClass().equals(UserContext.class)) {
            return matchesUserContext((UserContext)other);
        } else {
            return false;
        }
    }

    /**
     * Compares organization and user ids only, ignoring class, so any subclass context matches on
     * those two fields.
     */
    public boolean matchesUserContext(UserContext other){
        if(other == null){
            return false;
        }else {
            return (StringUtils.areEqual(other.userId, this.userId) &&
                    StringUtils.areEqual(other.organizationId, this.organizationId));
        }
    }

    ///Parcelable Methods
    UserContext(Parcel in) {
        super(in);
        // Read after OrganizationContext's field to mirror writeToParcel order.
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
    }

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel in) {
            return new UserContext(in);
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };
}
