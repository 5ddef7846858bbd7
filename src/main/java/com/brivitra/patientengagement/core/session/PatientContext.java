/*
 * Adds a patient id to the user-level context; getPatient resolves organization, then user, then
 * the patient among that user's patients in ContextProvider. Equality and hashing use the three
 * ids, and the parcel carries organizationId, userId, then patientId.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

public class PatientContext extends UserContext implements Parcelable {
    String patientId;

    PatientContext(){

    }

    PatientContext(String organizationId, String userId, String patientId){
        super(organizationId, userId);
        this.patientId = patientId;
    }

    public IPEPatient getPatient(){
        IPEOrganization currentOrg = this.getOrganization();
        IPEUser u = this.getUser();
        if(currentOrg != null && u!= null){
            return ContextProvider.getInstance().findPatient(currentOrg.getOrganizationId(), u.getPersonId(), this.patientId);
        }else {
            return null;
        }
    }

    /**
     * True when the user does not resolve or has no patient of its own; otherwise compares by
     * reference the user's own patient with the patient this context resolves, so an equal but
     * separate object still counts as switched.
     */
    public boolean isPatientSwitched(){
        IPEUser user = getUser();
        if (user == null){
            return true;
        } else if (getUser().getPatient() == null){
            return true;
        } else {
            return !(getUser().getPatient() == getPatient());
        }
    }

    /**
     * True when nothing can be changed for the patient through this context: its user or patient
     * no longer resolves, as after ContextProvider.clear on sign-out.
     */
    public boolean isReadOnly(){
        return getUser() == null || getPatient() == null;
    }

    /**
     * Overrides Object.equals; the exact-class check means a BedsideContext never equals a
     * PatientContext, even with matching ids.
     */
    public boolean equals (Object other){
        if(other == null){
            return false;
        } else if(other.getClass().equals(PatientContext.class)) {
            return matchesPatientContext((PatientContext)other);
        } else {
            return false;
        }
    }

    /**
     * Ignores the runtime class, so a subclass such as BedsideContext matches on its organization,
     * user and patient ids alone.
     */
    public boolean matchesPatientContext(PatientContext other){
        if(other == null){
            return false;
        }else {
            return (StringUtils.areEqual(other.userId, this.userId) &&
                    StringUtils.areEqual(other.organizationId, this.organizationId) &&
                    StringUtils.areEqual(other.patientId, this.patientId));
        }
    }

    @Override
    public int hashCode() {
        // Built from the same three ids equals compares, keeping equal contexts' hashes equal.
        return Objects.hash(userId, organizationId, patientId);
    }

    ///Parcelable Methods
    PatientContext(Parcel in) {
        // Must follow super(in), since UserContext fields precede patientId in the parcel.
        super(in);
        patientId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(patientId);
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel in) {
            return new PatientContext(in);
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
