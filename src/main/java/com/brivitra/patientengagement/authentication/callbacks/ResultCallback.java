package com.brivitra.patientengagement.authentication.callbacks;

/**
 * Receives whether the two-factor workflow was completed.
 */
public interface ResultCallback {
    void onResult(boolean workflowComplete);
}
