package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.LoadStateViewModel;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.ExploreMoreGroupCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedItemCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.MixedFeedSubject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.LoadingFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page feed: a scrolling list of feed cards for every person the user can see, laid out
 * under the home page header. Scrolling the feed up collapses the header; the progress of that
 * collapse, from 0 (expanded) to 1 (collapsed), is reported to the FeedCollapseListener.
 */
public class FeedView extends RecyclerView implements FeedLiveModel.FeedItemListener<List<MixedFeedSubject>, FeedItem> {

    /**
     * Receives the collapse progress of the header above the feed and the actions of its cards.
     */
    public interface FeedCollapseListener extends HomePageMenuHandler {
        /**
         * @param offset The collapse progress, 0 when fully expanded and 1 when fully collapsed.
         */
        void onCollapseChanged(float offset);

        /**
         * Called when accessibility focus should move from the feed to the content above it.
         */
        void onFocusRequested(FeedView feedView);
    }

    /**
     * Listener for a feed shown on its own, outside the home page: links and menu items are opened
     * as deep links for the person they belong to, and there is no header to collapse.
     */
    public static class DefaultFeedListener implements FeedCollapseListener {
        @Override
        public void onCollapseChanged(float offset) {
            // A feed shown on its own has no header above it, so there is nothing to collapse.
        }

        @Override
        public void onFocusRequested(FeedView feedView) {
            feedView.requestFocus();
        }

        @Override
        public void handleMenuItem(Context context, IPEPerson person, ActionRequest menuItem) {
            handleLink(context, person, menuItem.getDeepLink(), null);
        }

