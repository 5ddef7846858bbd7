package com.brivitra.patientengagement.todo.models;

/**
 * Placeholder item in the task list. It has no members.
 */
public class TaskPlaceholder {
}
