package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.host.ChangeAction;
import com.brivitra.patientengagement.todo.host.DateItem;
import com.brivitra.patientengagement.todo.host.DateSectionItem;
import com.brivitra.patientengagement.todo.host.TaskListLinkItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The to-do data behind the task lists: every appointment, health advisory, pending item, task
 * instance and medication group, each wrapped in a {@link TaskWrapperItem}. The lists ask for
 * their rows with five filter flags (completed, upcoming, today, past, history); the rows are the
 * visible items grouped by day, each day opened by a {@link DateItem} header and closed by its
 * footer {@link DateSectionItem} when one was set, with the day-progress {@link ChangeAction} row
 * and the {@link TaskListLinkItem} rows to the overdue and future lists around them on the today
 * list.
 */
public class HeaderItem {

    /**
     * Where an item is listed: on the today list, or moved out of it to the overdue or future
     * list.
     */
    private enum Placement {
        TODAY, OVERDUE, FUTURE
    }

    /**
     * A request to move items out of the today list, named by the link that leads to their new
     * list.
     */
    public static class TaskMove {
        private final TaskListLinkItem.LinkType moveType;

        public TaskMove(TaskListLinkItem.LinkType moveType) {
            this.moveType = moveType;
        }

        public TaskListLinkItem.LinkType getMoveType() {
            return moveType;
        }
    }

    /**
     * One entry of the to-do data. It wraps the model object and tells how the lists treat it:
     * its day, whether it is a task, finished, overdue, in the future or pinned, and which object
     * stands for it in the list.
     */
    public static class TaskWrapperItem {
        private Object item;

        protected TaskWrapperItem() {
            this(null);
        }

        public TaskWrapperItem(Object item) {
            this.item = item;
        }

        /**
         * @return the wrapped model object
         */
        public Object getItem() {
            return item;
        }

        void setItem(Object item) {
            this.item = item;
        }

        /**
         * @return the object shown for this entry in the list
         */
        public TaskMatcher getTask() {
            return getRepresentative();
        }

        public TaskMatcher getRepresentative() {
            // Returns null for wrapped objects that are not TaskMatcher; such entries get no row.
            return item instanceof TaskMatcher ? (TaskMatcher) item : null;
        }

        /**
         * Appointments and health advisories come first in a day, then pending items, then tasks.
         */
        public int getSortOrder() {
            // Lower numbers come first within a day; everything that is not an appointment,
            // advisory or pending item shares the last place.
            if (item instanceof Appointment) {
                return 0;
            } else if (item instanceof HealthAdvisory) {
                return 1;
            } else if (item instanceof TaskPlaceholder) {
                return 2;
            }
            return 3;
        }

        /**
         * Assigned tasks (single instances and medication groups) count as tasks; appointments,
         * health advisories and pending items do not.
         */
        public boolean isTask() {
            return item instanceof TaskInstance || item instanceof TaskGroup;
        }

        public boolean isCompleted() {
            if (item instanceof TaskInstance) {
                return ((TaskInstance) item).isFinished();
            } else if (item instanceof TaskGroup) {
                return ((TaskGroup) item).isFinished();
            } else if (item instanceof Appointment) {
                return ((Appointment) item).getStatus() == Appointment.AppointmentStatus.COMPLETED;
            } else if (item instanceof HealthAdvisory) {
                HealthAdvisory.TaskStatus status = ((HealthAdvisory) item).getStatusType();
                return status == HealthAdvisory.TaskStatus.COMPLETED || status == HealthAdvisory.TaskStatus.ADDRESSED;
            }
            return false;
        }

        /**
         * An unfinished task due before the start of today. Appointments, health advisories and
         * pending items stay on the today list.
         */
        public boolean isOverdue() {
            // This uses the current time, not the overdue move date, so it can count entries that
            // are still placed on the today list.
            return isOverdueAt(new Date());
        }

        /**
         * A task or appointment due after the end of today.
         */
        public boolean isFuture() {
            return isFutureAt(new Date());
        }

        boolean isOverdueAt(Date reference) {
            Date date = getDate();
            // Only due dates before the start of the reference day count; a task due earlier on
            // the same day is not overdue.
            return isTask() && !isCompleted() && date != null && date.before(DateUtil.getStartOfDay(reference));
        }

        boolean isFutureAt(Date reference) {
            Date date = getDate();
            // The boundary is the start of the following day, so anything due later on the
            // reference day is not in the future.
            return (isTask() || item instanceof Appointment) && date != null && !date.before(startOfNextDay(reference));
        }

