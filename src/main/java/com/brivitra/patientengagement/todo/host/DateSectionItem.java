/*
 * A header row for a dated section of the task list that carries a date and a title. Every task
 * query on the wrapper answers false, so filters for completed, overdue, future or pinned items
 * never pick it up. isHeader is its only flag that returns true.
 */
package com.brivitra.patientengagement.todo.host;

import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.TaskMatcher;

import java.util.Date;

public class DateSectionItem extends HeaderItem.TaskWrapperItem implements TaskMatcher {
    private Date date;
    private String title;

    private DateSectionItem(Date date, String title) {
        this.date = date;
        this.title = title;
    }

    public static DateSectionItem create(Date date, String title) {
        return new DateSectionItem(date, title);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean matches(TaskMatcher other) {
        return false;
    }

    @Override
    public int getSortOrder() {
        // The largest possible int, so no other item can have a greater sort value.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isTask() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isOverdue() {
        return false;
    }

    @Override
    public boolean isFuture() {
        return false;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public TaskMatcher getRepresentative() {
        // Stands for itself, since it wraps no task.
        return this;
    }


    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public Date getDate() {
        return date;
    }
}
