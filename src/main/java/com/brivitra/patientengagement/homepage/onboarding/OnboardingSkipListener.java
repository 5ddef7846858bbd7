package com.brivitra.patientengagement.homepage.onboarding;

/**
 * Interface which can be implemented to handle a skip action
 */
public interface OnboardingSkipListener {
    /**
     * Called when the user chooses to skip the onboarding flow.
     */
    void onSkip();

}