        public boolean isPinned() {
            return item instanceof TaskInstance && ((TaskInstance) item).isPinned();
        }

        public boolean isHeader() {
            return false;
        }

        /**
         * A task instance dismissed from the list while its change is saved is not shown.
         */
        public boolean isHidden() {
            return item instanceof TaskInstance && ((TaskInstance) item).isDismissed();
        }

        /**
         * @return when the entry is due, or null for an entry without a date (listed with today)
         */
        public Date getDate() {
            if (item instanceof TaskInstance) {
                return ((TaskInstance) item).getDueTime();
            } else if (item instanceof TaskGroup) {
                return ((TaskGroup) item).getDate();
            } else if (item instanceof Appointment) {
                return ((Appointment) item).getDateTime();
            } else if (item instanceof HealthAdvisory) {
                return ((HealthAdvisory) item).getEffectiveDueDate();
            }
            return null;
        }
    }

    private final List<TaskWrapperItem> items = new ArrayList<>();
    private final Map<Date, DateSectionItem> footers = new HashMap<>();
    private final Map<String, List<TaskMatcher>> rowCache = new HashMap<>();
    private PatientContext patientContext;
    private boolean loading = true;
    private Date overdueMoveDate;
    private Date futureMoveDate;

    public HeaderItem() {
    }

    //----------------------------------------------------------------------------------------------
    // Loading
    //----------------------------------------------------------------------------------------------

    /**
     * Fills the data from the to-do response, or from the content of a medications bucket. Task
     * instances get their task definition, the patient context and the notification time zones.
     * Medication instances that share a reminder group and time are gathered into a
     * {@link MedsBucketTask}, those that also share a group id into a {@link MedsGroupTask} in it.
     */
    public void populate(PatientContext patientContext, List<Appointment> appointments, List<HealthAdvisory> healthAdvisories,
                         List<TaskPlaceholder> pendingItems, List<Task> tasks, List<TaskInstance> taskInstances,
                         List<MedsGroupTask> medsGroupTasks, TimeZonePreferences timeZoneSettings) {
        // Everything from an earlier load is dropped, including both move dates, so every entry
        // starts on the today list.
        this.patientContext = patientContext;
        items.clear();
        footers.clear();
        overdueMoveDate = null;
        futureMoveDate = null;

        if (appointments != null) {
            for (Appointment appointment : appointments) {
                items.add(new TaskWrapperItem(appointment));
            }
        }
        if (healthAdvisories != null) {
            for (HealthAdvisory advisory : healthAdvisories) {
                items.add(new TaskWrapperItem(advisory));
            }
        }
        if (pendingItems != null) {
            for (TaskPlaceholder placeholder : pendingItems) {
                items.add(new TaskWrapperItem(placeholder));
            }
        }
        if (tasks != null) {
            // Insertion order keeps the buckets in the order their first instances arrived, so
            // they are added to items in that order.
            Map<String, MedsBucketTask> buckets = new LinkedHashMap<>();
            Map<String, MedsGroupTask> groups = new HashMap<>();
            for (Task task : tasks) {
                for (TaskInstance instance : task.getTaskInstances()) {
                    // An instance's own task info is kept; only a missing one is taken from its
                    // task.
                    if (instance.getTaskInfo() == null) {
                        instance.setTaskInfo(task.getTaskInfo());
                    }
                    prepareInstance(instance, timeZoneSettings);
                    // Medication instances without a bucket, or with bucket number 0, are listed
                    // one by one like other instances.
                    if (instance.getTaskType() == Task.TaskType.MAR && instance.getBucket() != null && instance.getBucket().getNumber() != 0) {
                        addToBucket(instance, buckets, groups);
                    } else {
                        items.add(new TaskWrapperItem(instance));
                    }
                }
            }
            for (MedsBucketTask bucket : buckets.values()) {
                items.add(new TaskWrapperItem(bucket));
            }
        }
        if (taskInstances != null) {
            for (TaskInstance instance : taskInstances) {
                prepareInstance(instance, timeZoneSettings);
                items.add(new TaskWrapperItem(instance));
            }
        }
        if (medsGroupTasks != null) {
            for (MedsGroupTask group : medsGroupTasks) {
                for (TaskInstance instance : group.getInstances()) {
                    prepareInstance(instance, timeZoneSettings);
                }
                items.add(new TaskWrapperItem(group));
            }
        }
        // Loading stays true until the first populate call, even when every list passed is null.
        loading = false;
        refresh();
    }

