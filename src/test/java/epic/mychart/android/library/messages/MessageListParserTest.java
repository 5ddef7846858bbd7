/*
 * Parses a canned message-list XML response through XmlUtils.parseObject into MessageListParser.
 * It checks the messages in order, their read flags, organization info, body line endings and
 * reply reason, plus the incremental-loading trackers and the load-more flag. A second, empty
 * response checks that a missing LoadMore element leaves the flag null rather than false.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class MessageListParserTest {

    @Test
    public void messageListResponseGivesMessagesPagingTrackersAndTheLoadMoreFlag() {
        // The second message has no Read element, so isRead is expected to be false. Its Note_ID
        // element is expected to leave the no-reply reason unspecified.
        MessageListParser parser = XmlUtils.parseObject("<GetMessageListResponse><MessageList>"
                + "<Message><ObjectID>M1</ObjectID><Subject>First</Subject><Read>true</Read>"
                + "<OrgInfo><OrganizationID>O2</OrganizationID><OrganizationName>Far Clinic</OrganizationName><IsExternal>true</IsExternal></OrgInfo></Message>"
                + "<Message><ObjectID>M2</ObjectID><Subject>Second</Subject><Body>Line one\r\nLine two</Body><Note_ID>x</Note_ID></Message>"
                + "</MessageList><nextMessagesMap><IncrementalLoadingTracker>"
                + "<Organization><OrganizationID>O2</OrganizationID><IsExternal>true</IsExternal></Organization><NextItemID>N5</NextItemID>"
                + "</IncrementalLoadingTracker></nextMessagesMap><LoadMore>true</LoadMore></GetMessageListResponse>",
                "GetMessageListResponse", MessageListParser.class);

        assertEquals(2, parser.getMessages().size());
        Message first = parser.getMessages().get(0);
        assertEquals("M1", first.getMessageId());
        assertTrue(first.isRead());
        assertEquals("Far Clinic", first.getOrganization().getOrganizationName());
        assertTrue(first.getOrganization().isExternal());
        Message second = parser.getMessages().get(1);
        assertEquals("Second", second.getSubject());
        assertFalse(second.isRead());
        // The CRLF in the body comes back as a single newline.
        assertEquals("Line one\nLine two", second.getBody());
        assertEquals(Message.NoReplyReason.kNoReplyReasonUnspecified, second.getNoReplyReason());
        assertEquals(1, parser.getTrackers().size());
        assertEquals("N5", parser.getTrackers().get(0).getNextItemId());
        // The tracker's organization is read from its own nested Organization element, apart from
        // the OrgInfo on the message.
        assertEquals("O2", parser.getTrackers().get(0).getOrganization().getOrganizationId());
        // getLoadMore returns a Boolean object, which lets the empty case below be null.
        assertEquals(Boolean.TRUE, parser.getLoadMore());

        assertNull(XmlUtils.parseObject("<GetMessageListResponse><MessageList/></GetMessageListResponse>",
                "GetMessageListResponse", MessageListParser.class).getLoadMore());
    }
}
