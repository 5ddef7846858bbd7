/*
 * Reads an appointment from JSON with a nested visit type, department and component appointment
 * list, then sends it through a parcel round trip. It checks that the flat getters still return
 * the nested names and the child appointment's CSN afterwards.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    @Test
    public void anAppointmentPassedThroughAParcelComesBackWhole() {
        Appointment appointment = GsonUtil.getGson().fromJson("{\"CSN\":\"100\",\"VisitType\":{\"Name\":\"Office Visit\"},"
                + "\"PrimaryDepartment\":{\"ID\":\"D1\",\"Name\":\"Cardiology\"},\"ComponentAppointments\":[{\"CSN\":\"101\"}]}", Appointment.class);
        // The copy is checked field by field, so a field dropped while writing or reading the
        // parcel fails here.
        Appointment passed = CorePortal.throughAParcel(appointment);
        assertEquals("100", passed.getCsn());
        assertEquals("Office Visit", passed.getVisitTypeName());
        assertEquals("Cardiology", passed.getPrimaryDepartmentName());
        assertEquals("101", passed.getComponentAppointments().get(0).getCsn());
    }
}
