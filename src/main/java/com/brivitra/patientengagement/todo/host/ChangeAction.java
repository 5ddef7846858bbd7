package com.brivitra.patientengagement.todo.host;

import com.brivitra.patientengagement.todo.models.TaskMatcher;

/**
 * The day-progress row of the to-do list: how many of today's tasks there are, how many are done,
 * and how many earlier tasks are still open. Any progress row matches any other, so a fresh
 * instance can be used to look up where the row sits in the list.
 */
public class ChangeAction implements TaskMatcher {

    private final int totalCount;
    private final int completedCount;
    private final int remainingCount;

    /**
     * All counts are 0; such an instance is only useful for lookups, because matches ignores the
     * counts.
     */
    public ChangeAction() {
        this(0, 0, 0);
    }

    /**
     * The counts are stored as given, without range checks.
     */
    public ChangeAction(int totalCount, int completedCount, int remainingCount) {
        this.totalCount = totalCount;
        this.completedCount = completedCount;
        this.remainingCount = remainingCount;
    }

    /**
     * Today's tasks, finished or not.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Today's tasks that are completed or skipped.
     */
    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Tasks from earlier days that are still not finished.
     */
    public int getRemainingCount() {
        return remainingCount;
    }

    @Override
    public boolean matches(TaskMatcher matcher) {
        // Any other matcher type never matches, whatever its counts.
        return matcher instanceof ChangeAction;
    }
}
