package epic.mychart.android.library.customviews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * A list view that can show a loading footer at the end of the list when using infinite scrolling,
 * and passes scroll events on to any number of scroll listeners.
 */
public class GrowableListView extends ListView {

    /**
     * One footer view is created once and then added and removed again as needed.
     */
    View footerView;
    /**
     * Starts true so that the showFooter call in onFinishInflate really adds the footer.
     */
    boolean footerRemoved = true;

    private ArrayList<OnScrollListener> scrollListeners;

    Context context;


    public GrowableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        footerView = ((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.wp_growable_footer, this, false);

        scrollListeners = new ArrayList<>();
        // The superclass gets one listener that fans events out, because the setOnScrollListener
        // override below only adds to the list.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for(OnScrollListener listener : scrollListeners) {
                    if(listener != null) {
                        listener.onScrollStateChanged(view, scrollState);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for(OnScrollListener listener : scrollListeners) {
                    if(listener != null) {
                        listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showFooter();
    }

    /**
     * Hide the loading icon
     */
    public void hideFooter(){
        // Before Ice Cream Sandwich a footer could only be removed once an adapter was set;
        // otherwise nothing happens and footerRemoved keeps its value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || getAdapter() != null) {
            footerRemoved = true;
            removeFooterView(footerView);
        }
    }

    /**
     * Show the loading icon
     */
    public void showFooter() {
        // The flag stops the same footer view from being added twice.
        if(footerRemoved) {
            footerRemoved = false;
            addFooterView(footerView);
        }
    }


    public boolean isFooterRemoved(){
        return footerRemoved;
    }

    /**
     * Add an onscrollListener to the list
     * @param l the onscrollListener to add
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Adds to the list instead of replacing the listener. Null entries are accepted and
        // skipped when events are sent, and nothing is ever removed.
        scrollListeners.add(l);
    }
}
