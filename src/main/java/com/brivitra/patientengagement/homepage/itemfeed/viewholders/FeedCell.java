package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

/**
 * A card of the home page feed. Cards are recycled between entries, so each bind sets every view
 * it uses.
 */
public abstract class FeedCell extends RecyclerView.ViewHolder {

    /**
     * Subclasses look up their views once, here. Bind then only fills them in, so recycling a card
     * never repeats the lookups.
     */
    public FeedCell(View itemView) {
        super(itemView);
    }

    /**
     * Shows the given entry in this card.
     *
     * @param item        The entry to show.
     * @param userContext The signed in user.
     * @param person      The person the entry belongs to, whose actions it runs.
     * @param handler     Receives the links and actions the card's buttons start.
     */
    public abstract void bind(AbstractFeedItem item, UserContext userContext, @Nullable IPEPerson person, HomePageMenuHandler handler);
}
