package com.brivitra.patientengagement.todo.models;

/**
 * Something that can be tested for a match against another {@code TaskMatcher}.
 */
public interface TaskMatcher {

    /**
     *
     * @param matcher TaskMatcher to be tested against.
     * @return  Whether this object matches the given matcher
     */
    public boolean matches(TaskMatcher matcher);
}
