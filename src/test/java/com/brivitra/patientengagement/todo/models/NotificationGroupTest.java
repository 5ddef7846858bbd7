package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationGroupTest {

    @Test
    public void theChosenTimeSurvivesAParcel() {
        NotificationGroup group = GsonUtil.getGson().fromJson("{\"Number\":1,\"DefaultTime\":\"1840-12-31T09:00:00Z\",\"PersonalizedTime\":\"1840-12-31T08:00:00Z\"}", NotificationGroup.class);
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationGroup passed = NotificationGroup.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(group.getPersonalizedTime(), passed.getPersonalizedTime());
        assertEquals(group.getDefaultTime(), passed.getDefaultTime());
    }
}