    private void prepareInstance(TaskInstance instance, TimeZonePreferences timeZoneSettings) {
        // A null context or null time zone settings leaves what the instance already had.
        if (patientContext != null) {
            instance.setPatientContext(patientContext);
        }
        if (timeZoneSettings != null) {
            instance.setSchedule(timeZoneSettings);
        }
    }

    private static void addToBucket(TaskInstance instance, Map<String, MedsBucketTask> buckets, Map<String, MedsGroupTask> groups) {
        Date dueTime = instance.getDueTime();
        // For example, bucket 3 due at 1700000000000 ms gives "3|1700000000000". Instances with no
        // due time in bucket 3 share the key "3|".
        String bucketKey = instance.getBucket().getNumber() + "|" + (dueTime == null ? "" : Long.toString(dueTime.getTime()));
        MedsBucketTask bucket = buckets.get(bucketKey);
        if (bucket == null) {
            bucket = new MedsBucketTask();
            bucket.setNotificationGroup(instance.getBucket());
            bucket.setDate(dueTime);
            buckets.put(bucketKey, bucket);
        }
        String groupId = instance.getGroupId();
        if (groupId == null || groupId.isEmpty()) {
            bucket.addInstance(instance);
            return;
        }
        // The group key includes the bucket key, so the same group id at a different bucket or
        // time starts a separate group.
        String groupKey = bucketKey + "|" + groupId;
        MedsGroupTask group = groups.get(groupKey);
        if (group == null) {
            // The first instance of a group creates it and adds it to the bucket; later instances
            // join that group.
            group = new MedsGroupTask(instance);
            groups.put(groupKey, group);
            bucket.addMedsGroupTask(group);
        } else {
            group.addInstance(instance);
        }
    }

    /**
     * Sets the footer row shown after the items of the given day.
     */
    public void setFooterDate(Date date, DateSectionItem footer) {
        if (date == null) {
            return;
        }
        // The footer is stored under the start of its day, so any time within that day reaches the
        // same footer.
        footers.put(DateUtil.getStartOfDay(date), footer);
        refresh();
    }

    /**
     * Hands the patient context to every task instance, so their actions follow the patient's
     * permissions.
     */
    public void setContext(Context context, PatientContext patientContext) {
        this.patientContext = patientContext;
        for (TaskWrapperItem wrapper : items) {
            Object item = wrapper.getItem();
            if (item instanceof TaskInstance) {
                ((TaskInstance) item).setPatientContext(patientContext);
            } else if (item instanceof TaskGroup) {
                for (TaskInstance instance : ((TaskGroup) item).getInstances()) {
                    instance.setPatientContext(patientContext);
                }
            }
        }
        refresh();
    }

