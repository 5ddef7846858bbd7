/*
 * Adds an encounter id to the patient-level context and resolves it into the live encounter held
 * by ContextProvider. Each lookup walks organization, user, patient, then encounter, so results
 * follow the provider's current state.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

public abstract class EncounterContext extends PatientContext implements Parcelable {
    /**
     * Matched against IPEEncounter.getContactSerialNumber by ContextProvider.findEncounter.
     */
    String encounterId;

    EncounterContext(){

    }

    EncounterContext(String organizationId, String userId, String patientId, String encounterId){
        super(organizationId, userId, patientId);
        this.encounterId = encounterId;
    }

    public IPEEncounter getEncounter(){
        IPEOrganization currentOrg = this.getOrganization();
        IPEUser u = this.getUser();
        IPEPatient p = this.getPatient();
        if(currentOrg != null && u!= null && p != null){
            return ContextProvider.getInstance().findEncounter(currentOrg.getOrganizationId(), u.getPersonId(), p.getPersonId(), this.encounterId);
        }else {
            return null;
        }
    }

    /**
     * Uses the resolved encounter's unique contact identifier, else its serial number, else an
     * empty string; once the encounter no longer resolves, as after ContextProvider.clear, the
     * hash falls back to the empty-string form.
     */
    @Override
    public int hashCode() {
        String enc = "";
        if(this.getEncounter() != null){
            if(!StringUtils.isEmpty(this.getEncounter().getUniqueContactIdentifier())){
                enc = this.getEncounter().getUniqueContactIdentifier();
            }else if(!StringUtils.isEmpty(this.getEncounter().getContactSerialNumber())){
                enc = this.getEncounter().getContactSerialNumber();
            }

        }
        return Objects.hash(userId, organizationId, patientId, enc);
    }

    ///Parcelable Methods
    EncounterContext(Parcel in) {
        // Superclass fields are read first, mirroring writeToParcel, which appends encounterId
        // last.
        super(in);
        encounterId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(encounterId);
    }


}
