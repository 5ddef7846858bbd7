package com.brivitra.patientengagement.homepage.onboarding;

/**
 * Interface which can be implemented to handle a finish action
 */
public interface OnboardingFinishListener {
    /**
     * @param hasMultiplePersons true if the user has multiple persons loaded in their UserContext
     */
    void onFinished(boolean hasMultiplePersons);
}
