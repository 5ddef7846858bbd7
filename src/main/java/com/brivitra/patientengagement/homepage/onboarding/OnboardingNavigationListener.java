package com.brivitra.patientengagement.homepage.onboarding;

/**
 * Interface which can be implemented to handle next and back button events
 */
public interface OnboardingNavigationListener {
    /**
     * Called from the Next and Back button clicks.
     */
    void onNext();

    void onBack();
}
