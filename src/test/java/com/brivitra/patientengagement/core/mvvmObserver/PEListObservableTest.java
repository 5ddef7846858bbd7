/*
 * Drives a PEListObservable through each kind of edit and checks, through a recording listener,
 * which event and index ranges each edit fires. The log itself is passed as the subscriber object,
 * so every callback writes its line into it. Each event carries old and new snapshots of the
 * items.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PEListObservableTest {

    /** Writes down each event it is told of, one line each. */
    private static final class Recorder implements IPEListEventListener<List<String>, String> {
        @Override
        public void onChange(List<String> log, List<String> oldItems, List<String> newItems) {
            log.add("change " + oldItems + " -> " + newItems);
        }

        @Override
        public void onInsert(List<String> log, List<String> oldItems, List<String> newItems, PEIndexRange range) {
            log.add("insert " + oldItems + " -> " + newItems + " at " + range.getStart() + "+" + range.getCount());
        }

        @Override
        public void onDelete(List<String> log, List<String> oldItems, List<String> newItems, PEIndexRange range) {
            log.add("delete " + oldItems + " -> " + newItems + " at " + range.getStart() + "+" + range.getCount());
        }

        @Override
        public void onReplace(List<String> log, List<String> oldItems, List<String> newItems, PEIndexRange oldRange, PEIndexRange newRange) {
            log.add("replace " + oldItems + " -> " + newItems + " at " + oldRange.getStart() + "+" + oldRange.getCount()
                    + " by " + newRange.getStart() + "+" + newRange.getCount());
        }
    }

    @Test
    public void subscribersHearOfEachChangeWithItsRange() {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b", "c"));
        PEListObservable<String> list = new PEListObservable<>(source);
        // This is added after construction, yet the expected first snapshot is [a, b, c]. The
        // observable does not see this later change to the source list.
        source.add("ignored");
        List<String> log = new ArrayList<>();
        // Subscribing reports the current items at once, as a change from null.
        list.subscribe(log, new Recorder());

        // Replacing one item at index 1 with two items is reported as old range 1+1 and new range
        // 1+2.
        list.replaceRange(new PEIndexRange(1, 1), Arrays.asList("x", "y"));
        // Start 3 with count 5 runs past the four items, so nothing is replaced and no event is
        // logged.
        list.replaceRange(new PEIndexRange(3, 5), Arrays.asList("never"));
        list.addAll(Arrays.asList("d"));
        // Setting one item is reported as a replace of 0+1 by 0+1, not as a change.
        list.setItem(0, "z");
        list.clear();

        assertEquals(Arrays.asList(
                "change null -> [a, b, c]",
                "replace [a, b, c] -> [a, x, y, c] at 1+1 by 1+2",
                "insert [a, x, y, c] -> [a, x, y, c, d] at 4+1",
                "replace [a, x, y, c, d] -> [z, x, y, c, d] at 0+1 by 0+1",
                "delete [z, x, y, c, d] -> [] at 0+5"), log);
        // Reading an index of the now empty list gives null instead of throwing.
        assertEquals(null, list.getItem(0));
    }
}
