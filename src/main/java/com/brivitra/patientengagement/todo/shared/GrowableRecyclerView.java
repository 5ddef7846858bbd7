/*
 * Installs a vertical LinearLayoutManager and a scroll listener. The listener tells a
 * PagingListener whether the first item is visible, and asks for more items when a downward scroll
 * nears the end. A loading flag and the last seen item count limit onLoadMore to once per growth
 * of the list.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GrowableRecyclerView extends RecyclerView {

    private LinearLayoutManager layoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * onLoadMore fires once the last visible item is within 5 positions of the end.
     */
    private final int threshold = 5;
    private Context context;
    private PagingListener listener;
    private int previousTotal = 0;
    /**
     * Starts true, so the first downward scroll only records the initial count; it becomes false
     * again only after the item count grows.
     */
    private boolean loading = true;

    public interface PagingListener {
        void onLoadMore();
        void onReachTop();
        void onLeaveTop();
    }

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
        this.setLayoutManager(layoutManager);

        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (listener == null) return;

                // Runs on every scroll event in either direction, so onReachTop or onLeaveTop is
                // called repeatedly rather than only on a change. An empty list reports
                // NO_POSITION (-1), which counts as leaving the top.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItem == 0) {
                    listener.onReachTop();
                } else {
                    listener.onLeaveTop();
                }

                if (dy <= 0) return;
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Example: 20 items and previousTotal 0. The first downward scroll sets
                // previousTotal to 20. With first visible item 8 and 7 children, 8 + 7 + 5 = 20
                // reaches the total, so onLoadMore runs, and further calls wait until more than 20
                // items exist.
                if (!loading && (firstVisibleItem + visibleItemCount + threshold) >= totalItemCount) {
                    listener.onLoadMore();
                    loading = true;
                }
            }
        });
    }

    /**
     * Sets the listener that is asked for more items and told whether the top is showing.
     */
    public void setPagingListener(PagingListener listener) {
        this.listener = listener;
    }
}
