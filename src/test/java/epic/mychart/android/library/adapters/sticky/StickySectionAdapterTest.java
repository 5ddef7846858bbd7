/*
 * Checks that StickySectionAdapter's change notifications match its item count when a section with
 * a header goes from empty to holding rows. The adapter gets one ObservableSection over a
 * PEListObservable list. An AdapterDataObserver keeps a running total, starting from the count
 * before the change, adding each insert and subtracting each removal. After the list is filled,
 * that total is compared with getItemCount.
 */
package epic.mychart.android.library.adapters.sticky;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StickySectionAdapterTest {

    @Test
    public void aSectionWithAHeaderFillingFromEmptyIsAnnouncedWithAllItsRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The backing list starts empty; filling it later is the change whose notifications are
        // counted.
        PEListObservable<String> items = new PEListObservable<>(new ArrayList<String>());
        StickySectionAdapter adapter = new StickySectionAdapter(activity) {
            @Override
            protected View createHeader(Context context) {
                return new TextView(context);
            }

            @Override
            protected void bindHeaderView(int headerPosition, View header) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
        };
        adapter.setSections(Collections.<StickySectionAdapter.Section>singletonList(new StickySectionAdapter.ObservableSection<String>(items) {
            @Override
            public int getViewType(int position, String dataItem) {
                return 0;
            }

            @Override
            public void bindRow(RecyclerView.ViewHolder holder, int position, String dataItem) {
            }

            // Returning true makes the section count as one header plus its rows.
            @Override
            public boolean hasHeader() {
                return true;
            }
        }));
        // The adapter is attached to a RecyclerView, as it would be on screen, before counting
        // starts.
        new RecyclerView(activity).setAdapter(adapter);
        // The running total starts at the count before the change. Each insert adds to it and each
        // removal subtracts, so afterwards it should equal the real count. A one-slot array lets
        // the anonymous observer update it.
        int[] announced = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                announced[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                announced[0] -= itemCount;
            }
        });

        // Two names plus the header make 3 rows. The total reaches 3 only if the notifications
        // account for the header as well as both rows.
        items.setItems(Arrays.asList("North Clinic", "South Clinic"));

        assertEquals(3, adapter.getItemCount());
        assertEquals(3, announced[0]);
    }
}
