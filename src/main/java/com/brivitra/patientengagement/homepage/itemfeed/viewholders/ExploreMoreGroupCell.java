/*
 * Binds an explore-more group entry to its card. It sets the header text, clears any rows left
 * from an earlier bind, and then inflates one row per suggestion, filling in its title, body and
 * action buttons. The person and menu handler are passed unchanged to each row's action control,
 * so a row's buttons report to the same handler as the rest of the feed.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.explore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.explore.ExploreMoreItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

/**
 * The card that closes a person's feed with suggestions of more to explore: a header, then one row
 * per suggestion with its title, text and actions.
 */
public class ExploreMoreGroupCell extends FeedCell {
    private final TextView headerText;
    private final LinearLayout itemList;

    public ExploreMoreGroupCell(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_feed_explore_more_header);
        itemList = itemView.findViewById(R.id.wp_feed_explore_more_list);
    }

    @Override
    public void bind(AbstractFeedItem item, UserContext userContext, @Nullable IPEPerson person, HomePageMenuHandler handler) {
        // Entries of any other type leave the card untouched, including its header and any earlier
        // rows.
        if (!(item instanceof ExploreMoreGroup)) {
            return;
        }
        ExploreMoreGroup group = (ExploreMoreGroup) item;
        headerText.setText(group.getHeaderDisplayText());
        // Rows are rebuilt on every bind, since the card may have shown another group before.
        itemList.removeAllViews();
        // A group without a suggestion list shows only the header, because the clear above has
        // already removed stale rows.
        if (group.getExploreMoreItems() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (ExploreMoreItem exploreMoreItem : group.getExploreMoreItems()) {
            // Passing attachToRoot false applies the list's layout params without adding the row
            // yet; the row is added only once its views and actions are filled.
            View row = inflater.inflate(R.layout.wp_hmp_feed_explore_more_item, itemList, false);
            ((TextView) row.findViewById(R.id.wp_feed_explore_more_item_title)).setText(exploreMoreItem.getTitleDisplayText());
            ((TextView) row.findViewById(R.id.wp_feed_explore_more_item_body)).setText(exploreMoreItem.getBodyDisplayText());
            FeedActionButtonsControl actions = row.findViewById(R.id.wp_feed_action_buttons_control);
            // The title doubles as the action control's text, and null goes where the feed item
            // card passes the item itself.
            actions.bind(exploreMoreItem, exploreMoreItem.getTitleDisplayText(), person, handler, null, false);
            itemList.addView(row);
        }
    }
}
