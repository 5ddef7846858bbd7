package epic.mychart.android.library.personalize;

interface PersonalizeListener {
    /**
     * Called when one or more personalization settings change.
     */
    void onChanged(); // Called when one or more personalization settings change
    void onPhotoRequested(PersonalizedPatient patient); // Called when photo upload is requested
}