        @Override
        public void handleLink(Context context, IPEPerson person, String url, String title) {
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                deepLinkComponentAPI.openDeepLink(context, person, url, title);
            }
        }
    }

    private final FeedAdapter adapter = new FeedAdapter();
    private final LinearLayoutManager layoutManager;
    private UserContext userContext;
    private FeedLiveModel liveModel;
    private LiveData<List<MixedFeedSubject>> feedData;
    private FeedCollapseListener listener;
    /**
     * Height of the header once collapsed: the feed's content can scroll up to this line.
     */
    private int headerOffset;
    /**
     * Distance from the top of the view to the first card while the header is expanded.
     */
    private int fullyExpandedOffset;
    /**
     * How far the content has been scrolled from its top, in pixels.
     */
    private int scrollDistance;
    private boolean readyForDisplay;

    public FeedView(Context context) {
        this(context, null);
    }

    public FeedView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        setClipToPadding(false);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The offset is summed from the scroll deltas rather than read from the list. It
                // never goes below 0, and only scrollToTop resets it.
                scrollDistance = Math.max(0, scrollDistance + dy);
                notifyCollapseValue();
            }
        });
    }

    /**
     * Connects the feed to its data and its listener; the cards appear once the feed is ready for
     * display.
     *
     * @param owner               The lifecycle the feed data is observed in.
     * @param userContext         The signed in user, whose persons the cards belong to.
     * @param headerOffset        Height of the collapsed header.
     * @param fullyExpandedOffset Least distance from the top to the first card with the header expanded; a larger
     *                            offset already set by the quick links below the header is kept.
     * @param liveModel           The model holding the feed.
     * @param listener            Receives the collapse progress and the card actions.
     */
    public void initialize(LifecycleOwner owner, UserContext userContext, int headerOffset, int fullyExpandedOffset, FeedLiveModel liveModel, FeedCollapseListener listener) {
        // Stops the previous feed from still calling onChanged after a second initialize.
        if (feedData != null) {
            feedData.removeObserver(this);
        }
        this.userContext = userContext;
        this.headerOffset = headerOffset;
        this.liveModel = liveModel;
        this.listener = listener;
        this.feedData = liveModel.getFeed(getContext(), userContext);
        // The field starts at 0, so the first call takes the given offset. Later calls only raise
        // it: 300 already set and 250 given keeps 300.
        setFullyExpandedOffset(Math.max(this.fullyExpandedOffset, fullyExpandedOffset));
        // Observation starts after every field is set, since LiveData may deliver its current
        // value at once and rebuild the cards.
        feedData.observe(owner, this);
        resetFeed();
    }

    public FeedLiveModel getLiveModel() {
        return liveModel;
    }

    @Override
    public void onChanged(List<MixedFeedSubject> subjects) {
        resetFeed();
    }

    @Override
    public void onFeedItemRemoved(List<MixedFeedSubject> subjects, FeedItem item) {
        // indexOf matches by equals, so an equal item elsewhere in the list would be removed
        // instead.
        int position = adapter.items.indexOf(item);
        if (position >= 0) {
            // Only this card is removed and animated; the other cards, including any person card,
            // zero state or spacer, are not rebuilt.
            adapter.items.remove(position);
            adapter.notifyItemRemoved(position);
        } else {
            // An item not in the list falls back to a full rebuild.
            resetFeed();
        }
    }

    /**
     * Builds the cards again from the current feed data.
     */
    public void resetFeed() {
        adapter.setItems(buildItems());
    }

    public void setReadyForDisplay(boolean readyForDisplay) {
        // Focus is requested only on a change from not ready to ready, not on each repeated true.
        boolean becameReady = readyForDisplay && !this.readyForDisplay;
        this.readyForDisplay = readyForDisplay;
        // Rebuilt every time, since buildItems shows only a loading card until ready.
        resetFeed();
        if (becameReady && listener != null && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            listener.onFocusRequested(this);
        }
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    /**
     * Moves the first card to the given distance from the top and reports the resulting collapse
     * progress.
     */
    public void setFullyExpandedOffset(int fullyExpandedOffset) {
        this.fullyExpandedOffset = fullyExpandedOffset;
        // The top padding, with clipToPadding off, starts the first card below the expanded
        // header, and cards can still scroll up through that space.
        setPadding(getPaddingLeft(), fullyExpandedOffset, getPaddingRight(), getPaddingBottom());
        notifyCollapseValue();
    }

    public void scrollToTop() {
        stopScroll();
        layoutManager.scrollToPositionWithOffset(0, 0);
        // A jump to a position reports a zero dy to onScrolled, so the distance is reset here by
        // hand.
        scrollDistance = 0;
        notifyCollapseValue();
    }

    /**
     * Scrolls just far enough for the header to be fully collapsed.
     */
    public void smoothCollapse() {
        // With a collapse distance of 200 and 50 already scrolled, this scrolls 150. Nothing
        // happens once collapsed.
        int remaining = getCollapseDistance() - scrollDistance;
        if (remaining > 0) {
            smoothScrollBy(0, remaining);
        }
    }

    /**
     * Reports the current collapse progress to the listener.
     */
    public void notifyCollapseValue() {
        if (listener != null) {
            listener.onCollapseChanged(getCollapseProgress());
        }
    }

    private int getCollapseDistance() {
        // An expanded offset of 300 and a header of 120 give 180. It is 0 when the collapsed
        // header is no shorter.
        return Math.max(0, fullyExpandedOffset - headerOffset);
    }

    private float getCollapseProgress() {
        int distance = getCollapseDistance();
        if (distance == 0) {
            // With nothing to collapse, any scroll at all counts as fully collapsed.
            return scrollDistance > 0 ? 1f : 0f;
        }
        // 90 of 180 gives 0.5; scrolling past the distance stays at 1.
        return Math.min(1f, (float) scrollDistance / distance);
    }

    /**
     * Flattens the feed into cards: before the feed is ready, or while it loads, a loading card;
     * otherwise, for each subject, a person card when the user sees several persons, the subject's
     * visible cards and its explore more group. A feed with no cards shows a zero state card, and a
     * spacer at the end lets the content scroll far enough to collapse the header.
     */
    private List<AbstractFeedItem> buildItems() {
        List<AbstractFeedItem> items = new ArrayList<>();
        List<MixedFeedSubject> subjects = feedData != null ? feedData.getValue() : null;
        // No model or an unspecified state count as loading too.
        boolean loading = liveModel == null || liveModel.getLoadState() == LoadStateViewModel.LoadState.LOADING
                || liveModel.getLoadState() == LoadStateViewModel.LoadState.UNSPECIFIED;
        // While reloading with subjects already present, those subjects show instead of the
        // loading card.
        if (!readyForDisplay || subjects == null || (loading && subjects.isEmpty())) {
            items.add(new LoadingFeedItem());
            return items;
        }

        boolean showPersons = userContext != null && userContext.hasMultiplePersons();
        for (MixedFeedSubject subject : subjects) {
            List<FeedItem> visibleItems = new ArrayList<>();
            if (subject.getFeedItems() != null) {
                for (FeedItem feedItem : subject.getFeedItems()) {
                    // Null and hidden cards are skipped, and they do not count toward the person
                    // card's total.
                    if (feedItem != null && !feedItem.isHidden()) {
                        visibleItems.add(feedItem);
                    }
                }
            }
            IPEPerson person = subject.findPerson(userContext);
            // A subject with no visible cards gets no person card, though its explore more group
            // is still added.
            if (showPersons && person != null && !visibleItems.isEmpty()) {
                items.add(new PersonFeedItem(person, visibleItems.size()));
            }
            items.addAll(visibleItems);
            if (subject.getExploreMoreGroupItem() != null) {
                items.add(subject.getExploreMoreGroupItem());
            }
        }
        // Checked before the spacer is added, so an explore more group alone counts as content.
        if (items.isEmpty()) {
            items.add(new ZeroStateFeedItem());
        }
        SpacerFeedItem spacer = new SpacerFeedItem();
        // Tall enough that even a short feed can scroll the full collapse distance. getHeight is 0
        // before the first layout.
        spacer.setHeight(getCollapseDistance() + getHeight());
        items.add(spacer);
        return items;
    }

    /**
     * Finds the person a card belongs to, so its actions run for that person.
     */
    @Nullable
    private IPEPerson findPerson(AbstractFeedItem item) {
        List<MixedFeedSubject> subjects = feedData != null ? feedData.getValue() : null;
        if (subjects != null) {
            for (MixedFeedSubject subject : subjects) {
                // Feed cards are matched by contains, which uses equals. The explore more group is
                // matched only by identity.
                if ((subject.getFeedItems() != null && subject.getFeedItems().contains(item)) || subject.getExploreMoreGroupItem() == item) {
                    return subject.findPerson(userContext);
                }
            }
        }
        // A card in no subject belongs to the model's current person.
        return liveModel != null ? liveModel.getCurrentPerson() : null;
    }

    private class FeedAdapter extends RecyclerView.Adapter<FeedCell> {
        private final List<AbstractFeedItem> items = new ArrayList<>();

        void setItems(List<AbstractFeedItem> newItems) {
            items.clear();
            items.addAll(newItems);
            // Every card is rebound, and no change animations run.
            notifyDataSetChanged();
        }

        /**
         * Each card's layout is its view type.
         */
        @Override
        public int getItemViewType(int position) {
            // onCreateViewHolder inflates the view type directly, so it must be a layout resource.
            return items.get(position).getViewHolderLayoutId();
        }

        @NonNull
        @Override
        public FeedCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.wp_hmp_feed_mychart_now) {
                return new MyChartNowFeedCell(view);
            } else if (viewType == R.layout.wp_hmp_feed_explore_more_group) {
                return new ExploreMoreGroupCell(view);
            }
            // Every layout besides the two above gets a plain feed item cell.
            return new FeedItemCell(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FeedCell holder, int position) {
            AbstractFeedItem item = items.get(position);
            // The owning person is looked up on every bind by walking the subjects.
            holder.bind(item, userContext, findPerson(item), listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