    /**
     * Takes back a medications bucket edited on its own screen: the bucket it matches gets its
     * instances and groups, and a bucket that matches none is added.
     */
    public void addMedsGroupTask(MedsBucketTask medsBucket) {
        if (patientContext != null) {
            for (TaskInstance instance : medsBucket.getInstances()) {
                instance.setPatientContext(patientContext);
            }
        }
        // Only the first matching bucket takes the changes.
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.getItem() instanceof MedsBucketTask && ((MedsBucketTask) wrapper.getItem()).matches(medsBucket)) {
                ((MedsBucketTask) wrapper.getItem()).copyFrom(medsBucket);
                refresh();
                return;
            }
        }
        items.add(new TaskWrapperItem(medsBucket));
        refresh();
    }

    /**
     * Puts the given instance in place of the entry it matches.
     */
    public void updateTask(TaskInstance task) {
        for (TaskWrapperItem wrapper : items) {
            // Every matching entry is replaced. When nothing matches, the instance is not added.
            if (wrapper.getItem() instanceof TaskInstance && ((TaskInstance) wrapper.getItem()).matches(task)) {
                wrapper.setItem(task);
            }
        }
        refresh();
    }

    /**
     * Moves out of the today list the unfinished tasks due before the given day (to the overdue
     * list) or the entries due after it (to the future list).
     */
    public void moveTasks(Date date, TaskMove move) {
        // Other link types change nothing but still clear the cached rows. A null date turns that
        // move off again.
        switch (move.getMoveType()) {
            case TODAY_TO_OVERDUE:
                overdueMoveDate = date;
                break;
            case TODAY_TO_FUTURE:
                futureMoveDate = date;
                break;
        }
        refresh();
    }

    /**
     * Forgets the rows built so far; the next request builds them from the current data.
     */
    public void refresh() {
        // Mutations made through getItems() or on the wrapped objects do not clear this cache; the
        // caller must call this.
        rowCache.clear();
    }

    //----------------------------------------------------------------------------------------------
    // Whole data
    //----------------------------------------------------------------------------------------------

    public List<TaskWrapperItem> getItems() {
        return items;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * There is something to show and all of it is finished, so only the history is of interest.
     */
    public boolean isHistoryOnly() {
        // Empty data is not history-only, so isShowToday() returns true while nothing is loaded.
        if (items.isEmpty()) {
            return false;
        }
        for (TaskWrapperItem wrapper : items) {
            if (!wrapper.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public boolean isShowToday() {
        return !isHistoryOnly();
    }

    public boolean isPinned() {
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isPinned()) {
                return true;
            }
        }
        return false;
    }

    public int getOverdueCount() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isOverdue()) {
                count++;
            }
        }
        return count;
    }

    public int getFutureCount() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isFuture()) {
                count++;
            }
        }
        return count;
    }

    public int getCompletedCount() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    public int getUpcomingCount() {
        // This counts every unfinished entry, including appointments, advisories and pending
        // items, not only tasks.
        return items.size() - getCompletedCount();
    }

    /**
     * @return the number of days that have entries
     */
    public int getHeaderCount() {
        // Days are compared with Date.equals. Undated entries count as today, so they add no day
        // when today already has entries.
        List<Date> days = new ArrayList<>();
        for (TaskWrapperItem wrapper : items) {
            Date day = dayOf(wrapper);
            if (!days.contains(day)) {
                days.add(day);
            }
        }
        return days.size();
    }

    /**
     * The tasks on the today list by type, with their sum under OVERALL.
     */
    public Hashtable<Task.TaskType, Integer> getCategoryCounts() {
        Hashtable<Task.TaskType, Integer> counts = new Hashtable<>();
        int overall = 0;
        for (TaskWrapperItem wrapper : items) {
            // Only tasks still on the today list are counted. A group without task info is counted
            // under MAR.
            if (!wrapper.isTask() || placementOf(wrapper) != Placement.TODAY) {
                continue;
            }
            Task.TaskType type = typeOf(wrapper.getItem());
            Integer count = counts.get(type);
            counts.put(type, count == null ? 1 : count + 1);
            overall++;
        }
        counts.put(Task.TaskType.OVERALL, overall);
        return counts;
    }

    /**
     * @return the share of the tasks on the today list that are finished, from 0 to 100
     */
    public float getProgressPercent() {
        int total = 0;
        int completed = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isTask() && placementOf(wrapper) == Placement.TODAY) {
                total++;
                if (wrapper.isCompleted()) {
                    completed++;
                }
            }
        }
        // For example, 3 finished of 4 today tasks gives 75.0. With no today tasks the result is
        // 0, not a division by zero.
        return total == 0 ? 0f : completed * 100f / total;
    }

    //----------------------------------------------------------------------------------------------
    // Rows
    //----------------------------------------------------------------------------------------------

    public int getItemCount(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory) {
        return getRows(showCompleted, showUpcoming, showToday, showPast, showHistory).size();
    }

    /**
     * @return the row at the position, or null past the end
     */
    public TaskMatcher getItem(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory, int position) {
        List<TaskMatcher> rows = getRows(showCompleted, showUpcoming, showToday, showPast, showHistory);
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    /**
     * @return the position of the first row that is or matches the item, or -1
     */
    public int getItemIndex(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory, Object item) {
        List<TaskMatcher> rows = getRows(showCompleted, showUpcoming, showToday, showPast, showHistory);
        for (int i = 0; i < rows.size(); i++) {
            TaskMatcher row = rows.get(i);
            if (row == item || (item instanceof TaskMatcher && ((TaskMatcher) item).matches(row))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the day of the section the row is listed in, or null when it is not listed under a
     * day
     */
    public Date getSectionDate(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory, TaskMatcher item) {
        List<TaskMatcher> rows = getRows(showCompleted, showUpcoming, showToday, showPast, showHistory);
        int index = getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, item);
        // When the item is not found the index is -1, the loop does not run and null is returned.
        // A header row returns its own day.
        for (int i = index; i >= 0; i--) {
            if (rows.get(i) instanceof DateItem) {
                return ((DateItem) rows.get(i)).getDate();
            }
        }
        return null;
    }

    /**
     * @return the position of the header of the given day, or -1 when that day shows no rows
     */
    public int getSectionIndex(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory, Date section) {
        if (section == null) {
            return -1;
        }
        List<TaskMatcher> rows = getRows(showCompleted, showUpcoming, showToday, showPast, showHistory);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof DateItem && section.equals(((DateItem) rows.get(i)).getDate())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the row's task, or every task of the row's medication group, the new status. A
     * finished row is dismissed when finished rows are not shown.
     *
     * @return whether the row leaves the list
     */
    public boolean updateItemStatus(TaskMatcher item, boolean showCompleted, Task.TaskStatus status) {
        List<TaskInstance> instances = new ArrayList<>();
        if (item instanceof TaskInstance) {
            instances.add((TaskInstance) item);
        } else if (item instanceof TaskGroup) {
            instances.addAll(((TaskGroup) item).getInstances());
        }
        // A status other than COMPLETED or SKIPPED, or a list that shows finished rows, sets
        // dismissed back to false.
        boolean dismissed = !showCompleted && (status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED);
        for (TaskInstance instance : instances) {
            instance.setStatus(status);
            instance.setDismissed(dismissed);
        }
        refresh();
        // A row that is neither an instance nor a group changes nothing and never leaves the list.
        return !instances.isEmpty() && dismissed;
    }

    /**
     * Finds a future day's row in the lists built so far.
     *
     * @return the position of that day's header in the list that shows the row, or -1 when no
     * list shows it
     */
    public int expandFutureItem(TaskDueInfo future) {
        if (future.getDate() == null) {
            return -1;
        }
        Date day = DateUtil.getStartOfDay(future.getDate());
        // Only lists built since the last refresh are searched, so this returns -1 until some list
        // has been requested. indexOf compares rows with equals.
        for (List<TaskMatcher> rows : rowCache.values()) {
            int position = rows.indexOf(future);
            if (position == -1) {
                continue;
            }
            for (int i = position; i >= 0; i--) {
                if (rows.get(i) instanceof DateItem && day.equals(((DateItem) rows.get(i)).getDate())) {
                    return i;
                }
            }
            // The row was found but no header of its day is above it, so the top of the list is
            // returned.
            return 0;
        }
        return -1;
    }

    private List<TaskMatcher> getRows(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory) {
        // Each flag combination gets its own cached list, keyed by the five flags in order, e.g.
        // "truefalsetruefalsefalse". Any change to the data must call refresh(), or the lists keep
        // showing the old rows.
        String key = "" + showCompleted + showUpcoming + showToday + showPast + showHistory;
        List<TaskMatcher> rows = rowCache.get(key);
        if (rows == null) {
            rows = buildRows(showCompleted, showUpcoming, showToday, showPast, showHistory);
            rowCache.put(key, rows);
        }
        return rows;
    }

    private List<TaskMatcher> buildRows(boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory) {
        List<TaskWrapperItem> visible = new ArrayList<>();
        for (TaskWrapperItem wrapper : items) {
            if (isVisible(wrapper, showCompleted, showUpcoming, showToday, showPast, showHistory)) {
                visible.add(wrapper);
            }
        }
        Collections.sort(visible, new Comparator<TaskWrapperItem>() {
            @Override
            public int compare(TaskWrapperItem first, TaskWrapperItem second) {
                // dayOf puts entries without a date on today, so they sort and group with today's
                // dated entries.
                int byDay = dayOf(first).compareTo(dayOf(second));
                if (byDay != 0) {
                    return byDay;
                }
                int byOrder = Integer.compare(first.getSortOrder(), second.getSortOrder());
                if (byOrder != 0) {
                    return byOrder;
                }
                Date firstDate = first.getDate();
                Date secondDate = second.getDate();
                // Within the same day and sort order, entries without a date come before dated
                // ones. Two undated entries compare equal and keep their list order, because
                // Collections.sort is stable.
                if (firstDate == null || secondDate == null) {
                    return firstDate == null ? (secondDate == null ? 0 : -1) : 1;
                }
                return firstDate.compareTo(secondDate);
            }
        });

        List<TaskMatcher> rows = new ArrayList<>();
        // Progress and link rows belong only to the today list. The history list shows none of
        // them, even when today is also asked for.
        boolean todayList = showToday && !showHistory;
        // The overdue link appears only when overdue rows are not already shown in this list and
        // at least one entry is placed there.
        if (todayList && !showPast && overdueMoveDate != null && countPlaced(Placement.OVERDUE) > 0) {
            rows.add(new TaskListLinkItem(TaskListLinkItem.LinkType.TODAY_TO_OVERDUE));
        }
        if (todayList && countTodayTasks() > 0) {
            // Only the progress counts use the today placement. The overdue count uses the current
            // time, like isOverdue().
            rows.add(new ChangeAction(countTodayTasks(), countTodayTasksFinished(), countOpenOverdueTasks()));
        }
        Date currentDay = null;
        for (TaskWrapperItem wrapper : visible) {
            Date day = dayOf(wrapper);
            // currentDay starts as null, so the first visible entry always opens a header, and
            // addFooter(null) adds nothing.
            if (!day.equals(currentDay)) {
                addFooter(rows, currentDay);
                rows.add(DateItem.of(day));
                currentDay = day;
            }
            // An entry whose object is not a TaskMatcher still opens its day's header but adds no
            // row of its own.
            TaskMatcher row = wrapper.getRepresentative();
            if (row != null) {
                rows.add(row);
            }
        }
        // This closes the last day. When nothing is visible, currentDay is still null and no
        // footer is added.
        addFooter(rows, currentDay);
        if (todayList && !showUpcoming && futureMoveDate != null && countPlaced(Placement.FUTURE) > 0) {
            rows.add(new TaskListLinkItem(TaskListLinkItem.LinkType.TODAY_TO_FUTURE));
        }
        return rows;
    }

    private void addFooter(List<TaskMatcher> rows, Date day) {
        // Footer keys are start-of-day dates, as stored by setFooterDate, so they match the days
        // from dayOf.
        if (day != null && footers.containsKey(day)) {
            rows.add(footers.get(day));
        }
    }

    private boolean isVisible(TaskWrapperItem wrapper, boolean showCompleted, boolean showUpcoming, boolean showToday, boolean showPast, boolean showHistory) {
        // The history list shows every finished entry wherever it is placed, and ignores the other
        // four flags.
        if (showHistory) {
            return wrapper.isCompleted();
        }
        if (wrapper.isCompleted() && !showCompleted) {
            return false;
        }
        switch (placementOf(wrapper)) {
            case OVERDUE:
                return showPast;
            case FUTURE:
                return showUpcoming;
            default:
                return showToday;
        }
    }

    private Placement placementOf(TaskWrapperItem wrapper) {
        // Overdue is checked before future, so an entry that fits both move dates goes to the
        // overdue list.
        if (overdueMoveDate != null && wrapper.isOverdueAt(overdueMoveDate)) {
            return Placement.OVERDUE;
        }
        if (futureMoveDate != null && wrapper.isFutureAt(futureMoveDate)) {
            return Placement.FUTURE;
        }
        return Placement.TODAY;
    }

    private int countPlaced(Placement placement) {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (placementOf(wrapper) == placement) {
                count++;
            }
        }
        return count;
    }

    private int countTodayTasks() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isTask() && placementOf(wrapper) == Placement.TODAY) {
                count++;
            }
        }
        return count;
    }

    private int countTodayTasksFinished() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isTask() && wrapper.isCompleted() && placementOf(wrapper) == Placement.TODAY) {
                count++;
            }
        }
        return count;
    }

    private int countOpenOverdueTasks() {
        int count = 0;
        for (TaskWrapperItem wrapper : items) {
            if (wrapper.isOverdue()) {
                count++;
            }
        }
        return count;
    }

    private static Task.TaskType typeOf(Object item) {
        if (item instanceof TaskInstance) {
            return ((TaskInstance) item).getTaskType();
        }
        if (item instanceof TaskGroup && ((TaskGroup) item).getTaskInfo() != null) {
            return ((TaskGroup) item).getTaskInfo().getTaskType();
        }
        return Task.TaskType.MAR;
    }

    /**
     * Entries without a date are listed with today.
     */
    private static Date dayOf(TaskWrapperItem wrapper) {
        Date date = wrapper.getDate();
        return DateUtil.getStartOfDay(date == null ? new Date() : date);
    }

    private static Date startOfNextDay(Date date) {
        // The calendar uses the default time zone, so over a clock change the next day starts 23
        // or 25 hours later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.getStartOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
