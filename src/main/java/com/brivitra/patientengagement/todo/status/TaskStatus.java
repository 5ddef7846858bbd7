package com.brivitra.patientengagement.todo.status;

/**
 * Enumeration for the status values of a Task.
 */
public enum TaskStatus {
    UNKNOWN(-99), ERROR(-1), NOT_STARTED(0), IN_PROGRESS(1), COMPLETED(2);

    private int value; //The integer value associated with this status

    /**
     *  TaskStatus Constructor
     * @param value the integer value to associate with this task status
     */
    TaskStatus(int value){
        this.value = value;
    }

    /**
     * Get the TaskStatus associated with the provided integer value.
     * @param value the integer
     * @return the task status associated, if any. Otherwise, UNKNOWN
     */
    public static TaskStatus valueOf(int value) {
        // Linear scan over the five constants; the first match wins, so each status must keep a
        // distinct integer value.
        for (TaskStatus status : TaskStatus.values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        // Any integer not assigned to a constant, such as 5, maps to UNKNOWN rather than throwing
        // an exception.
        return UNKNOWN;
    }

    /**
     * Get this task status's integer value.
     * @return an integer
     */
    public int getValue(){
        return this.value;
    }
}
