/*
 * Pairs a date with a count behind read-only getters, and implements TaskMatcher so it can be
 * passed wherever task matchers are compared.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import java.util.Date;

public class TaskDueInfo implements TaskMatcher {
    private Date date;
    private int count;

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public String getLabel(Context context) {
        return null;
    }

    @Override
    public boolean matches(TaskMatcher item) {
        return false;
    }
}
