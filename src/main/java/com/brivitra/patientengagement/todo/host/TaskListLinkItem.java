package com.brivitra.patientengagement.todo.host;

import com.brivitra.patientengagement.todo.models.TaskMatcher;

/**
 * A model item for displaying a link to the overdue or future task list.
 */
public class TaskListLinkItem implements TaskMatcher {

    private LinkType linkType;

    public enum LinkType {
        TODAY_TO_OVERDUE,
        TODAY_TO_FUTURE
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public TaskListLinkItem(LinkType linkType){
        this.linkType = linkType;
    }

    /**
     * Any link item matches any other, whatever its link type.
     */
    @Override
    public boolean matches(TaskMatcher item) {
        return item instanceof TaskListLinkItem;
    }
}
