/*
 * Base type for task change actions, tagged with a ChangeType that maps to and from an integer
 * code.
 */
package com.brivitra.patientengagement.todo.models;

public abstract class TaskChangeAction {

    public enum ChangeType {
        Unknown(0),
        TASKS_ADDED_CHANGE(1),
        MESSAGE_SENT_CHANGE(2);

        private final int value;

        ChangeType(int intVal) {
            value = intVal;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants linearly; for example 2 yields MESSAGE_SENT_CHANGE, and an unlisted
         * code such as 7 yields Unknown rather than null.
         */
        public static ChangeType fromInt(int intVal) {
            for (ChangeType val : values()) {
                if (val.getValue() == intVal) {
                    return val;
                }
            }

            return ChangeType.Unknown;
        }
    }
    protected ChangeType type;

    public TaskChangeAction() {
    }

    public TaskChangeAction(ChangeType type) {
        this.type = type;
    }
}
