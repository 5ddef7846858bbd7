package epic.mychart.android.library.custominterfaces;

/**
 * Listens to the scrolling of a view.
 */
public interface ScrollListener
{
    /**
     * The view has scrolled.
     *
     * @param l    The new horizontal scroll position.
     * @param t    The new vertical scroll position.
     * @param oldl The previous horizontal scroll position.
     * @param oldt The previous vertical scroll position.
     */
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
