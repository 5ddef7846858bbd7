/*
 * Signs in against a local portal whose answer adds a selectable person with account WPR2. It
 * stores that person as the signed-in user's selection, then checks that reading the selection
 * back returns the same account.
 */
package com.brivitra.patientengagement.homepage;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.session.UserContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SelectedPersonHelperTest {

    @Test
    public void thePersonStoredForTheAccountIsFound() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, "<PatientAccess><AccountID>WPR2</AccountID><Name>Kid Doe</Name></PatientAccess>");
            UserContext user = Session.getUserContext();
            // Index 1 must be the WPR2 entry from the sign-in answer for the assertion below to
            // hold.
            SelectedPersonHelper.setSelectedPerson(user, user.getSelectablePersons().get(1));

            assertEquals("WPR2", SelectedPersonHelper.findSelectedPerson(user).getPersonId());
        }
    }
}
