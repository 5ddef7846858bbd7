/*
 * Checks how AttachmentHandler decides on and builds the viewer list for a message.
 * resolveViewerVisibility maps a confidentiality setting and a viewer setting to a visibility.
 * getMessageViewers turns a list of viewers into the list that is shown. buildViewersString joins
 * the chosen viewer ids with '|'.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting;
import epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting;
import epic.mychart.android.library.messages.GetMessageViewersResponse.ViewerVisibility;

@RunWith(RobolectricTestRunner.class)
public class AttachmentHandlerTest {

    @Test
    public void viewersAreListedByNameOnlyWhenTheSettingsAllowIt() {
        // The viewer setting alone doesn't decide: with NO_VIEWERS the result is GENERIC or HIDE
        // depending on confidentiality, and UNSPECIFIED gives names only when confidentiality is
        // also UNSPECIFIED.
        assertEquals(ViewerVisibility.SPECIFIC_NAMES, AttachmentHandler.resolveViewerVisibility(ConfidentialitySetting.YES, MessageViewerSetting.ALL_VIEWERS));
        assertEquals(ViewerVisibility.SPECIFIC_NAMES, AttachmentHandler.resolveViewerVisibility(ConfidentialitySetting.UNSPECIFIED, MessageViewerSetting.UNSPECIFIED));
        assertEquals(ViewerVisibility.GENERIC, AttachmentHandler.resolveViewerVisibility(ConfidentialitySetting.YES, MessageViewerSetting.NO_VIEWERS));
        assertEquals(ViewerVisibility.HIDE, AttachmentHandler.resolveViewerVisibility(ConfidentialitySetting.NO, MessageViewerSetting.NO_VIEWERS));
        assertEquals(ViewerVisibility.HIDE, AttachmentHandler.resolveViewerVisibility(ConfidentialitySetting.YES, MessageViewerSetting.UNSPECIFIED));

        Context context = RuntimeEnvironment.getApplication();
        // The viewer whose id equals the first of the two trailing ids is renamed to the "myself"
        // string and keeps its id; the second trailing id matches nobody in this list.
        ArrayList<MessageViewer> shown = AttachmentHandler.getMessageViewers(context,
                Arrays.asList(new MessageViewer("Pat Doe", "W1"), new MessageViewer("Sam Doe", "W2")),
                MessageViewerSetting.ALL_VIEWERS, ConfidentialitySetting.NO, "W1", "W9");
        assertEquals(2, shown.size());
        assertEquals(context.getString(R.string.wp_viewers_myself), shown.get(0).getName());
        assertEquals("W1", shown.get(0).getObjectId());
        assertEquals("Sam Doe", shown.get(1).getName());
        // With NO_VIEWERS and NO confidentiality the list comes back empty, matching the HIDE
        // result above.
        assertEquals(0, AttachmentHandler.getMessageViewers(context, Arrays.asList(new MessageViewer("Sam Doe", "W2")),
                MessageViewerSetting.NO_VIEWERS, ConfidentialitySetting.NO, "W1", "W9").size());
    }

    @Test
    public void viewersStringExpandsEveryoneElseLeavingOutTheProxyAndThePatient() {
        ArrayList<MessageViewer> children = new ArrayList<>(Arrays.asList(
                new MessageViewer("A", "A"), new MessageViewer("B", "B"), new MessageViewer("P", "P"), new MessageViewer("S", "S")));
        // The "*" entry stands for everyone else among the record's viewers.
        ArrayList<MessageViewer> allowed = new ArrayList<>(Arrays.asList(new MessageViewer("A", "A"), new MessageViewer("Others", "*")));
        // Worked case: picks A and "*", viewers A, B, P, S, with P and S left out, so "*" expands
        // to A and B; A appears twice, once from its own pick and once from the expansion.
        assertEquals("A|A|B", AttachmentHandler.buildViewersString(allowed, children, "P", "S"));
        // An explicit pick is kept even when it is one of the ids left out of the "*" expansion.
        assertEquals("B|P", AttachmentHandler.buildViewersString(
                new ArrayList<>(Arrays.asList(new MessageViewer("B", "B"), new MessageViewer("P", "P"))), children, "P", "S"));
        // With nobody picked, every viewer of the record is named.
        assertEquals("A|B|P|S", AttachmentHandler.buildViewersString(new ArrayList<>(), children, "P", "S"));
    }
}
