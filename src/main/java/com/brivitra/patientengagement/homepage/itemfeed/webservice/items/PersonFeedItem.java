/*
 * Feed item built in code rather than from JSON, pairing a person with a feed total that can be
 * changed after construction through setFeedTotal; it also turns the side bar off.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

public class PersonFeedItem extends FeedItem {

    IPEPerson person;
    int feedTotal;

    @Keep
    public PersonFeedItem() {

    }

    public PersonFeedItem(IPEPerson person, int feedTotal) {
        this.person = person;
        this.feedTotal = feedTotal;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_person;
    }

    public IPEPerson getPerson() {
        return person;
    }
    public int getFeedTotal() {
        return feedTotal;
    }
    public void setFeedTotal(int feedTotal) {
        this.feedTotal = feedTotal;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

}
