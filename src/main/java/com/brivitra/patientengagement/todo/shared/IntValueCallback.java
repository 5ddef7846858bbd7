package com.brivitra.patientengagement.todo.shared;

/**
 * Callback that receives an int value.
 */
@SuppressWarnings("WeakerAccess")
public interface IntValueCallback {
    /**
     * Receives a single int; nothing is returned.
     */
    void accept(int value);
}
