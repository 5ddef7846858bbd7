/*
 * Identifies one encounter by organization, user, patient and encounter ids, adding only an
 * equality check to the encounter-level context it extends. Lookups of live objects and the parcel
 * layout come from the superclasses, which write and read organizationId, userId, patientId, then
 * encounterId.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

public class BedsideContext extends EncounterContext {
    BedsideContext(){}

    /**
     * ContextProvider.getBedsideContext calls this with ids taken from objects it has already
     * resolved.
     */
    BedsideContext(String organizationId, String userId, String patientId, String encounterId){
        super(organizationId, userId, patientId, encounterId);
    }

    @Override
    public boolean equals (Object other){
        if(other == null){
            return false;
        }else if(other.getClass().equals(BedsideContext.class)){
            BedsideContext otherBedsideContext = (BedsideContext) other;
            return (StringUtils.areEqual(otherBedsideContext.userId, this.userId) &&
                    StringUtils.areEqual(otherBedsideContext.organizationId, this.organizationId) &&
                    StringUtils.areEqual(otherBedsideContext.patientId, this.patientId) &&
                    StringUtils.areEqual(otherBedsideContext.encounterId, this.encounterId));
        }else{
            return false;
        }
    }

    ///Parcelable Methods

    BedsideContext(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Rebuilds through the Parcel constructor chain, reading fields in the order writeToParcel
     * wrote them.
     */
    public static final Creator<BedsideContext> CREATOR = new Creator<BedsideContext>() {
        @Override
        public BedsideContext createFromParcel(Parcel in) {
            return new BedsideContext(in);
        }

        @Override
        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
