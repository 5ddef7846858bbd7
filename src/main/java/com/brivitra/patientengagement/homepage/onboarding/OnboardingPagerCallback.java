package com.brivitra.patientengagement.homepage.onboarding;

/**
 * Interface which can be implemented to handle paging
 */
public interface OnboardingPagerCallback {
    /**
     * Paging requests raised by the onboarding pages.
     */
    void nextPage();

    void previousPage();

    void onFinish();
}
