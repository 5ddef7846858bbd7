/*
 * Parses a notification group carrying both a default and a personalized time, passes it through a
 * parcel and checks both times against the values the original reports.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;

@RunWith(RobolectricTestRunner.class)
public class NotificationGroupTest {

    @Test
    public void theChosenTimeSurvivesAParcel() {
        NotificationGroup group = GsonUtil.getGson().fromJson("{\"Number\":1,\"DefaultTime\":\"1840-12-31T09:00:00Z\",\"PersonalizedTime\":\"1840-12-31T08:00:00Z\"}", NotificationGroup.class);
        NotificationGroup passed = CorePortal.throughAParcel(group);
        // Comparing with the original's getters rather than literals keeps the test independent of
        // how the times are held after parsing.
        assertEquals(group.getPersonalizedTime(), passed.getPersonalizedTime());
        assertEquals(group.getDefaultTime(), passed.getDefaultTime());
    }
}
