package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A simple infinite scrolling recycler view
 */
public class GrowableRecyclerView extends RecyclerView {

    /**
     * Interface for the listener that handles counting paged data for pagination purposes.
     */
    public interface PagingListener {
        void onLoadMoreItems();
        void onScrolledToTop();
        void onScrolledFromTop();
    }



    /**
     * A plain ViewHolder for list items.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A plain ViewHolder for the list footer.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }


    private PagingListener pagingListener;
    private LinearLayoutManager layoutManager;
    private int firstVisiblePosition;
    private int visibleCount;
    private int totalItemCount;
    /**
     * More items are requested once the last visible row is within this many rows of the end.
     */
    private final int threshold = 5;
    private int lastLoadedCount = 0;
    /**
     * Starts true, so no load is requested until the first batch of items is present.
     */
    private boolean awaitingItems = true;

    private Context context;


    public GrowableRecyclerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public GrowableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public GrowableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        // This replaces any layout manager given in XML, since the paging code uses the
        // LinearLayoutManager kept here.
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (pagingListener == null) {
                    return;
                }

                // Tell the listener whether the list is scrolled to the top.
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePosition == 0) {
                    pagingListener.onScrolledToTop();
                } else {
                    pagingListener.onScrolledFromTop();
                }

                // Do nothing if not scrolling down.
                if (dy <= 0) {
                    return;
                }

                visibleCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                // Once more items than the last loaded count have arrived, stop waiting and remember the new count.
                if (awaitingItems && (totalItemCount > lastLoadedCount)) {
                    awaitingItems = false;
                    lastLoadedCount = totalItemCount;
                }

                // Ok, check for whether we have enough items loaded to warrant another set.  Ensure that we can actually
                // load something, and then check our threshold of displayed things
                if (!awaitingItems && ((firstVisiblePosition + visibleCount + threshold) >= totalItemCount)) {
                    pagingListener.onLoadMoreItems();
                    awaitingItems = true;
                }
            }
        });
    }

    /**
     * Set the PagingListener.
     */
    public void setPagingListener(PagingListener listener) {
        pagingListener = listener;
    }

    /**
     * Reset all our counters - useful for when we refresh data.
     */
    public void reset() {
        // Call this when the data is replaced, or a shorter new list will never pass
        // lastLoadedCount and paging will stay stopped.
        lastLoadedCount = 0;
        awaitingItems = true;
    }
}
