package com.brivitra.patientengagement.todo.host;

import android.content.Intent;

import com.brivitra.patientengagement.todo.models.TodoEnums;

/**
 * Receives results forwarded by nested task host fragments.
 */
public interface TaskHostListener {
    /**
     * Called when a nested host fragment hands back its result.
     * @param hostType the host that forwarded the result.
     */
    void onTaskHostResult(TodoEnums.TaskHostType hostType, TodoEnums.ResultCode resultCode, Intent data);
}
