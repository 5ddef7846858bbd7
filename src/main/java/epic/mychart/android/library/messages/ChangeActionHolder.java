package epic.mychart.android.library.messages;

/**
 * Where a link's display text starts and ends in a rewritten message body, the link it opens, and whether it is
 * an app link (handed to the link listener) or an HTML anchor (opened in a browser).
 */
class ChangeActionHolder
{
    private final int start;
    private final int end;
    private final String link;
    private final boolean epicLink;

    /**
     * Stores the values as given, with no check that start is at most end or that link is set.
     */
    ChangeActionHolder(int start, int end, String link, boolean epicLink)
    {
        this.start = start;
        this.end = end;
        this.link = link;
        this.epicLink = epicLink;
    }

    int getStart()
    {
        return start;
    }

    int getEnd()
    {
        return end;
    }

    String getLink()
    {
        return link;
    }

    boolean isEpicLink()
    {
        return epicLink;
    }
}
