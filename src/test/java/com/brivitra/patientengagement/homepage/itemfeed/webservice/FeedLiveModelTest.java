/*
 * Loads the home page mixed feed through FeedLiveModel from a local portal that answers with two
 * subjects, then checks the subject order and the item types. The signed-in account comes back
 * first even though the reply lists it second, and each item is parsed into the class named by its
 * __type field.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.core.session.UserContext;
import epic.mychart.android.library.utilities.CorePortal;
import com.brivitra.patientengagement.homepage.SelectedPersonHelper;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FeedLiveModelTest {

    /** The 2019 feature bits that turn the home page on: HomePage and UseHomePage. */
    private static final long HOME_PAGE_FEATURES = 0x2L | 0x400000L;

    @Test
    public void homeFeedLoadsThePatientsItemsFirstFromThePortal() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2019Features>" + HOME_PAGE_FEATURES + "</Available2019Features>");
            Context context = RuntimeEnvironment.getApplication();
            // The other account is listed first in the reply, so the order checked below must come
            // from the model, not from the server.
            portal.publish("rest_2019/homepage/getmixeditemfeed", "application/json", "{\"Subjects\":["
                    + "{\"AccountID\":\"WPR9\",\"FeedItems\":[{\"__type\":\"FeedItem\",\"TopicId\":19,\"DisplayText\":\"Someone else's reminder\"}]},"
                    + "{\"AccountID\":\"WPR1\",\"FeedItems\":["
                    + "{\"__type\":\"FeedItem\",\"TopicId\":11,\"DisplayText\":\"Your flu shot is due\"},"
                    + "{\"__type\":\"MessageFeedItem:v2\",\"TopicId\":12,\"DisplayText\":\"New message from Dr. Grey\"}]}]}");

            // as the home page view sets up its model
            UserContext user = Session.getUserContext();
            FeedLiveModel model = new FeedLiveModel();
            // Falls back to the first selectable person when none is marked as selected.
            // findSelectedPerson runs twice, once for the test and once for the value.
            model.setPersonContext(SelectedPersonHelper.findSelectedPerson(user) == null ? user.getSelectablePersons().get(0)
                    : SelectedPersonHelper.findSelectedPerson(user), user.getSelectablePersons());
            // A raw one-slot array, because Java cannot create a generic array. The observer
            // lambda stores the emitted list in it.
            final List<MixedFeedSubject>[] feed = new List[1];
            model.getFeed(context, user).observeForever(subjects -> feed[0] = subjects);
            // the model shows an empty feed while it loads
            CorePortal.idleUntil(() -> feed[0] != null && !feed[0].isEmpty());

            // There must be exactly two subjects with the own account first, and the request log
            // serves as the failure message.
            assertEquals(CorePortal.requests(portal), 2, feed[0].size());
            assertEquals("WPR1", feed[0].get(0).getAccountId());
            List<FeedItem> items = feed[0].get(0).getFeedItems();
            assertEquals("Your flu shot is due", items.get(0).getDisplayText());
            // A type tag with a version suffix still maps to MessageFeedItem, while the plain tag
            // gives the base FeedItem.
            assertTrue(items.get(1) instanceof MessageFeedItem);
            assertEquals("New message from Dr. Grey", items.get(1).getDisplayText());
            assertEquals("WPR9", feed[0].get(1).getAccountId());
        }
    }
}
