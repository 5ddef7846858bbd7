package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The card of an ongoing stay. Besides the usual parts it lists the stay's details, and tapping it
 * opens the stay's activities with the card's header carried over as a shared element.
 */
public class MyChartNowFeedCell extends FeedItemCell {
    /**
     * The deep link of the stay's home screen, opened when the card has no action of its own.
     */
    private static final String NOW_HOME_LINK = "epichttp://MyChartNow/Home";
    /**
     * Set on the header in the constructor and paired with it on tap. Both uses read this one
     * constant, so they always match.
     */
    private static final String HEADER_TRANSITION_NAME = "wp_mychart_now_feed_header";

    /**
     * Request to open the activities of a stay, carrying the views shared with the screen it opens.
     */
    public static class MyChartNowNavigation implements ActionRequest {
        private final MyChartNowFeedItem item;
        private final Pair<View, String>[] sharedElements;

        public MyChartNowNavigation(MyChartNowFeedItem item, Pair<View, String>[] sharedElements) {
            this.item = item;
            this.sharedElements = sharedElements;
        }

        public Pair<View, String>[] getSharedElements() {
            return sharedElements;
        }

        @Override
        public String getId() {
            // The stay's context ID doubles as the request's ID.
            return item.getNowContextId();
        }

        @Override
        public CharSequence getTitle() {
            return item.getEncounterReasonDisplayText();
        }

        /**
         * The card's primary action link, or the stay's home screen when it has none.
         */
        @Override
        public String getDeepLink() {
            // A missing primary action, or one with a null or empty URI, falls back to the stay's
            // home screen.
            if (item.getPrimaryAction() != null && !StringUtils.isNullOrEmpty(item.getPrimaryAction().getUri())) {
                return item.getPrimaryAction().getUri();
            }
            return NOW_HOME_LINK;
        }

        @Override
        public IImageDataSource getImageDataSource(Context context) {
            return item.getIcon(context);
        }

        @Override
        public String[] getKeywords() {
            // No keywords; an empty array rather than null.
            return new String[0];
        }
    }

    private final View header;
    @Nullable
    private final TextView detailsText;

    public MyChartNowFeedCell(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.wp_feed_now_header);
        detailsText = itemView.findViewById(R.id.wp_feed_now_details);
        // Set once, since the header view belongs to this card for its whole life.
        header.setTransitionName(HEADER_TRANSITION_NAME);
    }

    @Override
    public void bind(AbstractFeedItem item, UserContext userContext, @Nullable final IPEPerson person, final HomePageMenuHandler handler) {
        // The shared parts are bound first. Entries that aren't stays stop here without a click
        // listener being set.
        super.bind(item, userContext, person, handler);
        if (!(item instanceof MyChartNowFeedItem)) {
            return;
        }
        final MyChartNowFeedItem nowItem = (MyChartNowFeedItem) item;

        // Layouts without a details view skip this.
        if (detailsText != null) {
            // Each detail the server sent goes on its own line, in the order the card reads.
            List<String> lines = new ArrayList<>();
            addLine(lines, nowItem.getEncounterReasonDisplayText());
            addLine(lines, nowItem.getDepartmentDisplayText());
            addLine(lines, nowItem.getStartDateDisplayText());
            addLine(lines, nowItem.getEndDateDisplayText());
            addLine(lines, nowItem.getWhatsNewDisplayText());
            detailsText.setText(TextUtils.join("\n", lines));
            // With no details at all the view is hidden instead of leaving an empty line. With
            // only a reason and a start date, the text is "reason\nstart".
            detailsText.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The listener is replaced on every bind so a tap acts on this entry, person and handler,
        // not on one from an earlier bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Java can't create a generic array, so a raw one is built and the unchecked
                // warning suppressed.
                @SuppressWarnings("unchecked")
                Pair<View, String>[] sharedElements = new Pair[]{Pair.create(header, HEADER_TRANSITION_NAME)};
                handler.handleMenuItem(view.getContext(), person, new MyChartNowNavigation(nowItem, sharedElements));
            }
        });
    }

    /**
     * Null and empty details are dropped, so they leave no blank lines.
     */
    private static void addLine(List<String> lines, String line) {
        if (!StringUtils.isNullOrEmpty(line)) {
            lines.add(line);
        }
    }
}
