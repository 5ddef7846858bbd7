/*
 * Reads an escalation provider from JSON, round-trips it through a parcel and checks that name,
 * object ID and photo URL come back. IsPCP is parsed but not asserted.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;

@RunWith(RobolectricTestRunner.class)
public class EscalationProviderTest {

    @Test
    public void aProviderPassedThroughAParcelKeepsItsId() {
        EscalationProvider provider = GsonUtil.getGson().fromJson("{\"Name\":\"Dr. Lee\",\"ObjectID\":\"P1\",\"PhotoURL\":\"photo/P1\",\"IsPCP\":true}", EscalationProvider.class);
        EscalationProvider passed = CorePortal.throughAParcel(provider);
        assertEquals("Dr. Lee", passed.getName());
        assertEquals("P1", passed.getObjectId());
        assertEquals("photo/P1", passed.getPhotoUrl());
    }
}
