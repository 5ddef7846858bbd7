/*
 * Checks that a GrowableRecyclerView with thirty fixed-height rows reports paging events to its
 * listener in the right order as it scrolls. The test fills an adapter and attaches a listener
 * that records each callback as a string in one shared list. It then lays the view out at a fixed
 * size, scrolls once, and compares the whole recorded sequence.
 */
package com.brivitra.patientengagement.todo.shared;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrowableRecyclerViewTest {

    @Test
    public void scrollingNearTheEndAsksForMoreItems() {
        // A real activity that has been set up gives the view a context, and a window to join
        // through setContentView below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GrowableRecyclerView list = new GrowableRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Every row is 100 pixels tall, so the 30 rows span 3000 pixels against a viewport
                // 800 pixels high.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Task " + position);
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        // Callbacks append here in the order they fire, so the final assertion checks their order
        // as well as which ones fired.
        final List<String> calls = new ArrayList<>();
        list.setPagingListener(new GrowableRecyclerView.PagingListener() {
            @Override
            public void onLoadMore() {
                calls.add("more");
            }

            @Override
            public void onReachTop() {
                calls.add("top");
            }

            @Override
            public void onLeaveTop() {
                calls.add("left top");
            }
        });
        activity.setContentView(list);
        // Measuring and laying out at exactly 480 by 800 places the first rows before any
        // scrolling happens.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // A 2000-pixel scroll from the top lands at 2000 of a 2200-pixel range (3000 of content
        // minus the 800 viewport), near the end.
        list.scrollBy(0, 2000);

        // The expected sequence is: top reported at the start, then leaving the top once the list
        // moves off it, then a request for more rows near the end.
        assertEquals("[top, left top, more]", calls.toString());
    }
}
