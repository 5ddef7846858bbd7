/*
 * Gson-filled counts of total and finished tasks, plus a completion percentage derived from them.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A feed item for displaying a progress summary of the total to-do tasks for a user
 */

public class ToDoSummaryFeedItem extends FeedItem {

    @SerializedName("TotalTasks")
    private int _totalTasks;

    @SerializedName("DoneTasks")
    private int _doneTasks;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_summary;
    }

    public int getDoneTasks() {
        return _doneTasks;
    }

    public int getTotalTasks() {
        return _totalTasks;
    }

    /**
     * Returns 0 when both counts are 0, NaN when only the total is 0, and otherwise done divided
     * by total times 100; 3 of 4 gives 75.0, and 5 of 4 gives 125.0 since nothing caps the result.
     */
    public float getCompletionPercentage() {
        if (_totalTasks == 0 && _doneTasks == 0) {
            return 0;
        }
        if (_totalTasks == 0) {
            return Float.NaN;
        }
        return (( (float) _doneTasks / _totalTasks) * 100);
    }
}
