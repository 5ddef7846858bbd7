package com.brivitra.patientengagement.todo.models;

public class TodoEnums {

    public enum ResultCode {
        OK,
        CANCEL
    }

    /**
     * Codes run from 0 for APPOINTMENT to 3 for TASKS; there is no lookup from an integer back to
     * a constant.
     */
    public enum TaskSourceType {
        APPOINTMENT (0),
        HEALTHADVISORY(1),
        UPCOMINGORDERS (2),
        TASKS (3);

        private final int value;

        TaskSourceType(int value) {
            this.value = value;
        }

        public int getIntegerValue() {
            return value;
        }
    }

    public enum TaskHostType {
        MEDS_BUCKET_TASK_HOST,
        MANAGE_REMINDER_HOST,
        MANAGE_REMINDER_SCHEDULE_HOST,
        PATIENT_CREATED_TASK
    }

}
