package com.brivitra.patientengagement.todo.models;

/**
 * Placeholder item in the task list. It holds no data and matches only itself.
 */
public class TaskPlaceholder implements TaskMatcher {

    @Override
    public boolean matches(TaskMatcher matcher) {
        return matcher == this;
    }
}
