/*
 * One account's section of the mixed feed. It carries an account ID, an optional explore-more
 * group and a list of feed items. It can resolve that ID to a person of the current session.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.explore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MixedFeedSubject {

    @SerializedName("AccountID")
    private String accountId;

    @SerializedName("ExploreMoreGroupItem")
    private ExploreMoreGroup exploreMoreGroupItem;

    @SerializedName("FeedItems")
    private List<FeedItem> feedItems;

    /**
     * Leaves every field null; the two-argument constructor below leaves only the explore group
     * null.
     */
    public MixedFeedSubject() {}

    public MixedFeedSubject(String accountId, List<FeedItem> feedItems) {
        this.accountId = accountId;
        this.feedItems = feedItems;
    }

    public String getAccountId() {
        return accountId;
    }

    public ExploreMoreGroup getExploreMoreGroupItem() {
        return exploreMoreGroupItem;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    /**
     * A null context gives null, and a null account ID means the signed-in user. Otherwise the
     * result is the first selectable person whose ID matches ignoring case, e.g. "ab12" matches
     * "AB12". With no match, or no selectable persons, it returns null.
     */
    public IPEPerson findPerson(UserContext userContext) {
        if (userContext == null)
            return null;
        if (accountId == null) {
            return userContext.getUser();
        } else if (userContext.getSelectablePersons() != null) {
            for (IPEPerson person : userContext.getSelectablePersons()) {
                if (person.getPersonId().equalsIgnoreCase(accountId)) {
                    return person;
                }
            }
        }
        return null;
    }
}
