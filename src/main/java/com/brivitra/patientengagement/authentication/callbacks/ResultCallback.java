package com.brivitra.patientengagement.authentication.callbacks;

/**
 * Receives whether the fragment that asked is still visible, so the caller can skip UI work when
 * it is not.
 */
public interface ResultCallback {
    void onResult(boolean isFragmentVisible);
}
