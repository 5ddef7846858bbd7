package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscalationProviderTest {

    @Test
    public void aProviderPassedThroughAParcelKeepsItsId() {
        EscalationProvider provider = GsonUtil.getGson().fromJson("{\"Name\":\"Dr. Lee\",\"ObjectID\":\"P1\",\"PhotoURL\":\"photo/P1\",\"IsPCP\":true}", EscalationProvider.class);
        Parcel parcel = Parcel.obtain();
        provider.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EscalationProvider passed = EscalationProvider.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Dr. Lee", passed.getName());
        assertEquals("P1", passed.getObjectId());
        assertEquals("photo/P1", passed.getPhotoUrl());
    }
}
