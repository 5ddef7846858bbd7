package epic.mychart.android.library.utilities;

import android.widget.AbsListView;

import epic.mychart.android.library.custominterfaces.Cancelable;

/**
 * Loads the next page of a list when the user scrolls near its end.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener
{
    /**
     * How many rows before the end the next page starts loading.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final Cancelable loader;

    /**
     * @param loader Started to load the next page; its cancelled flag is set while a page loads
     *               or once there are no more pages.
     */
    public EndlessScrollListener(Cancelable loader)
    {
        this.loader = loader;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // When scrolling stops, the list's own positions are checked, with its child views as the
        // visible count.
        if (scrollState == SCROLL_STATE_IDLE && isNearEnd(view.getFirstVisiblePosition(), view.getChildCount(), view.getCount()))
        {
            loadNextPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // An empty list never starts a load from here.
        if (totalItemCount > 0 && isNearEnd(firstVisibleItem, visibleItemCount, totalItemCount))
        {
            loadNextPage();
        }
    }

    private static boolean isNearEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Example: rows 40 to 49 visible out of 55 gives 40 + 10 + 5 = 55 >= 55, so the next page
        // loads.
        return firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount;
    }

    private void loadNextPage()
    {
        // Both callbacks fire many times. The cancelled flag keeps them from starting a load while
        // a page loads or after the last page.
        if (!loader.getCancelled().get())
        {
            loader.start();
        }
    }
}
