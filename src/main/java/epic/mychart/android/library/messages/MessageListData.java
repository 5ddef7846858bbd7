/*
 * Holds the state of a paged message list: the messages (where a null entry marks a footer row for
 * the adapter), the token for the next page, whether more pages can be loaded, and optional
 * incremental-loading trackers. MessageListAdapter reads the list and the canLoadMore flag, and
 * the setters let the loader update the token, flag and trackers in place.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * Data used in the MessageListAdapter class.
 */
public class MessageListData
{

    /**
     * Returned as-is by getMessages, so callers change this same list.
     */
    private List<Message> messages;
    private List<IncrementalLoadingTracker> loadingTrackers;
    private String pageToken;
    private boolean canLoadMore;

    public MessageListData(List<Message> messages, String pageToken, boolean canLoadMore)
    {

        this.messages = messages;
        this.pageToken = pageToken;
        this.canLoadMore = canLoadMore;
    }

    /**
     * Same as the three-argument constructor, with the loading trackers also set; the shorter form
     * leaves them null.
     */
    public MessageListData(List<Message> messages, String pageToken, boolean canLoadMore, List<IncrementalLoadingTracker> loadingTrackers)
    {
        this(messages, pageToken, canLoadMore);
        this.loadingTrackers = loadingTrackers;
    }

    public List<Message> getMessages()
    {
        return messages;
    }


    public void setPageToken(String pageToken)
    {
        this.pageToken = pageToken;
    }

    public boolean getCanLoadMore()
    {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore)
    {
        this.canLoadMore = canLoadMore;
    }

    public void setLoadingTrackers(List<IncrementalLoadingTracker> loadingTrackers)
    {
        this.loadingTrackers = loadingTrackers;
    }


}
