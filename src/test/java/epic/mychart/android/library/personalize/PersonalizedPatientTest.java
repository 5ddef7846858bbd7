/*
 * Checks that PersonalizedPatient holds nickname and photo edits apart from the patient it was
 * built from. Setting the same name, or a blank one, counts as no change. A trimmed new name
 * counts as a change but reaches the patient only on saveChanges. Deleting the photo is also a
 * pending change.
 */
package epic.mychart.android.library.personalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalizedPatientTest {

    @Test
    public void pendingNicknameAndPhotoEditsCountAsChangesUntilSaved() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            Context context = RuntimeEnvironment.getApplication();
            PatientAccess patient = Session.getPatientAccess(0);
            PersonalizedPatient edits = new PersonalizedPatient(context, patient);
            assertFalse(edits.hasChanges(context));
            assertEquals("Pat Doe", edits.getDisplayName());

            edits.setDisplayName("Pat Doe");
            assertFalse(edits.hasChanges(context));
            // A blank name is ignored: the display name stays the current one and hasChanges stays
            // false.
            edits.setDisplayName("   ");
            assertEquals("Pat Doe", edits.getDisplayName());
            assertFalse(edits.hasChanges(context));

            // Surrounding spaces are trimmed, so the padded name is stored as "Patsy".
            edits.setDisplayName("  Patsy ");
            assertEquals("Patsy", edits.getDisplayName());
            assertTrue(edits.hasChanges(context));
            // Before saving, the patient still has its old nickname.
            assertEquals("Pat Doe", patient.getNickname());

            edits.saveChanges();
            assertEquals("Patsy", patient.getNickname());

            // A fresh edit object on the same patient checks photo deletion on its own.
            PersonalizedPatient photoEdits = new PersonalizedPatient(context, patient);
            photoEdits.deletePhoto();
            assertTrue(photoEdits.hasChanges(context));
            assertNull(photoEdits.getPhoto(context));
            assertEquals(PhotoStatus.PHOTO_DELETED, photoEdits.getPhotoStatus());
        }
    }
}
