/*
 * Binds any FeedItem entry to a card whose layout may hold only some of the possible parts. The
 * constructor looks each part up once, and a part is null when the inflated layout lacks its id;
 * bind skips null parts. bind then goes through the parts in a fixed order, choosing what to show
 * from the entry's concrete type. It finishes by handing the entry, its text, the person and the
 * menu handler to the action buttons. Subclasses can also use getPatientContext, which builds the
 * context for provider bubbles.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.SideBarLineView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AnnouncementFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AvsFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.TestResultFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;

/**
 * The card of a feed item. Each item's layout holds the parts it needs (side bar, text, visit
 * details, a provider's message bubble, action buttons); the parts a layout lacks are skipped.
 */
public class FeedItemCell extends FeedCell {
    @Nullable
    private final SideBarLineView sideBar;
    @Nullable
    private final FeedDisplayTextControl displayTextControl;
    @Nullable
    private final FeedVisitDetailsControl visitDetailsControl;
    @Nullable
    private final ProviderTextBubbleControl providerBubbleControl;
    @Nullable
    private final FeedActionButtonsControl actionButtonsControl;
    @Nullable
    private final ImageView zeroStateImage;

    public FeedItemCell(View itemView) {
        super(itemView);
        sideBar = itemView.findViewById(R.id.wp_feed_side_bar);
        displayTextControl = itemView.findViewById(R.id.wp_feed_display_text_control);
        visitDetailsControl = itemView.findViewById(R.id.wp_feed_visit_details_control);
        providerBubbleControl = itemView.findViewById(R.id.wp_feed_provider_bubble_control);
        actionButtonsControl = itemView.findViewById(R.id.wp_feed_action_buttons_control);
        zeroStateImage = itemView.findViewById(R.id.wp_feed_zero_state_image);
    }

    @Override
    public void bind(AbstractFeedItem item, UserContext userContext, @Nullable IPEPerson person, HomePageMenuHandler handler) {
        // Entries that are not a FeedItem leave the card as an earlier bind set it.
        if (!(item instanceof FeedItem)) {
            return;
        }
        FeedItem feedItem = (FeedItem) item;
        Context context = itemView.getContext();

        // The error item is built without text; it gets the generic message and a retry action.
        if (feedItem instanceof ErrorFeedItem && feedItem.getDisplayText() == null) {
            ((ErrorFeedItem) feedItem).setDisplayText(context.getString(R.string.wp_generic_servererror));
            ((ErrorFeedItem) feedItem).setErrorAction(context.getString(R.string.wp_home_feed_retry));
        }

        // A spacer's height comes from the item and replaces the root view's layout height.
        // Calling setLayoutParams again is what makes the view apply the changed height.
        if (feedItem instanceof SpacerFeedItem) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = ((SpacerFeedItem) feedItem).getHeight();
            itemView.setLayoutParams(params);
        }

        if (sideBar != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so content sits in
            // the same place whether or not the bar is drawn.
            sideBar.setVisibility(feedItem.shouldShowSideBar() ? View.VISIBLE : View.INVISIBLE);
        }

        if (displayTextControl != null) {
            // The generic bind runs first. Announcements then overwrite its text with title plus
            // body, and person items overwrite it with the person's display name in semi-bold; a
            // person item with a null person keeps the generic text.
            displayTextControl.bind(feedItem);
            if (feedItem instanceof AnnouncementFeedItem) {
                AnnouncementFeedItem announcement = (AnnouncementFeedItem) feedItem;
                displayTextControl.setDisplayTextWithSubtext(announcement.getTitleDisplayText(), announcement.getBodyDisplayText());
            } else if (feedItem instanceof PersonFeedItem && ((PersonFeedItem) feedItem).getPerson() != null) {
                displayTextControl.setSemiBoldText(((PersonFeedItem) feedItem).getPerson().getDisplayName(context, false));
            }
        }

        if (visitDetailsControl != null) {
            // Only UpcomingVisitFeedItem and AvsFeedItem carry visit details; for other items the
            // control keeps whatever it last showed.
            if (feedItem instanceof UpcomingVisitFeedItem) {
                visitDetailsControl.bind(((UpcomingVisitFeedItem) feedItem).getVisitDetails());
            } else if (feedItem instanceof AvsFeedItem) {
                visitDetailsControl.bind(((AvsFeedItem) feedItem).getVisitDetails());
            }
        }

        if (providerBubbleControl != null) {
            // Null when the person is not a patient or there is no user context. It goes into the
            // bubble's view model for both message and test result items.
            PatientContext patientContext = getPatientContext(userContext, person);
            if (feedItem instanceof MessageFeedItem) {
                MessageFeedItem message = (MessageFeedItem) feedItem;
                // A message passes its own hasNoPreview flag, where a test result passes false.
                providerBubbleControl.bind(new ProviderTextBubbleViewModel(message.getBodyPreviewDisplayText(), message.hasNoPreview(),
                        message.getSenderDisplayText(), message, patientContext));
            } else if (feedItem instanceof TestResultFeedItem) {
                TestResultFeedItem result = (TestResultFeedItem) feedItem;
                // A result without a provider comment hides the bubble with GONE, freeing its
                // space. The visibility is set on every bind because a recycled card may have
                // hidden the bubble for an earlier result.
                providerBubbleControl.setVisibility(result.hasComment() ? View.VISIBLE : View.GONE);
                if (result.hasComment()) {
                    providerBubbleControl.bind(new ProviderTextBubbleViewModel(result.getCommentPreviewDisplayText(), false,
                            result.getProviderDisplayText(), result, patientContext));
                }
            }
        }

        // Only zero-state items supply an image resource; other items leave the image view as it
        // was.
        if (zeroStateImage != null && feedItem instanceof ZeroStateFeedItem) {
            zeroStateImage.setImageResource(((ZeroStateFeedItem) feedItem).getDrawableId());
        }

        if (actionButtonsControl != null) {
            // The text passed here is the item's display text, which for an error item built
            // without text is the generic server error set above. The item itself fills the fifth
            // argument too, where explore-more rows pass null.
            actionButtonsControl.bind(feedItem, feedItem.getDisplayText(), person, handler, feedItem, false);
        }
    }

    /**
     * The patient context of the person a card belongs to, used for provider photos; null when the
     * person is not a patient.
     */
    @Nullable
    protected static PatientContext getPatientContext(UserContext userContext, @Nullable IPEPerson person) {
        // Both a missing user context and a person who is not an IPEPatient give null, so callers
        // must handle a missing patient context. The cast below relies on this check.
        if (userContext == null || !(person instanceof IPEPatient)) {
            return null;
        }
        return ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
    }
}
